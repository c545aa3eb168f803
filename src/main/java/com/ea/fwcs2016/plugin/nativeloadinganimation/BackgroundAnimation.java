/*
 * Shows a named drawable, tiled, as a large centred layer over the Unity activity. The constructor
 * posts UI-thread work that adds a full-screen, non-focusable RelativeLayout to the activity. That
 * work places a fixed 2500x2500 view with a repeating bitmap background in the layout and leaves
 * it invisible. start makes it visible, and stop hides it with GONE. The view field stays null
 * until the constructor's runnable has run, so an earlier start or stop finds null and does
 * nothing.
 */
package com.ea.fwcs2016.plugin.nativeloadinganimation;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

public class BackgroundAnimation extends BaseAnimation
{
    private long duration;

    private BackgroundAnimation()
    {
    }

    /**
     * fileName is a drawable resource name without extension; interval is in seconds.
     */
    public BackgroundAnimation(final String fileName, float interval)
    {
        final Activity context = UnityPlayer.currentActivity;
        this.duration = (long)(interval * 1000); // in milliseconds

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout layout = new RelativeLayout(context);
                // addContentView adds the layout on top of the existing content rather than
                // replacing it.
                context.addContentView(layout, new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
                layout.setFocusable(false);
                layout.setFocusableInTouchMode(false);

                view = new View(context) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        // Calling super first and then overriding the result forces 2500x2500
                        // whatever spec the parent passes, matching the layout params below.
                        setMeasuredDimension(2500, 2500);
                    }
                };

                // getIdentifier returns 0 when no drawable of that name exists in the package.
                int resId = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
                
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), resId);
                BitmapDrawable bmd = new BitmapDrawable(context.getResources(), bm);
                // REPEAT on both axes tiles the bitmap across the whole 2500x2500 area instead of
                // stretching one copy.
                bmd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                view.setBackground(bmd);

                // The view is centred on both axes of the full-screen layout.
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(2500, 2500);
                param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                layout.addView(view, param);
                // The view starts hidden until start is called.
                view.setVisibility(View.INVISIBLE);
            } 
        });
    }

    public void start() {
        final Activity context = UnityPlayer.currentActivity;

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    if (view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    public void stop() {
        Activity context = UnityPlayer.currentActivity;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.clearAnimation();
                    // GONE is not VISIBLE, so a later start shows the view again.
                    view.setVisibility(View.GONE);
                }
            }
        });
    }
}
