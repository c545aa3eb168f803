/*
 * Tracks whether another app holds the music audio focus for the Unity activity. A singleton is
 * created on demand: its Init requests AUDIOFOCUS_GAIN on the music stream and sets isActive from
 * the grant result. The focus listener then updates that flag on later focus changes. Destroy
 * gives up the focus and drops the instance, so a later Create or isOtherMusicActive requests
 * focus again.
 */
package com.ea.fwcs2016.plugin;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

public class AudioFocusHelper
{
    Activity context;
    AudioManager am;

    /**
     * True while this app lacks music focus. It is set when the request is not granted or on a
     * transient or permanent loss, and cleared on AUDIOFOCUS_GAIN.
     */
    boolean isActive;
    AudioManager.OnAudioFocusChangeListener afChangeListener = null;
    
    static AudioFocusHelper instance = null;
    public static void Create()
    {
        // Repeated Create calls are no-ops, so focus is requested once for each instance.
        if (AudioFocusHelper.instance == null)
        {
            AudioFocusHelper.instance = new AudioFocusHelper();
            AudioFocusHelper.instance.Init();
        }
    }
    
    public static void Destroy()
    {
        if (AudioFocusHelper.instance != null)
        {
            AudioFocusHelper.instance._Destroy();
            AudioFocusHelper.instance = null;
        }
    }
    
    public static boolean isOtherMusicActive()
    {
        if (AudioFocusHelper.instance == null)
        {
            AudioFocusHelper.Create();
        }
        
        return AudioFocusHelper.instance.isActive;           
    }

    public void Init()
    {
        context = UnityPlayer.currentActivity;
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        
        afChangeListener = new AudioManager.OnAudioFocusChangeListener()
        {
            @Override
            public void onAudioFocusChange(int focusChange)
            {
                // Any other code, such as a transient loss that allows ducking, leaves isActive
                // unchanged.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) 
                {
                    isActive = true;
                }
                else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
                {
                    isActive = false;
                }
                else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                {
                    isActive = true;
                }
            }
        };
        int result = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        
        // A result of AUDIOFOCUS_REQUEST_FAILED, for example, gives true.
        isActive = (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }   
    
    public void _Destroy()
    {
        if (afChangeListener != null)
        {
            // The same listener object passed to requestAudioFocus must be passed here. Nulling it
            // makes a second _Destroy a no-op.
            am.abandonAudioFocus(afChangeListener);
            afChangeListener = null;
        }
    }
}
