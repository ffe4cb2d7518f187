package com.mivorio.dev137436.app215378;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. A subclass supplies its layout through setContentView() and says
 * through the hooks whether it has a toolbar and a parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Answers whether the parent screen of an activity exists in this build: it does when one of
     * the classes named by getParentClassNamesArray() can be loaded.
     */
    public static class ParentChecker {
        public boolean isAllowed(Activity activity, String tag) {
            if (activity instanceof MivorioActivity) {
                for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    try {
                        Class.forName(className);
                        return true;
                    }
                    catch (ClassNotFoundException e) {
                        // Not in this build; try the next name.
                    }
                }
            }
            return false;
        }
    }

    /**
     * Set once onDelayedAdLoad has been posted, so it runs once per activity instance.
     */
    private boolean adLoadPosted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The up arrow is offered only when the parent screen exists.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // There is no palette to take a swatch from, so the subclass is told that no colors
            // were found and keeps its theme colors.
            onToolbarSwatchReady(-1, -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!adLoadPosted) {
            adLoadPosted = true;
            // Posted on the window's view, so it runs once the screen has been shown.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    /**
     * Called once, after the screen is first shown. There is no ad client here; subclasses load
     * their ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's background and text colors; -1 means no color was found.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected void setToolbarTitle(int titleId) {
        // With the toolbar set as the action bar, the window title is shown in it.
        setTitle(titleId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu) once it has inflated its own menu. The flag asks
     * for the base screen's own items; this app has none, so the menu is shown as inflated.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean includeBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sets the subclass's layout; called first in onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();
}
