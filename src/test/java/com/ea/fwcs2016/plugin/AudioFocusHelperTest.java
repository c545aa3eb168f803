/*
 * Robolectric tests of AudioFocusHelper. Each test starts a NimbleActivity and reads, through the
 * shadow AudioManager, the music focus request that the helper makes. It then feeds focus changes
 * to the listener the helper passed and checks isOtherMusicActive after each one. The helper is
 * reached only through static methods, so Destroy runs after every test to keep state from
 * carrying into the next.
 */
package com.ea.fwcs2016.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.ea.nimble.plugin.NimbleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusHelperTest {
    private ShadowAudioManager audio;

    @Before
    public void startGame() {
        NimbleActivity activity = Robolectric.buildActivity(NimbleActivity.class).setup().get();
        audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
    }

    @After
    public void destroy() {
        AudioFocusHelper.Destroy();
    }

    @Test
    public void firstUseRequestsMusicFocusAndALossMeansOtherMusic() {
        assertFalse(AudioFocusHelper.isOtherMusicActive());
        // This is the request made by the isOtherMusicActive call above, and it asks for full,
        // lasting focus on the music stream.
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);

        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(AudioFocusHelper.isOtherMusicActive());
    }

    @Test
    public void focusChangesSetTheFlagAndDestroyAbandonsFocus() {
        // This is set before the first isOtherMusicActive call, so the focus request that call
        // makes is refused. The helper then reports other music from the start.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertTrue(AudioFocusHelper.isOtherMusicActive());
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(AudioFocusHelper.isOtherMusicActive());
        // A duckable loss leaves the flag as it was: false here after a gain, and true below after
        // a transient loss.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertFalse(AudioFocusHelper.isOtherMusicActive());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(AudioFocusHelper.isOtherMusicActive());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(AudioFocusHelper.isOtherMusicActive());

        // Destroy abandons focus with the very listener it registered.
        AudioFocusHelper.Destroy();
        assertSame(listener, audio.getLastAbandonedAudioFocusListener());
    }
}
