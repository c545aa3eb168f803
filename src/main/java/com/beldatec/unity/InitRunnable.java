package com.beldatec.unity;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Creates the plug-in's WebView in the shared container over the activity and loads the URL.
 */
class InitRunnable implements Runnable {
	private final RovyNativePlugin plugin;
	private final Activity activity;
	private final String url;

	InitRunnable(RovyNativePlugin plugin, Activity activity, String url) {
		this.plugin = plugin;
		this.activity = activity;
		this.url = url;
	}

	@Override
	public void run() {
		// The container is made and laid over the activity's content only once. Later Inits,
		// including those after Destroy, reuse it.
		if (RovyNativePlugin.container == null) {
			RovyNativePlugin.container = new FrameLayout(activity);
			activity.addContentView(RovyNativePlugin.container, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		plugin.webView = new WebView(activity);
		// CallRovy runs scripts in this page, so scripts must be on.
		plugin.webView.getSettings().setJavaScriptEnabled(true);
		// Links followed in the page stay in this view.
		plugin.webView.setWebViewClient(new WebViewClient());
		// Added with FrameLayout's default params, so the view fills the container until
		// SetPosition changes them.
		RovyNativePlugin.container.addView(plugin.webView);
		plugin.webView.loadUrl(url);
	}
}
