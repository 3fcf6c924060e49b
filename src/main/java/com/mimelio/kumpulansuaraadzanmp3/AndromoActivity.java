/*
 * Base activity that every screen extends. onCreate shows the subclass's layout and installs its
 * toolbar as the action bar. onPostCreate passes the theme's toolbar colours to
 * onToolbarSwatchReady and then posts onDelayedAdLoad to the main thread. The up arrow and its
 * handling both depend on isParentReachable, and pressing up simply finishes the screen.
 * Subclasses supply the layout, the parent class names and the flags through the abstract methods.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the content and the toolbar, tells the screen its toolbar
 * colours and when to load its ad, and navigates up to a parent screen when there is one.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Finds whether a screen has a parent screen to go up to. */
    public static class ParentNavigation {
        /**
         * True when the screen's parent class names hold another screen than this one.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            // Example: package p, this screen p.A, names {"A", "B"}: p.A matches itself, p.B
            // differs, so the result is true; an empty array or only its own name gives false.
            String own = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                if (!own.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Created with the activity on the main thread, so anything posted to it runs on the main
     * looper.
     */
    private final Handler handler = new Handler();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout, which holds the Toolbar R.id.toolbar when isToolbarEnabled. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes in first, because findViewById below only finds the toolbar once the
        // content is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The up arrow shows only when there is a parent to go to, the same test
                // onOptionsItemSelected uses.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /** Runs after the screen's own onCreate, so its views exist when the colours reach it. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // With no toolbar_theme attribute (resolved id 0), the text colour passed on is -1.
        int textColor = (toolbarTheme != 0)
                ? ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme)) : -1;
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), textColor);
        // Posting defers the ad load until the start-up work now running on the main thread has
        // returned; a screen that is already finishing by then skips it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** The toolbar's colour (-1 when unknown) and the text colour on it. */
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int primaryTextColor) {
    }

    /** Called once the screen is shown, when ads may load without delaying it. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            // Without an action bar (toolbar disabled or not found), the activity's own title is
            // set instead.
            setTitle(resId);
        }
    }

    /** The screen has inflated its items with inflater; true shows the menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen, returning to whatever is below it in the back stack, rather
        // than starting the parent.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
