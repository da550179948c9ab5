/*
 * Gives the app's screens one lifecycle. onCreate lets the subclass set its layout and then makes
 * @id/toolbar the action bar. onPostCreate hands the theme's primary colour and the toolbar's text
 * colour to the subclass and posts the ad load, and onStart logs a Show event with the subclass's
 * type and title. Subclasses answer abstract questions that steer the toolbar, the status bar
 * colour and where Up goes. ParentChecker applies the same first-screen rule that the Up target
 * uses.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the toolbar as action bar, Up navigation, menu icon tint, the
 * analytics report when a screen shows and a delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Null when the toolbar is disabled; onPostCreate and the icon tint then skip the toolbar
     * work.
     */
    private Toolbar toolbar;

    /**
     * Sets the screen's layout, which holds a Toolbar @id/toolbar when isToolbarEnabled().
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * True to paint the status bar with the toolbar's colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * A detail screen's Up goes back to the screen that opened it instead of the parent.
     */
    protected abstract boolean isDetailActivity();

    /**
     * In this class it only decides whether the Up arrow shows.
     */
    protected abstract boolean isParentReachable();

    /**
     * Class names relative to the package; the first one is the parent Up leads to.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Gets the toolbar's background colour and its text colour once the screen is built.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: findViewById finds the toolbar only once the layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // getSupportActionBar() returns the bar only after setSupportActionBar, so the order
            // matters.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Reported after the subclass's onCreate, which builds the views the colours go to.
        if (toolbar != null) {
            int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            // setStatusBarColor exists only from Lollipop on, so older devices keep the theme's
            // status bar.
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(color);
            }
            // The toolbar's context carries its theme overlay, so this is the colour of its title.
            onToolbarSwatchReady(color, ThemeUtils.getTextColor(toolbar.getContext().getTheme()));
        }
        // Runs once the window is attached, so the ad never holds up the screen's first layout.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged on every start, so each return to the screen counts again.
        Analytics.logEvent(getActivityTypeForAnalytics(), "Show", getActivityTitleForAnalytics());
    }

    /**
     * The base screen has no ad of its own; subclasses load theirs here.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        // AppCompat passes the window title on to the support action bar.
        setTitle(resId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu, after it inflated its items with inflater. With
     * tintIcons the action icons take the toolbar's text colour, so they show on the bar.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons && toolbar != null) {
            int color = ThemeUtils.getTextColor(toolbar.getContext().getTheme());
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() gives this item its own drawable state, so the tint does not reach
                    // other users of the same icon resource.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Reached through the Up button, which shows only when isParentReachable().
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (!isDetailActivity()) {
            // CLEAR_TOP reuses the parent if it is already in the task and finishes the screens
            // above it.
            Intent intent = new Intent().setClassName(this, getPackageName() + "." + getParentClassNamesArray()[0]);
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        // Both kinds of screen finish, so a detail screen goes back to the one below it.
        finish();
        return true;
    }

    /**
     * The parent is the app's first screen, the first of getParentClassNamesArray(), reachable from
     * every other screen. With only one screen in the list there is no parent.
     */
    public static class ParentChecker {

        /**
         * navigationStyle names the app's navigation look; the rule is the same for each.
         */
        public boolean check(Activity activity, String navigationStyle) {
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            // The activity must extend the base screen class, or the cast throws
            // ClassCastException. The result is false for an empty list and for the first entry's
            // own screen, and true for every other screen.
            return classNames.length > 0
                    && !activity.getClass().getName().equals(activity.getPackageName() + "." + classNames[0]);
        }
    }
}
