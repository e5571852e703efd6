/*
 * Shows a rate-this-app dialog unless the user already chose Rate or Never for the current app
 * version. That choice is kept as a boolean in the "apprater" shared preferences, under
 * "dontshowagain" plus the version name. Rate looks up a store intent (the market scheme first,
 * then the Amazon scheme), opens it and sets the flag. Never only sets the flag, and Later just
 * closes the dialog, so the prompt returns on the next call. Version and package come from
 * UnityPlugin statics, so a UnityPlugin must be constructed first.
 */
package net.braralix.nativeunityplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class AppRater {	
	public static void rateMe(Context mContext, String rateAppTitle, String rateAppMessage,
			String rateAppButtonRate, String rateAppButtonLater, String rateAppButtonNever) {
		final SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		
		// The key carries the version name, so a new version shows the prompt again; if the
		// version lookup failed, the key ends in "null".
		if (prefs.getBoolean("dontshowagain" + UnityPlugin.getAppVersion(), false)) {
			return;
		}
		
		final SharedPreferences.Editor editor = prefs.edit();
		
		editor.commit();
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				mContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
 
			alertDialogBuilder.setTitle(rateAppTitle);
			alertDialogBuilder.setMessage(rateAppMessage);
			// With cancel disabled, back and outside taps can't dismiss it, so the user has to
			// pick one of the three buttons.
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setPositiveButton(rateAppButtonRate,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					Intent intentStore = getStoreIntent(UnityPlugin.activity, UnityPlugin.getAppPackageName());
					
					// No store app resolves the intent, so the dialog closes without setting the
					// flag and the prompt will show again later.
					if (null == intentStore) {
						dialog.cancel();
						return;
					}
					
					// mContext is the activity passed in by UnityPlugin.showRateMe, so starting
					// the store needs no NEW_TASK flag.
					mContext.startActivity(intentStore);
	
					if (editor != null) {
						editor.putBoolean("dontshowagain" + UnityPlugin.getAppVersion(), true);
						editor.commit();
					}
					
					dialog.cancel();
				}
			});
			
			// Add the "neutral" button (Later)
			alertDialogBuilder.setNeutralButton(rateAppButtonLater, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});
			
			alertDialogBuilder.setNegativeButton(rateAppButtonNever,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					if (editor != null) {
						editor.putBoolean("dontshowagain" + UnityPlugin.getAppVersion(), true);
						editor.commit();
					}
					
					dialog.cancel();
				}
			});
 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
 
			// show it
			alertDialog.show();
	}
	
	/**
	 * Get Intent to an app store (Google Play or Amazon). This method makes sure it is
	 * available and otherwise returns null.
	 * 
	 * @return store Intent or null
	 */
	
	private static Intent getStoreIntent(Activity activity, String packageName) {
	    // See if there is an market installed
	    Intent i = new Intent(Intent.ACTION_VIEW);
	    // The market scheme is tried first; the Amazon scheme is used only when nothing handles
	    // it.
	    String url = "market://details?id=" + packageName;
	    i.setData(Uri.parse(url));
	    if (isIntentAvailable(activity, i)) {
	        return i;
	    }
	    
	    // See if there is an Amazon store installed
	    i.setData(Uri.parse("amzn://apps/android?p=" + packageName));
	    if (isIntentAvailable(activity, i)) {
	        return i;
	    }
	    
	    // Neither scheme resolves on this device.
	    return null;
	}
	
	/** 
	 * Check whether passed intent is actually available on the device
	 */
	private static boolean isIntentAvailable(Context context, Intent checkIntent) {
	    PackageManager packageManager = context.getPackageManager();
	    // MATCH_DEFAULT_ONLY keeps only activities that take CATEGORY_DEFAULT, which startActivity
	    // needs for implicit intents, so a true result means the later start resolves.
	    List<ResolveInfo> list = packageManager.queryIntentActivities(checkIntent, PackageManager.MATCH_DEFAULT_ONLY);
	    if (list.size() > 0) {
	        return true;
	    }
	    return false;
	}
}
