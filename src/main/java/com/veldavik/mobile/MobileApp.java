/*
 * Application subclass that keeps process-wide static state: the app context, the current and the
 * resumed activity tracked through lifecycle callbacks, operator settings, a PubNub client and a
 * chat adapter. Static helpers let other code read this state without passing contexts around.
 * One-shot listeners registered through the notify methods fire once, on the next resume or
 * save-instance-state event, and are then cleared. Each resume restarts the app from its launcher
 * intent when the API base URL is empty.
 */
package com.veldavik.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.annimon.stream.Optional;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;
import com.veldavik.mobile.activity.PActivity;
import com.veldavik.mobile.activity.PFragmentActivity;
import com.veldavik.mobile.adapters.ChatAdapter;
import com.veldavik.mobile.interfaces.Interfaces;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.POperatorSettings;
import com.veldavik.mobile.utils.PubNubClient;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Whitelabel;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileApp extends Application implements Application.ActivityLifecycleCallbacks {
	/**
	 * Set in onCreate; helpers that use it fail if they are called before then.
	 */
	@SuppressLint("StaticFieldLeak")
	private static Context applicationContext;
	/**
	 * Set on resume and cleared on pause, so it is non-null only while an activity is in the
	 * foreground.
	 */
	@SuppressLint("StaticFieldLeak")
	private static Activity activeActivity;
	/**
	 * Set on create, start and resume; cleared on destroy only when it still refers to the
	 * destroyed activity.
	 */
	@SuppressLint("StaticFieldLeak")
	private static Activity currentActivity;
	/**
	 * Starts as default settings, so getOperatorSettings never returns null before
	 * loadOperatorSettings runs.
	 */
	private static POperatorSettings operatorSettings = new POperatorSettings();
	private static PubNubClient pubNubClient;
	@SuppressLint("StaticFieldLeak")
	private static ChatAdapter chatAdapter;
	/**
	 * Each listener has a single slot; registering again replaces a listener that has not fired
	 * yet.
	 */
	private static Interfaces.OnActivityEvent onNewActivityStarted;
	private static Interfaces.OnActivityEvent onActivityLayoutComplete;

	public MobileApp() {
	}

	public void onCreate() {
		super.onCreate();
		MobileApp.applicationContext = this.getApplicationContext();
		// Registering itself routes every activity's lifecycle events to the callback methods
		// below.
		this.registerActivityLifecycleCallbacks(this);
		this.startFacebook();
	}

	private void startFacebook() {
		// The SDK is started only when this build's whitelabel id matches one particular operator.
		if (Whitelabel.getId() == Whitelabel.ParkMontreal.getId()) {
			FacebookSdk.sdkInitialize(MobileApp.getCustomAppContext());
			AppEventsLogger.activateApp(this);
		}

	}

	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed in attachBaseContext so the extra dex files load before onCreate runs.
		MultiDex.install(this);
	}

	public static Context getCustomAppContext() {
		return MobileApp.applicationContext;
	}

	public static void setCustomAppContext(Context context) {
		MobileApp.applicationContext = context;
	}

	/**
	 * Also true briefly when switching activities, because the old activity pauses before the new
	 * one resumes.
	 */
	public static boolean isApplicationPaused() {
		return MobileApp.activeActivity == null;
	}

	public static Activity getActivityContext() {
		return MobileApp.currentActivity;
	}

	public static boolean isConnectedToNetwork() {
		ConnectivityManager cm = (ConnectivityManager) MobileApp.getCustomAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	public static void loadOperatorSettings(JSONObject rawOperatorSettings) {
		// A parse failure falls back to default settings instead of keeping the previous ones.
		try {
			operatorSettings = new POperatorSettings(rawOperatorSettings);
		} catch (JSONException e) {
			e.printStackTrace();
			operatorSettings = new POperatorSettings();
		}

	}

	public static POperatorSettings getOperatorSettings() {
		return operatorSettings;
	}

	public static PubNubClient getPubNubClient() {
		// Built on first use, after the operator settings holding its keys have loaded.
		if (pubNubClient == null) {
			pubNubClient = PubNubClient.getShared();
		}
		return pubNubClient;
	}

	public static Intent getLauncherIntent() {
		return MobileApp.getCustomAppContext().getPackageManager().getLaunchIntentForPackage(MobileApp.getCustomAppContext().getPackageName());
	}

	public static void setChatActivityAdapter(ChatAdapter adapter) {
		chatAdapter = adapter;
	}

	public static ChatAdapter getChatActivityAdapter() {
		return chatAdapter;
	}

	/**
	 * Returns the tracker set through Whitelabel, which can be empty.
	 */
	synchronized public Optional<Tracker> getDefaultTracker() {
		return Whitelabel.getAnalyticsTracker();
	}

	public static void notifyNewActivityStarted(Interfaces.OnActivityEvent callback) {
		onNewActivityStarted = callback;
	}

	public static void notifyActivityLayoutComplete(Interfaces.OnActivityEvent callback) {
		onActivityLayoutComplete = callback;
	}

	public static boolean isInstanceValid() {
		// An empty API base URL counts as invalid, and onActivityResumed then restarts the app.
		return !"".equals(PRestService.getApiBaseUrl());
	}

	public static void restart() {
		Router.goFromRoot(MobileApp.getLauncherIntent());
	}

	public static void refreshSideMenu() {
		// When there is no current activity or it is of another type, nothing is refreshed.
		if (MobileApp.getActivityContext() instanceof PActivity) {
			((PActivity) MobileApp.getActivityContext()).refreshSideMenu();
		} else if (MobileApp.getActivityContext() instanceof PFragmentActivity) {
			((PFragmentActivity) MobileApp.getActivityContext()).refreshSideMenu();
		}

	}

	public static boolean hasCameraFlash() {
		// Requires a current activity; it is null before any activity is created and after the
		// current one is destroyed.
		return MobileApp.getActivityContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		MobileApp.currentActivity = activity;
	}

	public void onActivityStarted(Activity activity) {
		MobileApp.currentActivity = activity;
	}

	public void onActivityResumed(Activity activity) {
		MobileApp.currentActivity = activity;
		MobileApp.activeActivity = activity;
		// Cleared after it runs, so it fires only for the next resume.
		if (onNewActivityStarted != null) {
			onNewActivityStarted.onEvent(MobileApp.currentActivity);
			onNewActivityStarted = null;
		}

		// Checked on every resume; restart sends the user back to the launcher intent through
		// Router.
		if (!isInstanceValid()) {
			restart();
		}

	}

	public void onActivityPaused(Activity activity) {
		// Cleared on any activity's pause, whichever activity was active.
		MobileApp.activeActivity = null;
	}

	public void onActivityStopped(Activity activity) {
	}

	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		if (onActivityLayoutComplete != null) {
			// Receives currentActivity, not the activity whose state is being saved.
			onActivityLayoutComplete.onEvent(MobileApp.currentActivity);
			onActivityLayoutComplete = null;
		}

	}

	public void onActivityDestroyed(Activity activity) {
		// The check keeps a newer activity's reference: when A opens B, B becomes current, and A's
		// later destroy leaves it unchanged.
		if (MobileApp.currentActivity == activity) {
			MobileApp.currentActivity = null;
		}

	}
}
