package com.ea.eadp.pushnotification.modules;

import android.content.Context;

import com.ea.eadp.pushnotification.listeners.IPushListener;
import com.ea.eadp.pushnotification.services.AndroidPushService;
import com.ea.eadp.pushnotification.services.IPushService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.util.Providers;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Module configuration (Guice) for the Push services for Android.
 */
@AllArgsConstructor
@Data
public class AndroidPushServiceModule extends AbstractModule {
    /**
     * The Android context, used to obtain the GCM instance.
     */
    private Context context;
    /**
     * Allow library user to specify a listener to handle pushId lifecycle
     * events.
     */
    private IPushListener pushListener;

    /**
     * Module constructor with defaulted values.
     * @param context The android context.
     */
    public AndroidPushServiceModule(Context context) {
        this(context, null);
    }

    @Override
    protected void configure() {
        // Without a listener, the provider yields null so injection of IPushListener still
        // succeeds.
        if (pushListener != null) {
            bind(IPushListener.class).toInstance(pushListener);
        } else {
            bind(IPushListener.class).toProvider(Providers.<IPushListener>of(null));
        }
        bind(IPushService.class).to(AndroidPushService.class);
    }

    @Provides
    GoogleCloudMessaging provideGcm() {
        // The application context is used so the GCM instance does not hold onto a shorter-lived
        // context.
        return GoogleCloudMessaging.getInstance(context.getApplicationContext());
    }
}
