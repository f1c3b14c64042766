/*
 * Shows one inflated view as a system overlay window, either full screen or a smaller box that can
 * be moved and resized. The box's position, size step and mode are kept in the default shared
 * preferences between showings. The constructor builds the view and window layout parameters once.
 * showFloating reads the saved mode and size step, computes size and position, adds the view to
 * the window manager and then calls onResume. hideFloating removes the view, saves state and calls
 * onPause. The updateFloating overloads and flipFullScreen change the same layout parameters in
 * place and push them to the window manager only while the window is showing.
 */
package org.me.floating;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import org.me.constant.Constant;
import org.me.core.Implements;
import org.me.preview.camera.CameraImplements;
import org.ixsavo.camera.R;

public abstract class FloatingInterface implements Constant {

    /* window div */
    private static final String FULL_SCREEN = "floating_window_full_screen";
    /**
     * Saved top-left position of the windowed box; -1 in either key means no saved position, and
     * the box is then centered.
     */
    private static final String POSITION_X = "floating_window_position_x";
    private static final String POSITION_Y = "floating_window_position_y";
    /**
     * Saved growth in pixels over the base size (see mFactor); changing this key string would
     * orphan values already stored on devices.
     */
    private static final String RESIZE_FACTOR = "floating_window_reize_factor";

    /* object */
    private final Context mContext;
    /**
     * One set of layout parameters reused for every add and update call, so size, position and
     * flags persist across hide and show.
     */
    private final WindowManager.LayoutParams mParamatrs;
    private final View mView;
    /**
     * May be null; every use below checks for null first.
     */
    private FloatingCallback mCallaback = null;
    private final SharedPreferences mPreferences;

    /* bolean */
    private final boolean isTablet;

    /* private parameters */
    private final DisplayMetrics mDisplay;
    /**
     * Guards addView and removeView so that showing twice or hiding twice does nothing; volatile
     * so other threads calling isShowing see the latest value.
     */
    private volatile boolean mShowing = false;
    /**
     * Pixels taken off the display size when limiting the box; zero on tablets.
     */
    private final int mStatusHeight;
    /**
     * Pixel step for one grow or shrink, read from a dimension resource in the constructor; one
     * step is also taken off the display size in the size limits.
     */
    private float mScale;

    /* public parameters */
    protected int mPositionLeft = 0;
    protected int mPositionTop = 0;
    protected float mTouchLeft; /* position x */
    protected float mTouchTop; /* position y */
    protected float mTouchStartLeft; /* position of x */
    protected float mTouchStartTop; /* position of y */
    protected boolean mPressed = false; /* touch & press */
    /**
     * Reloaded from preferences on each showFloating and toggled by flipFullScreen.
     */
    private boolean mFullScreen = true; /* isFullScreen */
    /**
     * Pixels added to both base width and height of the box, zero meaning base size; loaded on
     * show, set by the grow and shrink method, saved on hide.
     */
    private int mFactor = 0; /* Factor */

    public FloatingInterface(Context context, FloatingCallback callback) {
        mContext = context;
        mCallaback = callback;

        /* scale */
        mScale = mContext.getResources().getDimension(R.dimen.floating_resize_factor);

        /* tablet mode */
        isTablet = CameraImplements.isTablet(context);
        // Tablets get no status bar allowance, so the box limit is the display size minus one
        // scale step.
        if (isTablet)
            mStatusHeight = 0;
        else
            mStatusHeight = Implements.getStatusBarHeight(context);

        /* preference */
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        /* screen metrics */
        mDisplay = new DisplayMetrics();

        /* inflate view */
        LayoutInflater inflate = Implements.getLayoutInflater(mContext);
        // Inflated without a parent because the window manager becomes its parent when the view is
        // added.
        mView = inflate.inflate(R.layout.floating_window, null);

        /* set windows params */
        mParamatrs = new WindowManager.LayoutParams();

        /* super overlay api */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0 app overlays must use this window type; the older system alert type
            // is used below that.
            mParamatrs.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mParamatrs.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        /* size window */
        mParamatrs.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Placeholder size; showFloating replaces both values before the view is added.
        mParamatrs.height = WindowManager.LayoutParams.WRAP_CONTENT;

        /* opaque window format */
        mParamatrs.format = PixelFormat.OPAQUE;

        /* set windows flag */
        mParamatrs.flags = //
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON //
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE //
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // Top-left gravity makes x and y offsets from the display's top-left corner, which the
        // position and move code rely on.
        mParamatrs.gravity = Gravity.TOP | Gravity.LEFT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // This flag exists only from API 11 onward.
            mParamatrs.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        }

        mParamatrs.windowAnimations = android.R.style.Animation_Translucent;

