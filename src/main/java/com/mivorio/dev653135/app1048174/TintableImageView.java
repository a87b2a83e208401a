/*
 * An ImageView that tints its image with a ColorStateList through a color filter, picking the
 * color that matches the current drawable state. The tint comes from the tint XML attribute at
 * construction or from setTint, and drawableStateChanged reapplies it whenever the view's state
 * changes, so pressed or selected states show their own color.
 */
package com.mivorio.dev653135.app1048174;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView  {

    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {

        if (context == null) {
            return;
        }

        // If a referenced color cannot be found, the exception is swallowed and tintList stays
        // null, so no tint is drawn.
        try {
            TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

            // A resource reference is resolved with AppCompatResources so color state list
            // resources load; otherwise the attribute may hold a plain color value.
            int resourceId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
            if (resourceId != 0) {
                tintList = AppCompatResources.getColorStateList(context, resourceId);
            } else {
                tintList = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
            }
            typedArray.recycle();

            applyTint();

        } catch (Resources.NotFoundException nfe) {
            // Ignore
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists can change color with state, so plain colors are not reapplied.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }


    public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {

        this.tintList = tintList;
        this.tintMode = tintMode;

        if (tintList != null) {
            // Falls back to 0, a fully transparent color, when no entry in the list matches the
            // state.
            int color = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }


    private void applyTint() {
        if (tintList != null) {
            int color = tintList.getColorForState(getDrawableState(), 0);
            this.setColorFilter(color, tintMode);
        }
    }

}
