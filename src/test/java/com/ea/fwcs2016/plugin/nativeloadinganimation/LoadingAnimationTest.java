/*
 * Robolectric tests of three native loading overlays: a background, a spinner and a frame-stepping
 * sprite, each made after a NimbleActivity starts. They check that an overlay stays hidden until
 * start, shows after it and is gone after stop. They also check what backs its view: the scale,
 * the rotation and which drawable resource each frame comes from.
 */
package com.ea.fwcs2016.plugin.nativeloadinganimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.ea.nimble.plugin.NimbleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadingAnimationTest {
    private NimbleActivity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(NimbleActivity.class).setup().get();
    }

    /**
     * Runs every task queued on the paused main looper. Tests call it after each overlay call so
     * that view changes posted to the main thread have taken effect before the checks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the resource id of a drawable by name, or 0 if the package has none, as getIdentifier
     * returns.
     */
    private int drawable(String name) {
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    /**
     * Gives the resource id that the view's background drawable was created from, which tells
     * which frame is showing.
     */
    private static int frame(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void backgroundIsHiddenUntilStartShownAfterGoneAfterStopAndScales() {
        BackgroundAnimation background = new BackgroundAnimation("loading_background", 1f);
        idle();
        assertFalse(background.isShowing());
        // The overlay is attached to the activity's own window, not to a separate one.
        assertSame(activity.getWindow().getDecorView(), background.view.getRootView());
        assertTrue(background.view.getBackground() instanceof BitmapDrawable);

        background.start();
        background.setScale(2f);
        idle();
        assertTrue(background.isShowing());
        assertEquals(2f, background.view.getScaleX(), 0f);
        assertEquals(2f, background.view.getScaleY(), 0f);

        background.stop();
        idle();
        assertFalse(background.isShowing());
        assertEquals(View.GONE, background.view.getVisibility());
    }

    @Test
    public void spinnerTurnsOncePerIntervalUntilStopped() {
        SpinnerAnimation spinner = new SpinnerAnimation("loading_spinner", 0.8f);
        idle();
        assertFalse(spinner.isShowing());
        assertEquals(drawable("loading_spinner"), frame(spinner.view));

        spinner.start();
        idle();
        assertTrue(spinner.isShowing());
        Animation rotation = spinner.view.getAnimation();
        assertTrue(rotation instanceof RotateAnimation);
        // The 0.8 s interval becomes an 800 ms turn, repeated without end.
        assertEquals(800, rotation.getDuration());
        assertEquals(Animation.INFINITE, rotation.getRepeatCount());

        spinner.stop();
        idle();
        assertNull(spinner.view.getAnimation());
        assertEquals(View.GONE, spinner.view.getVisibility());
    }

    @Test
    public void spriteShowsFrameZeroForAnIntervalThenStepsUntilStopped() throws Exception {
        // This sprite has frames loading_00 to loading_03, loops from 1 and steps once per 0.5 s.
        // The sleeps are real time: at 150 ms frame 00 still shows, and at 750 ms, past one
        // interval but short of two, frame 01 shows.
        SpriteAnimation sprite = new SpriteAnimation("loading_%02d", 4, 1, 0.5f);
        idle();
        assertFalse(sprite.isShowing());

        sprite.start();
        Thread.sleep(150);
        idle();
        assertTrue(sprite.isShowing());
        assertEquals(drawable("loading_00"), frame(sprite.view));

        Thread.sleep(600);
        idle();
        assertEquals(drawable("loading_01"), frame(sprite.view));

        sprite.stop();
        idle();
        // After stop, a further 600 ms brings no step: frame 01 stays and the view stays gone.
        Thread.sleep(600);
        idle();
        assertEquals(drawable("loading_01"), frame(sprite.view));
        assertEquals(View.GONE, sprite.view.getVisibility());
    }

    @Test
    public void spriteLoopsFromLoopStartAndNeverShowsABlankFrame() {
        // A 10 s interval keeps timed steps out of the way, so each updateLoadingImage call below
        // is exactly one step.
        SpriteAnimation sprite = new SpriteAnimation("loading_%02d", 4, 1, 10f);
        idle();
        List<Integer> shown = new ArrayList<Integer>();
        for (int step = 0; step < 7; step++) {
            sprite.updateLoadingImage();
            idle();
            shown.add(frame(sprite.view));
        }
        int f0 = drawable("loading_00"), f1 = drawable("loading_01"), f2 = drawable("loading_02"), f3 = drawable("loading_03");
        // Four frames looping from 1 run 00, 01, 02, 03, then back to 01 rather than 00, so 01,
        // 02, 03. Every one of the seven steps shows a real frame.
        assertEquals(Arrays.asList(f0, f1, f2, f3, f1, f2, f3), shown);
    }
}
