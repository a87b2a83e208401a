/*
 * A LinearLayout whose only persisted state is its visibility: onSaveInstanceState stores
 * getVisibility() in a SavedState parcel and onRestoreInstanceState sets it back, so a panel that
 * was hidden stays hidden after the view is recreated. The constructor reads a duration attribute
 * and loads the fade animation, and an animation listener hides the view with GONE when an
 * animation ends.
 */
package com.mivorio.dev653135.app1048174;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel  extends LinearLayout {

    private int duration = 300;
    private boolean expanded = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {

        super(context, attrs);

        // Zero default style attribute and resource, so only the XML attributes and theme supply
        // SlidingPanel values.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The fallback matches the field's initial value.
        this.duration = typedArray.getInt(R.styleable.SlidingPanel_duration, 300);
        typedArray.recycle();

        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);

    }

    // Hides the panel once an animation has ended.
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    /**
     * Carries the panel's visibility value (VISIBLE, INVISIBLE or GONE) alongside the superclass
     * state.
     */
    static class SavedState extends BaseSavedState {

        int savedValue;

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState objects from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };

        SavedState(final Parcelable superState) {
            super(superState);
        }

        private SavedState(final Parcel parcel) {
            super(parcel);

            // Read after the superclass fields, matching the order in which writeToParcel writes
            // them.
            savedValue = parcel.readInt();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(savedValue);
        }

    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.savedValue = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState above.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.savedValue);
    }
}
