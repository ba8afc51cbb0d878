package com.mivorio.dev137436.app221868;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen's content, sets its toolbar up as the action bar
 * and takes Up to the parent named by {@link #getParentClassNamesArray()}.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Class names of the screen's parents; Up opens the first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /** A detail screen goes back to where it came from on Up instead of opening its parent. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called after onCreate when the screen has a toolbar, with its background color (-1 for none) and -1 for the text color. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before the toolbar is looked up in it.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar gets no action bar setup here.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The Up arrow shows only when the subclass says its parent can be reached.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate and onStart, so the toolbar from the layout is in
        // place.
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain ColorDrawable background gives a color; any other background, or none,
            // passes -1. The text color is always -1.
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The screen's own items are already in the menu; the base adds none of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        // inflater and addOwnItems are not used, and the result is the platform default for the
        // menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow.
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                String[] parents = getParentClassNamesArray();
                // Needs at least one parent. CLEAR_TOP together with SINGLE_TOP brings back a
                // parent already in the task instead of stacking a new one.
                Intent up = new Intent().setClassName(this, parents[0]);
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
            }
            // Finishes in both cases, so a detail screen simply returns to the screen below it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen's parent is an activity of this app that can be opened. */
    public static class ActivityParentChecker {
        /** The style names the look the screen's Up arrow belongs to; any style checks the same way. */
        public boolean isReachable(MivorioActivity activity, String style) {
            // False when the parent list is null or empty, or when the first parent does not
            // resolve to an activity in this package.
            String[] parents = activity.getParentClassNamesArray();
            return parents != null && parents.length > 0
                    && activity.getPackageManager().resolveActivity(new Intent().setClassName(activity, parents[0]), 0) != null;
        }
    }
}
