package com.mivorio.dev653135.app1048174;

/**
 * Attribute id arrays of the custom views. Index 0 of each is the attribute that view reads.
 */
final class Styleables {

    static final class Attrs {
        static final int[] TintableImageView = R.styleable.TintableImageView;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