        /* keep the current orientation when rotation is locked */
        if (mPreferences.getBoolean("autorotate_lock", false)) {
            // This is the configuration orientation, not an angle; a value matching neither case
            // leaves the window orientation unset.
            int rotation = context.getResources().getConfiguration().orientation;
            switch (rotation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    mParamatrs.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    mParamatrs.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        /* dim system bars */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            mParamatrs.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    }

    /**
     * Before Android 6.0 the overlay permission is granted at install time, so only API 23 and
     * later need the runtime check.
     */
    public static boolean canOverlay(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(context)//
                : true;
    }

    protected boolean isTablet() {
        return isTablet;
    }

    protected int getStatusBarHeight() {
        return mStatusHeight;
    }

    protected Context getContext() {
        return mContext;
    }

    protected Context getApplicationContext() {
        return mContext.getApplicationContext();
    }

    protected View getView() {
        return mView;
    }

    protected SharedPreferences getPreference() {
        return mPreferences;
    }

    protected void begin() {
        if (mCallaback != null)
            mCallaback.onBegin();
    }

    protected void finish() {
        if (mCallaback != null)
            mCallaback.onFinish();
    }

    protected abstract void onResume(String address);

    protected abstract void onPause();

    public boolean isFullscreen() {
        return mFullScreen;
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Does nothing if already showing; address is only passed on to onResume.
     */
    public void showFloating(String address) {
        if (!mShowing) {
            mShowing = true;
            /* update factor */
            mFactor = mPreferences.getInt(RESIZE_FACTOR, 0);
            /* view measures */
            mFullScreen = mPreferences.getBoolean(FULL_SCREEN, true);
            /* callback fullscreen mode */
            if (mCallaback != null)
                mCallaback.onFullScreen(true, mFullScreen);
            /* windows size */
            final int[] objSize = calculateSize(true);

            /* fullscreen mode */
            if (mFullScreen) {
                // Full screen ignores the computed size, but objSize is still used below to
                // compute a centered position.
                mParamatrs.width = WindowManager.LayoutParams.MATCH_PARENT;
                mParamatrs.height = WindowManager.LayoutParams.MATCH_PARENT;

                /* windows mode */
            } else {
                // Base size plus the saved factor, or base size alone if the factor would pass the
                // display limits.
                mParamatrs.width = objSize[0];
                mParamatrs.height = objSize[1];
            }

            /* windows position */
            final int[] objPosition = calculatePosition(objSize[0], objSize[1]);
            // calculatePosition reads mDisplay, which calculateSize filled just above, so this
            // order must stay. Example: a 1080x1920 display, a 300x533 box and no saved position
            // give x = 390, y = 693.
            mParamatrs.x = objPosition[0];
            mParamatrs.y = objPosition[1];

            /* show window */
            Implements.getWindowManager(mContext).addView(mView, mParamatrs);
            /* resume event */
            onResume(address);
        }
    }

    /**
     * Does nothing if hidden; the view is removed before state is saved, and onPause runs last.
     */
    public void hideFloating() {
        if (mShowing) {
            Implements.getWindowManager(mContext).removeView(mView);

            mShowing = false;
            /* save windows params */
            final SharedPreferences.Editor ed = mPreferences.edit();

            /* x y parameters */
            if (mFullScreen) {
                // In full screen the -1 marks clear the saved position and the factor is reset, so
                // the next windowed showing is centered at base size.
                ed.putInt(POSITION_X, -1);
                ed.putInt(POSITION_Y, -1);
                ed.putInt(RESIZE_FACTOR, 0);
            } else {
                // Saves the current top-left position, including moves and resize shifts.
                ed.putInt(POSITION_X, mParamatrs.x);
                ed.putInt(POSITION_Y, mParamatrs.y);
                ed.putInt(RESIZE_FACTOR, mFactor);
            }

            // commit writes synchronously, so the values are stored before onPause runs.
            ed.commit();
            /* pause event */
            onPause();
        }
    }

    /**
     * x and y are used as given, in pixels from the top-left corner; ignored in full screen or
     * when hidden.
     */
    public void updateFloating(int x, int y) {
        if (!mFullScreen && mShowing) {
            mParamatrs.x = x;
            mParamatrs.y = y;
            Implements.getWindowManager(mContext).updateViewLayout(mView, mParamatrs);
        }
    }

    /* grow (true) or shrink (false) the window by one scale step */
    public void updateFloating(boolean grow) {
        // One step changes width and height by mScale and shifts x and y by half a step to keep
        // the box centered. Example with mScale 20 on a 300x533 box: growing gives 320x553,
        // mFactor 20, and x and y each minus 10.
        float newWidth, newHeight;

        if (!mFullScreen && mShowing) {
            if (grow) {
                newWidth = mParamatrs.width + mScale;
                newHeight = mParamatrs.height + mScale;
            } else {
                newWidth = mParamatrs.width - mScale;
                newHeight = mParamatrs.height - mScale;
            }

            /* calculate */
            final int[] defSize = calculateSize(false);

            /* scale size-display */
            if (!((newWidth < defSize[0]) || (newHeight < defSize[1]) || (newWidth > getScaleDisplayWidth())//
                    || (newHeight > getScaleDisplayHeight())))
            {
                // Reached only if the new size is at least the base size and within the display
                // limits; otherwise nothing changes. The factor comes from width alone but is
                // later added to both sides.
                mFactor = (int) (newWidth - defSize[0]);
                mParamatrs.width = (int) newWidth;
                mParamatrs.height = (int) newHeight;

                /* scale position */
                if (grow) {
                    mParamatrs.x -= (mScale / 2);
                    mParamatrs.y -= (mScale / 2);
                } else {
                    mParamatrs.x += (mScale / 2);
                    mParamatrs.y += (mScale / 2);
                }

                Implements.getWindowManager(mContext).updateViewLayout(mView, mParamatrs);
            }
        }
    }

    /**
     * Reapplies the current mode: full screen matches the parent, windowed recomputes base size
     * plus factor; the position is left unchanged.
     */
    public void updateFloating() {
        if (mShowing) {
            /* fullscreen mode */
            if (mFullScreen) {
                mParamatrs.width = WindowManager.LayoutParams.MATCH_PARENT;
                mParamatrs.height = WindowManager.LayoutParams.MATCH_PARENT;

                /* not fullscreen mode */
            } else {
                final int[] size = calculateSize(true);
                mParamatrs.width = size[0];
                mParamatrs.height = size[1];
            }

            Implements.getWindowManager(mContext).updateViewLayout(mView, mParamatrs);
        }
    }

    /**
     * Persists the new mode, tells the callback with false as first argument (showFloating passes
     * true), then resizes the window if showing.
     */
    public void flipFullScreen() {
        final SharedPreferences.Editor ed = mPreferences.edit();
        if (mFullScreen) {
            mFullScreen = false;
            ed.putBoolean(FULL_SCREEN, mFullScreen);
        } else {
            mFullScreen = true;
            ed.putBoolean(FULL_SCREEN, mFullScreen);
        }
        ed.commit();
        /* callbacks -> new mode set */
        if (mCallaback != null)
            mCallaback.onFullScreen(false, mFullScreen);

        /* update camera windows */
        updateFloating();
    }

    /* saved position, or centered when none is saved */
    private int[] calculatePosition(int sizeX, int sizeY) {
        // Any -1 coordinate counts as missing, as written by hideFloating in full screen or before
        // anything was saved.
        final int x = mPreferences.getInt(POSITION_X, -1);
        final int y = mPreferences.getInt(POSITION_Y, -1);

        if (x == -1 || y == -1) {
            return new int[]{(mDisplay.widthPixels - sizeX) / 2,
                    (mDisplay.heightPixels - sizeY) / 2,};
        } else {
            return new int[]{x, y};
        }
    }

    /* window size scaled to the minimum dimension, optionally enlarged by the resize factor */
    private int[] calculateSize(boolean withFactor) {
        /* get display parameters */
        Implements.getDisplay(mContext).getMetrics(mDisplay);

        /* get default size view */
        final float size = mContext.getResources().getDimension(R.dimen.floating_min_size);

        /* get display scale */
        final float scale = Math.min(mDisplay.widthPixels, mDisplay.heightPixels) / size;

        /* scaled window size */
        final float width = mDisplay.widthPixels / scale;
        final float height = mDisplay.heightPixels / scale;

        // The smaller display side is scaled to the min-size dimension and the other side keeps
        // the aspect ratio. Example: 1080x1920 with a 300 pixel dimension gives scale 3.6 and a
        // 300x533 box. If the dimension exceeds the smaller side, the box would be larger than the
        // display, and {-1, -1} is returned.
        if (width > mDisplay.widthPixels || height > mDisplay.heightPixels) {
            return new int[]{-1, -1};
        } else {
            if (withFactor) {
                // Example: base 300x533 with mFactor 40 gives 340x573, kept only if both fit
                // within the scaled display limits; a negative or oversized factor falls back to
                // the base size.
                int factorWidth = (int) width + mFactor;
                int factorHeight = (int) height + mFactor;

                /* factor size */
                if (factorWidth < width || factorHeight < height) {
                    return new int[]{(int) width, (int) height,};
                } else if (factorWidth > getScaleDisplayWidth() || factorHeight > getScaleDisplayHeight()) {
                    return new int[]{(int) width, (int) height,};
                } else
                    return new int[]{factorWidth, factorHeight,};
            } else
                return new int[]{(int) width, (int) height,};
        }
    }

    /**
     * Status bar height is taken off both axes, as is one scale step.
     */
    private float getScaleDisplayWidth() {
        return mDisplay.widthPixels - mScale - mStatusHeight;
    }

    private float getScaleDisplayHeight() {
        return mDisplay.heightPixels - mScale - mStatusHeight;
    }
}
