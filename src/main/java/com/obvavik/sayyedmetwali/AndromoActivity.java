/*
 * Gives every screen of the app a common start-up and Up-navigation path. onCreate drops the title
 * bar if the subclass turns the toolbar off, then calls the subclass's no-arg setContentView()
 * hook, then shows the Up arrow when isParentReachable() is true. onOptionsItemSelected answers
 * that arrow by starting the first class in getParentClassNamesArray() and closing the current
 * screen. The remaining abstract getters and empty hooks are a contract each subclass fills in;
 * nothing here reads their values.
 */
package com.obvavik.sayyedmetwali;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * The app's base screen. A subclass sets its layout in the no-arg setContentView() hook, which
 * onCreate calls, so the subclass can look up its views right after super.onCreate. The toolbar is
 * the action bar of the AppCompat theme; Up in it returns to the first class named by
 * getParentClassNamesArray() when isParentReachable() says so.
 *
 * The analytics, window-colour and detail hooks are declared for the subclasses; there is no
 * analytics service here and nothing in this class reads them. No toolbar image is analysed here,
 * so onToolbarSwatchReady is never called by this class, and no ad service asks for a delayed
 * load, so onDelayedAdLoad is not called either.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the parent screen can be reached under a design style. Only the "material"
     * style offers the parent: it is in use when the theme defines the material colorPrimary.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        public boolean isReachable(Context context, String style) {
            TypedValue value = new TypedValue();
            // Both conditions must hold. For example, style "material" with a theme that lacks
            // colorPrimary gives false, and any other style gives false without the theme being
            // looked at.
            return "material".equals(style)
                    && context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before any content is set, which is why this comes
        // before the setContentView() hook.
        if (!isToolbarEnabled()) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView();
        // The action bar is null when the theme supplies none, as after FEATURE_NO_TITLE, so the
        // Up arrow is set only when a bar exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called by the subclasses after they have inflated their own items. The flag is false in
     * every screen; this class adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP brings back an existing parent instance in the task and drops the screens
            // above it, and finish then closes this one. An empty class-name array would throw at
            // index 0.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();
}
