/*
 * Holds the single view that each loading-animation subclass builds. setScale posts its change to
 * the UI thread, while isShowing reads visibility directly on the calling thread.
 */
package com.ea.fwcs2016.plugin.nativeloadinganimation;

import android.app.Activity;
import android.view.View;

import com.unity3d.player.UnityPlayer;

public class BaseAnimation
{
    protected View view;

    /**
     * A scale of 0.5, for example, halves the view on both axes about its pivot.
     */
    public void setScale(final float scale)
    {
        Activity context = UnityPlayer.currentActivity;
        context.runOnUiThread(new Runnable()
        {
            @Override
            public void run() 
            {
                if (view != null)
                {
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                }
            }
        });
    }

    public boolean isShowing()
    {
        if (view != null)
        {
            return view.getVisibility() == View.VISIBLE;
        }

        // The result is false until a subclass's UI runnable has assigned the view.
        return false;
    }
}
