/*
 * Thin static helpers around Firebase Analytics. One records the current screen name. One logs a
 * custom event after normalizing the event name and label into underscore-separated text. One
 * reads a boolean resource that callers can check before logging. The methods share no state, and
 * each one fetches the analytics instance from the context it is given.
 */
package com.maven.mavenflip.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.maven.mavenflip.R;

public class FirebaseAnalyticsUtil {
	
	public static void addScreen(Activity activity, String label) {
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
		firebaseAnalytics.setCurrentScreen(activity, label, null /* class override */);
	}
	
	public static void addEntry(Context context, String type, String label, String provider) {
		try {
			// Firebase Analytics
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
			Bundle bundle = new Bundle();
			// Order matters here. Hyphens are dropped first, then a double space collapses to one,
			// then spaces become underscores. So "Sports - News" becomes "Sports  News", then
			// "Sports News", then "Sports_News".
			label = label.replaceAll("-","");
			label = label.replaceAll("  "," ");
			label = label.replaceAll(" ","_");
	        type = type.replaceAll(" ","_");
	        // provider may be null, in which case the "action" entry is stored as null.
	        if (provider!=null) {
	        	provider = provider.replaceAll(" ","_");
	        }
	    	bundle.putString("label", label);
	    	bundle.putString("action", provider);
	    	firebaseAnalytics.logEvent(type, bundle);
	    	Log.d("FIREBASE_ANALYTICS", type + " - Label " + label);
		} catch (Exception e) {
			// Any failure, such as a null label or type, is logged and reported to Crashlytics
			// instead of reaching the caller.
			Log.e("FIREBASE_ANALYTICS_ERRO", e.getMessage());
			FirebaseCrashlytics.getInstance().log("Firebase Analytics " + FacebookSdk.getApplicationContext().getPackageName() + " Erro=>" + e.getMessage() );
		}
	}

	public static boolean useFirebaseAnalytics(final Context context) {
		return context.getResources().getBoolean(R.bool.useFirebaseAnalytics);
	}
	
}
