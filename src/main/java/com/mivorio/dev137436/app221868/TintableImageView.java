/*
 * An ImageView that tints its drawable through a color filter taken from a ColorStateList, which
 * is loaded from the TintableImageView styleable or set by bindTint. The color is picked for the
 * current drawable state and applied with SRC_IN, and it is applied again on state changes when
 * the list is stateful.
 */
package com.mivorio.dev137436.app221868;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	/**
	 * No attributes are given here, so no tint is loaded.
	 */
	public TintableImageView(Context context) {
		super(context);
	}
	
	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.loadTintAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    this.loadTintAttributes(context, attrs, defStyle);
	}
	
	public static void bindTint(TintableImageView view, ObservableInt tint) {
		// Replaces any tint from attributes with a one-color list built from the observable's
		// value at call time, and resets the mode to SRC_IN.
		view.tintList = ColorStateList.valueOf(tint.get());
		view.tintMode = PorterDuff.Mode.SRC_IN;
		if (view.tintList != null) {
            view.setColorFilter(view.tintList.getColorForState(view.getDrawableState(), 0),
                    view.tintMode);
            view.invalidate();
        } else {
            view.clearColorFilter();
        }
	}
	
	private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
        	if (context != null) {
        		TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(
        				context, attrs, R.styleable.TintableImageView, defStyle, 0);
        		
                // A resource id is resolved through AppCompatResources so color-state-list
                // resources work; without one, index 0 is read as a direct color.
                int rid = attributes.getResourceId(0, 0);

                if (rid != 0) {
                    this.tintList = AppCompatResources.getColorStateList(context, rid);
                } else {
                	this.tintList = attributes.getColorStateList(0);
                }

                attributes.recycle();
                this.applyTint();
        	}
        } catch (Resources.NotFoundException e) {}
	}
	
	private void applyTint() {
        if (this.tintList != null) {
            // Uses color 0 if no state in the list matches the current drawable state.
            this.setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
	}
	
	@Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (this.tintList != null && this.tintList.isStateful()) {
        	this.applyTint();
        }
	}
	
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

}
