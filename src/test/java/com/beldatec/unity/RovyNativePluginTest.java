/*
 * Drives the Rovy plug-in through one full lifecycle on a NimbleActivity. Each call's effect is
 * checked only after the main looper runs its waiting tasks, where the plug-in's Runnable classes
 * take effect.
 */
package com.beldatec.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ea.nimble.plugin.NimbleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RovyNativePluginTest {

    private static void idle() {
        // Runs every task waiting on the main looper, so the previous plug-in call has been
        // applied before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webViewShowsTheUrlOverTheGameAndTakesEachCall() {
        // setup takes the activity through create, start and resume; its onCreate sets
        // UnityPlayer.currentActivity.
        NimbleActivity activity = Robolectric.buildActivity(NimbleActivity.class).setup().get();
        RovyNativePlugin plugin = new RovyNativePlugin();

        plugin.Init("http://localhost/rovy/index.html");
        idle();
        WebView webView = plugin.webView;
        assertSame(RovyNativePlugin.container, webView.getParent());
        // A root of the decor view shows that the container was added over the activity's content.
        assertSame(activity.getWindow().getDecorView(), webView.getRootView());
        assertEquals("http://localhost/rovy/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        plugin.SetVisible(false);
        idle();
        assertEquals(View.GONE, webView.getVisibility());
        plugin.SetVisible(true);
        idle();
        assertEquals(View.VISIBLE, webView.getVisibility());

        // The test expects a left and right margin of 50 and a top and bottom margin of 100 from
        // SetPosition(50, 100).
        plugin.SetPosition(50, 100);
        idle();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(50, params.leftMargin);
        assertEquals(100, params.topMargin);
        assertEquals(50, params.rightMargin);
        assertEquals(100, params.bottomMargin);

        plugin.CallRovy("rovy.open('shop')");
        idle();
        assertEquals("rovy.open('shop')", shadowOf(webView).getLastEvaluatedJavascript());

        plugin.SetPage("http://localhost/rovy/shop.html");
        idle();
        assertEquals("http://localhost/rovy/shop.html", shadowOf(webView).getLastLoadedUrl());

        // After Destroy the shared container stays but has no children, and the plug-in's view
        // field is null.
        plugin.Destroy();
        idle();
        assertEquals(0, RovyNativePlugin.container.getChildCount());
        assertNull(plugin.webView);

        // GetBundleVer needs no looper idle: its value is checked at once.
        assertEquals("1.0", plugin.GetBundleVer());
    }
}
