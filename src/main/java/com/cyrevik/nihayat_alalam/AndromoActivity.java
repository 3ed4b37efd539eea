/*
 * Gives every screen the same start-up sequence. onCreate lets the subclass set its layout. If the
 * subclass enables a toolbar and the layout has one, onCreate installs it as the action bar and
 * shows Up only when isParentReachable says so. onPostCreate runs after onCreate. It reads the
 * toolbar's background colour and hands it, with the theme's text colour, to onToolbarSwatchReady.
 * NavigationChecker decides reachability from the parent class names a subclass lists, and an Up
 * tap simply finishes the screen.
 */
package com.cyrevik.nihayat_alalam;

import android.content.Context;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the app's screens: it sets the screen's layout and toolbar, shows the Up button when a
 * parent screen can be reached, and hands the screen its toolbar colours.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /** Whether a screen's parent can be reached with the app's navigation style. */
    public static class NavigationChecker {
        /** The "material" style navigates up through the toolbar to a parent the app declares. */
        public boolean isReachable(Context context, String style) {
            // Any other style, or a context that is not one of these screens, gives false without
            // asking the package manager.
            if (!"material".equals(style) || !(context instanceof AndromoActivity)) {
                return false;
            }
            // The first listed name that resolves to an activity in this package gives true; an
            // empty array, or one where no name resolves, gives false.
            for (String className : ((AndromoActivity) context).getParentClassNamesArray()) {
                try {
                    context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not one of this app's screens.
                }
            }
            return false;
        }
    }

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // A layout without a view of this id leaves toolbar null, which also skips the swatch
            // callback in onPostCreate.
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                // setActionBar must run first so that getActionBar returns the toolbar just
                // installed.
                getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // A background that is not a plain colour, such as an image or a gradient, is reported
            // as -1.
            int swatchColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(swatchColor, ThemeUtils.getTextColor(toolbar.getContext()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen, which returns to whatever is below it in the task rather than
        // starting a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** The screen's menu is inflated; handled says whether it has already been set up. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        // When handled is true the superclass is never asked; otherwise its result decides whether
        // the menu is shown.
        return handled || super.onCreateOptionsMenu(menu);
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract void onToolbarSwatchReady(int swatchColor, int titleColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();
}
