package com.beldatec.unity;

/**
 * Runs the JavaScript in the page shown.
 */
class CallRovyRunnable implements Runnable {
	private final RovyNativePlugin plugin;
	private final String func;

	CallRovyRunnable(RovyNativePlugin plugin, String func) {
		this.plugin = plugin;
		this.func = func;
	}

	@Override
	public void run() {
		// The script's result is dropped. This needs the view Init made, and Destroy leaves none.
		plugin.webView.evaluateJavascript(func, null);
	}
}
