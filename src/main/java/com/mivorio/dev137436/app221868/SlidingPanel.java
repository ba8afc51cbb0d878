/*
 * A LinearLayout that reads an animation duration from its styled attributes and loads a fade
 * animation. Its listener sets the panel to GONE when an animation that uses it ends. SavedState
 * writes the visibility into the parcel after the base view state.
 */
package com.mivorio.dev137436.app221868;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean hidden = false;
    private Animation fadeAnimation = null;
    /**
     * Acts only once it is set on an animation; GONE also takes the panel out of layout.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override public void onAnimationEnd(Animation animation) {
            SlidingPanel.this.setVisibility(View.GONE);
        }
        @Override public void onAnimationRepeat(Animation animation) {}
        @Override public void onAnimationStart(Animation animation) {}
    };

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0,0);
		// Index 0 is the first attribute of the SlidingPanel styleable, and 300 ms applies when it
		// is unset; recycle must follow the read.
		duration = attributes.getInt(0, 300);
		attributes.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	// Parcelable view state of the panel
	static class SavedState extends BaseSavedState {
		int visibility;

	    /**
	     * Called by CREATOR.
	     */
	    private SavedState(Parcel in) {
	        super(in);
	        // Reads must follow the order of writeToParcel: base state first, then visibility.
	        visibility = in.readInt();
	    }

	    /**
	     * Write the view's state to the Parcel.
	     */
	    @Override
	    public void writeToParcel(Parcel out, int flags) {
	        super.writeToParcel(out, flags);
	        out.writeInt(visibility);
	    }

	    /**
	     * Required field that makes Parcelables from a Parcel.
	     */
	    public static final Parcelable.Creator<SavedState> CREATOR =
	            new Parcelable.Creator<SavedState>() {
	        // Parcel uses CREATOR to rebuild the state when the view is restored.
	        @Override
			public SavedState createFromParcel(Parcel in) {
	            return new SavedState(in);
	        }
	        @Override
			public SavedState[] newArray(int size) {
	            return new SavedState[size];
	        }
	    };
	}

}
