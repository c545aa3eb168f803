/*
 * Spins a drawable continuously in the centre of the Unity activity as a loading indicator. The
 * constructor posts UI-thread work that adds a full-screen, non-focusable layout holding a centred
 * wrap_content ImageView, left invisible. start shows the view, brings it to the front and starts
 * an endless linear rotation, one full turn per interval. stop clears the rotation and sets the
 * view to GONE. Until the constructor's runnable has run, view is null and start or stop do
 * nothing.
 */
package com.ea.fwcs2016.plugin.nativeloadinganimation;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

public class SpinnerAnimation extends BaseAnimation
{
    private long duration;

    private SpinnerAnimation()
    {
    }

    public SpinnerAnimation(final String fileName, float interval)
    {
        final Activity context = UnityPlayer.currentActivity;
        // For example, an interval of 1.5 gives 1500 ms for each full turn.
        this.duration = (long)(interval * 1000); // in milliseconds

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout layout = new RelativeLayout(context);
                context.addContentView(layout, new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
                layout.setFocusable(false);
                layout.setFocusableInTouchMode(false);

                // getIdentifier returns 0 when the name matches no drawable.
                int resId = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
                
                view = new View(context);
                ImageView imageView = new ImageView(context);
                imageView.setAdjustViewBounds(true);
                imageView.setCropToPadding(false);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                // The image is set as the background rather than the source, so the CENTER scale
                // type does not apply to it.
                imageView.setBackgroundResource(resId);
                view = imageView;

                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                layout.addView(view, param);
                // The view stays hidden until start.
                view.setVisibility(View.INVISIBLE);
            } 
        });
    }

    public void start()
    {
        final Activity context = UnityPlayer.currentActivity;

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view != null)
                {
                    // This guard keeps a second start while already showing from restarting the
                    // rotation at angle 0.
                    if (view.getVisibility() != View.VISIBLE)
                    {
                        view.setVisibility(View.VISIBLE);
                        view.bringToFront();
                        
                        // The pivot is in absolute pixels taken from the current size: a 96x96
                        // view turns about (48,48). If the view has not yet been laid out, both
                        // are 0 and it turns about its top-left corner.
                        RotateAnimation anim = new RotateAnimation(0, 360, view.getWidth() / 2, view.getHeight() / 2);
                        anim.setDuration(duration);
                        // INFINITE repeats the turn until stop clears the animation.
                        anim.setRepeatCount(Animation.INFINITE);
                        anim.setInterpolator(new LinearInterpolator());
                        // Without fill-after, the view returns to its unrotated state once the
                        // animation is cleared.
                        anim.setFillAfter(false);
                        view.startAnimation(anim);
                    }
                }
            }
        });
    }

    public void stop()
    {
        Activity context = UnityPlayer.currentActivity;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view != null)
                {
                    // Clearing the animation and then setting GONE leaves the view not VISIBLE, so
                    // the next start builds a fresh rotation.
                    view.clearAnimation();
                    view.setVisibility(View.GONE);
                }
            }
        });
    }
}
