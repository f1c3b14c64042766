/*
 * Turns on the ActionBar's up affordance and puts a given drawable in the up indicator slot,
 * choosing a path by API level. The resource-ID overload resolves the drawable and hands it to the
 * Drawable overload. On API 18 and up that overload calls the public setter. On API 13 to 17 it
 * builds a SetIndicatorInfo, which supplies either a reflected setter or the ImageView beside the
 * home view. Below API 13 nothing happens, and lookup or invoke failures are logged at debug level
 * rather than thrown.
 */
package android.support.v4.view;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Sets a home-as-up indicator on the ActionBar across Android versions.
 * - nothing happens below API 13
 * - API 13 to 17: reflection, or the indicator view next to the home view
 * - API 18 and higher: ActionBar#setHomeAsUpIndicator
 */
public class HomeAsUpEnabler
{
    /**
     * Sets home as up indicator on ActionBar
     * @param activity Activity on which update ActionBar
     * @param drawableResId Drawable resource ID
     */
    public static void setActionBarUpIndicator(Activity activity, int drawableResId)
    {
        // A zero ID means no indicator and returns before any resource lookup.
        if (drawableResId == 0) return;

        Drawable drawable = activity.getResources().getDrawable(drawableResId);
        if (drawable != null)
        {
            setActionBarUpIndicator(activity, drawable);
        }
    }

    /**
     * Sets home as up indicator on ActionBar
     * @param activity Activity on which update ActionBar
     * @param drawable Drawable object
     */
    public static void setActionBarUpIndicator(Activity activity, Drawable drawable)
    {
        // HONEYCOMB_MR2 is API 13; on older versions the method does nothing, not even enabling
        // home-as-up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            ActionBar actionBar = activity.getActionBar();
            // Home-as-up is enabled before the indicator is set, on every API level this branch
            // covers.
            actionBar.setDisplayHomeAsUpEnabled(true);

            // JELLY_BEAN_MR2 is API 18, where setHomeAsUpIndicator is public, so no reflection is
            // needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                actionBar.setHomeAsUpIndicator(drawable);
            }
            else
            {
                // A new SetIndicatorInfo is built on each call, so its lookups run every time.
                SetIndicatorInfo homeAsUp = new SetIndicatorInfo(activity);
                // The reflected setter is preferred, and the view path is used only when the
                // method lookup left it null.
                if (homeAsUp.setHomeAsUpIndicator != null)
                {
                    try
                    {
                        // If any of the three caught exceptions occurs, it is logged and the
                        // indicator stays unchanged; the view path is not tried.
                        homeAsUp.setHomeAsUpIndicator.invoke(actionBar, drawable);
                    }
                    catch (IllegalAccessException e)
                    {
                        Log.d("Remote Camera", "Couldn't set home-as-up indicator", e);
                    }
                    catch (IllegalArgumentException e)
                    {
                        Log.d("Remote Camera", "Couldn't set home-as-up indicator", e);
                    }
                    catch (InvocationTargetException e)
                    {
                        Log.d("Remote Camera", "Couldn't set home-as-up indicator", e);
                    }
                }
                else if (homeAsUp.upIndicatorView != null)
                {
                    homeAsUp.upIndicatorView.setImageDrawable(drawable);
                }
                else
                {
                    Log.d("Remote Camera", "Couldn't set home-as-up indicator");
                }
            }
        }
    }

    /**
     * Holds the result of one lookup: the reflected methods, or, when that lookup throws, the
     * ImageView next to the home view.
     */
    private static class SetIndicatorInfo
    {
        public Method setHomeAsUpIndicator;
        public Method setHomeActionContentDescription;
        public ImageView upIndicatorView;

        public SetIndicatorInfo(Activity activity)
        {
            try
            {
                // If this lookup succeeds but the next one throws, setHomeAsUpIndicator stays set
                // and the caller still invokes it, while the view search below also runs.
                setHomeAsUpIndicator = ActionBar.class.getDeclaredMethod("setHomeAsUpIndicator", Drawable.class);
                setHomeActionContentDescription = ActionBar.class.getDeclaredMethod("setHomeActionContentDescription", Integer.TYPE);
            }
            catch (NoSuchMethodException e)
            {
                Log.d("Remote Camera", "ActionBar doesn't contain required methods");
                /* Fall back to the indicator view that sits next to the home view. */
                View home = activity.findViewById(android.R.id.home);
                if (home != null)
                {
                    ViewGroup parent = (ViewGroup) home.getParent();
                    int childCount = parent.getChildCount();
                    // Only a parent with exactly two children is accepted, so the child that is
                    // not home can be taken as the up indicator.
                    if (childCount == 2)
                    {
                        View first = parent.getChildAt(0);
                        View second = parent.getChildAt(1);
                        // For children [up, home] the first child is taken, and for [home, up] the
                        // second.
                        View up = first.getId() == android.R.id.home ? second : first;
                        // A sibling that is not an ImageView is ignored, so upIndicatorView stays
                        // null and the caller logs the failure.
                        if (up instanceof ImageView)
                        {
                            upIndicatorView = (ImageView) up;
                        }
                    }
                }
            }
        }
    }
}
