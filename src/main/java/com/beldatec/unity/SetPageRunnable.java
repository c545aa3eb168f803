package com.beldatec.unity;

/**
 * Shows another page in the same view.
 */
class SetPageRunnable implements Runnable {
	private final RovyNativePlugin plugin;
	private final String page;

	SetPageRunnable(RovyNativePlugin plugin, String page) {
		this.plugin = plugin;
		this.page = page;
	}

	@Override
	public void run() {
		// Replaces the current page in the same view. The settings and client set at Init stay.
		plugin.webView.loadUrl(page);
	}
}
