/*
 * Shows or hides the plug-in's WebView; hiding uses GONE, so the hidden view also gives up its
 * space in the container.
 */
package com.beldatec.unity;

import android.view.View;

class SetVisibleRunnable implements Runnable {
	private final RovyNativePlugin plugin;
	private final boolean visible;

	SetVisibleRunnable(RovyNativePlugin plugin, boolean visible) {
		this.plugin = plugin;
		this.visible = visible;
	}

	@Override
	public void run() {
		plugin.webView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
