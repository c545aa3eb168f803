/*
 * Lets Unity scripts drive an Android WebView: each command method except GetBundleVer wraps its
 * arguments in a runnable posted to the current activity's UI thread, where views must be touched.
 * Each runnable gets this instance, so all share its webView field and the static container.
 * GetBundleVer reads the app's version name on the calling thread.
 */
package com.beldatec.unity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class RovyNativePlugin {
	
	WebView webView;
	static FrameLayout container = null;
	
	public void Init(String url)
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new InitRunnable(this, activity, url));
	}
	
	public void SetVisible(boolean visible)
	{
		UnityPlayer.currentActivity.runOnUiThread(new SetVisibleRunnable(this, visible));
	}
	
	public void SetPosition(int x, int y)
	{
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.NO_GRAVITY);
        // Equal margins on opposite sides shrink the full-size view symmetrically: x=10, y=20 in a
        // 400x800 parent leaves a 380x760 area.
        layoutParams.setMargins(x, y, x, y);
        
        UnityPlayer.currentActivity.runOnUiThread(new SetPositionRunnable(this, layoutParams));
	}
	
	public void CallRovy(String func)
	{
		UnityPlayer.currentActivity.runOnUiThread(new CallRovyRunnable(this, func));
	}
	
	public void Destroy()
	{
		UnityPlayer.currentActivity.runOnUiThread(new DestroyRunnable(this));
	}
	
	public void SetPage(String func)
	{
		UnityPlayer.currentActivity.runOnUiThread(new SetPageRunnable(this, func));
	}
	
	public String GetBundleVer() {
		
		final Activity activity = UnityPlayer.currentActivity;
		PackageManager pm = activity.getPackageManager();
	    
		try {
			PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
			return info.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	
		// Reached only when the package lookup throws, so callers get an empty string instead of a
		// version.
		return "";
	}
}
