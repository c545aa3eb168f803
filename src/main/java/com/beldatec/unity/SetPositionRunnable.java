/*
 * Applies a prepared set of FrameLayout params to the plug-in's WebView, which moves or resizes it
 * inside the shared container; run needs the view that Init created.
 */
package com.beldatec.unity;

import android.widget.FrameLayout;

class SetPositionRunnable implements Runnable {
	private final RovyNativePlugin plugin;
	private final FrameLayout.LayoutParams layoutParams;

	SetPositionRunnable(RovyNativePlugin plugin, FrameLayout.LayoutParams layoutParams) {
		this.plugin = plugin;
		this.layoutParams = layoutParams;
	}

	@Override
	public void run() {
		// The params replace any earlier ones whole, so each call must carry every margin.
		plugin.webView.setLayoutParams(layoutParams);
	}
}
