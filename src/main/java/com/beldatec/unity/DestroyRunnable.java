package com.beldatec.unity;

/**
 * Removes the view from the container and frees it; the container stays for the next Init.
 */
class DestroyRunnable implements Runnable {
	private final RovyNativePlugin plugin;

	DestroyRunnable(RovyNativePlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public void run() {
		// The view leaves the container before it is destroyed. The null then marks that no view
		// exists until the next Init.
		RovyNativePlugin.container.removeView(plugin.webView);
		plugin.webView.destroy();
		plugin.webView = null;
	}
}
