/*
 * Plays a frame-by-frame loading animation by swapping an ImageView's background among numbered
 * drawables. The constructor resolves one drawable id per frame, then posts UI work that adds a
 * centred ImageView showing frame 0, left invisible. start shows the view, resets index to 0 and
 * drives updateLoadingImage from a java.util.Timer. Each update posts to the UI thread, shows the
 * frame at index and advances it, wrapping to loopStartIndex after the last frame. Frames before
 * that index play once as an intro. stop cancels the timer and sets the view to GONE.
 */
package com.ea.fwcs2016.plugin.nativeloadinganimation;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SpriteAnimation extends BaseAnimation
{
    /**
     * This list holds one drawable id per frame index, read in order by updateLoadingImage.
     */
    private List<Integer> imageResourceIds = new ArrayList<Integer>();
    /**
     * A cancelled Timer cannot be scheduled again, so start creates a new one each time.
     */
    private Timer timer = null;
    private TimerTask timerTask = null;

    private long interval;
    /**
     * With 10 frames and loopStart 3, the frames play 0 to 9, then 3 to 9 repeatedly.
     */
    private int loopStartIndex;
    /**
     * index is the next frame to show. It may equal the list size, in which case the next update
     * wraps it.
     */
    private int index;
    
    /**
     * With this constructor view stays null, so start and stop do nothing visible.
     */
    public SpriteAnimation()
    {
    }
    
    public SpriteAnimation(final String format, final int imageCount, final int loopStart, float interval)
    {
        final Activity context = UnityPlayer.currentActivity;
        this.loopStartIndex = loopStart;
        this.interval = (long)(interval * 1000); // in milliseconds
        // The ids are resolved on the calling thread before the post, so the UI runnable sees the
        // filled list. It reads element 0, so imageCount must be at least 1.
        imageResourceIds = loadImages(context, format, imageCount);
        
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout layout = new RelativeLayout(context);
                context.addContentView(layout, new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
                layout.setFocusable(false);
                layout.setFocusableInTouchMode(false);

                ImageView imageView = new ImageView(context);
                imageView.setAdjustViewBounds(true);
                imageView.setCropToPadding(false);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                // Frame 0 is already in place while hidden, so the first visible frame is the
                // first image.
                imageView.setBackgroundResource(imageResourceIds.get(0));
                view = imageView;

                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                layout.addView(view, param);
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
                    view.bringToFront();
                    
                    if (view.getVisibility() != View.VISIBLE)
                    {
                        view.setVisibility(View.VISIBLE);
                        // index is reset to 0 and any earlier timer is cancelled before a new one
                        // is made, so a restart plays from the intro. Only one timer can tick at a
                        // time.
                        index = 0;
                        cancelTimer();
                        // This posts frame 0 again at once. It is applied after the current
                        // runnable returns.
                        updateLoadingImage();

                        timerTask = new TimerTask()
                        {
                            public void run()
                            {
                                updateLoadingImage();
                            }
                        };
                        timer = new Timer();
                        // First tick comes one interval after the direct update of frame 0; the
                        // tick runs on the timer thread and posts each frame to the UI thread.
                        timer.scheduleAtFixedRate(timerTask, interval, interval);
                    }
                }
            }
        });
    }
    
    /**
     * Both the timer fields and the view are touched inside the posted runnable, on the UI thread,
     * as in start.
     */
    public void stop()
    {
        Activity context = UnityPlayer.currentActivity;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelTimer();
                
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
            }
        });
    }

    List<Integer> loadImages(Context context, String format, int imageCount) 
    {
        List<Integer> imageIds = new ArrayList<Integer>(imageCount);
        // imageCount 10 yields 10 ids for indices 0 to 9; names with no drawable give id 0.
        for (int i = 0; i < imageCount; ++i) 
        {
            // format receives the frame index as its single argument. Locale.US keeps the digits
            // ASCII whatever the device locale.
            String fileName = String.format(Locale.US, format, i);

            int resId = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
            imageIds.add(resId);
        }

        return imageIds;
    }

    void updateLoadingImage() 
    {
        Activity context = UnityPlayer.currentActivity;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view != null)
                {
                    // For example, with size 10 and loopStartIndex 3, after frame 9 is shown index
                    // is 10 and wraps to 3.
                    if (imageResourceIds.size() <= index)
                    {
                        index = loopStartIndex;
                    }

                    // Every read and increment of index happens in a UI-thread runnable, so timer
                    // ticks cannot interleave here.
                    view.setBackgroundResource(imageResourceIds.get(index));
                    ++index;
                }
            }
        });
    }

    /**
     * Cancelling stops further ticks, but an update the timer has already posted to the UI thread
     * can still run once afterwards.
     */
    void cancelTimer() 
    {
        if (timerTask != null) 
        {
            timerTask.cancel();
            timerTask = null;
        }

        if (timer != null) 
        {
            // Timer.cancel lets the timer's background thread end once any running task finishes.
            timer.cancel();
            timer = null;
        }
    }
}
