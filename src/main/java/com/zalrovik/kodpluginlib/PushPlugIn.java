/*
 * Registers the device for Google Cloud Messaging push delivery and reports the registration ID to
 * a web server, keeping progress in private shared preferences. The constructor first checks Play
 * Services. If it is usable, the constructor reuses a cached ID or starts registerInBackground,
 * whose worker gets an ID, launches sendRegistrationIdToBackend and then stores the ID with the
 * app version code. The upload records its outcome in a reg_complete flag, so a later construction
 * with a cached ID resends only when that flag is false. onResume retries registration when Play
 * Services becomes usable after construction.
 */
package com.zalrovik.kodpluginlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PushPlugIn {
	private static final String TAG = "KOD";
	
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private final static String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	/**
	 * Holds whether the last upload got a non-empty server response; false or absent makes the
	 * constructor resend the cached ID.
	 */
	private final static String PROPERTY_REG_COMPLETE = "reg_complete";  
	
	/**
	 * Both fields are written on the registration worker thread; the upload thread reads regid
	 * after the worker assigns it.
	 */
	private GoogleCloudMessaging gcm;
	private String regid;

	private Activity mActivity;
	private Context mContext;
	
	
	public PushPlugIn(Activity activity)
	{
		mActivity = activity;
		mContext = mActivity.getApplicationContext();
		// When Play Services is unavailable, gcm and regid stay null until onResume finds it available.
		if( !checkPlayServices() ){
			return;
		}
		gcm = GoogleCloudMessaging.getInstance(mActivity);
		regid = getRegistrationId(mContext);

		// Empty means there is no cached ID, or the ID was saved under a different app version, so
		// a fresh registration is needed.
		if( regid.length() == 0 ){
			registerInBackground();
		}
		else{
			boolean regComplete = getGCMPreferences(mContext).getBoolean(PROPERTY_REG_COMPLETE, false);
			if( !regComplete ){
				sendRegistrationIdToBackend();
			}
		}
	}
	
	public void onResume (){
		// Play Services made available while the activity was away: register now.
		if( checkPlayServices() && gcm == null ){
			gcm = GoogleCloudMessaging.getInstance(mActivity);
			registerInBackground();
		}
	}

	// Maps a Play Services result code to the matching message string resource.
	private String getErrorMessage( int resultCode )
	{
		// Each string is looked up by name in the app's own package, so these resource names must
		// exist there for getString below to resolve them.
		int id = 0;
		switch (resultCode) {
		// Code 1 and any code without a case give an empty message.
		case 1:
			return "";
		case 2:
			id = mActivity.getResources().getIdentifier( "common_google_play_services_update_text", "string", mActivity.getPackageName());	
			break;
		case 3:
			id = mActivity.getResources().getIdentifier( "common_google_play_services_enable_text", "string", mActivity.getPackageName());	
			break;
		case 4:
			id = mActivity.getResources().getIdentifier( "common_google_play_services_unknown_issue", "string", mActivity.getPackageName());	
			break;
		case 5:
			id = mActivity.getResources().getIdentifier( "common_google_play_services_invalid_account_text", "string", mActivity.getPackageName());	
			break;
		case 6:
			id = mActivity.getResources().getIdentifier( "common_google_play_services_unknown_issue", "string", mActivity.getPackageName());	
			break;
		case 7:
			id = mActivity.getResources().getIdentifier( "common_google_play_services_network_error_text", "string", mActivity.getPackageName());	
			break;
		case 8:
			id = mActivity.getResources().getIdentifier( "common_google_play_services_unknown_issue", "string", mActivity.getPackageName());
			break;
		case 9:
			id = mActivity.getResources().getIdentifier( "common_google_play_services_unsupported_text", "string", mActivity.getPackageName());
			break;
		case 10:
		case 11:
			id = mActivity.getResources().getIdentifier( "common_google_play_services_unknown_issue", "string", mActivity.getPackageName());
			break;
		case 12:
			id = mActivity.getResources().getIdentifier( "common_google_play_services_unsupported_date_text", "string", mActivity.getPackageName());
			break;

		default:
			return "";
		}

		return mActivity.getResources().getString(id);
	}
	
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
		// Zero means Play Services is usable. Any other code blocks registration and returns
		// false, after either showing a dialog or closing the activity.
		if (resultCode != 0) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

				Log.i(TAG, "resultCode : " + resultCode );
				AlertDialog.Builder builder  = new AlertDialog.Builder(mActivity);
				String msg = getErrorMessage(resultCode);
				builder.setMessage(msg );
				builder.setCancelable( true );
				// Cancelling the dialog, including by a touch outside as enabled below, finishes
				// the activity.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
					@Override
					public void onCancel(DialogInterface dialog) {
						mActivity.finish();
					}
				});
				
				// The title is a resource ID chosen by the result code; codes without a case leave
				// the dialog without a title.
				switch (resultCode) {
				case 1:
					builder.setTitle(mActivity.getResources().getIdentifier( "common_google_play_services_install_title", "string", mActivity.getPackageName()));
					builder.create();
					break;
				case 2:
					builder.setTitle(mActivity.getResources().getIdentifier( "common_google_play_services_update_title", "string", mActivity.getPackageName()));
					break;
				case 3:
					builder.setTitle(mActivity.getResources().getIdentifier( "common_google_play_services_enable_title", "string", mActivity.getPackageName()));
					break;
				case 5:
					builder.setTitle(mActivity.getResources().getIdentifier( "common_google_play_services_invalid_account_title", "string", mActivity.getPackageName()));
					break;
				case 7:
					builder.setTitle(mActivity.getResources().getIdentifier( "common_google_play_services_network_error_title", "string", mActivity.getPackageName()));
					break;
				case 9:
					builder.setTitle(mActivity.getResources().getIdentifier( "common_google_play_services_unsupported_title", "string", mActivity.getPackageName()));
					break;
				case 12:
					builder.setTitle(mActivity.getResources().getIdentifier( "common_google_play_services_unsupported_title", "string", mActivity.getPackageName()));
					break;

				default:
					break;
				}

				AlertDialog alertDialog = builder.create();
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();

			} else {
				// A code that is not user-recoverable closes the activity without a dialog.
				mActivity.finish();
			}
			return false;
		}
		return true;
	}

	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(mContext);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0) {
			return "";
		}
		// Check if app was updated; if so, clear the registration ID.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(mContext);
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}
	
	private SharedPreferences getGCMPreferences(Context context) {
		// The file is named after the simple class name of the given context; every caller here
		// passes mContext, so all reads and writes share one file.
		return context.getSharedPreferences(context.getClass().getSimpleName(), Context.MODE_PRIVATE);
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A failed lookup of the app's own package becomes an unchecked exception.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	

	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					// register blocks on the network, which is why this runs inside an AsyncTask
					// rather than on the UI thread.
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(mContext);
					}
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;

					// The upload thread reads the regid field assigned just above, so the ID must
					// be assigned before the send starts.
					sendRegistrationIdToBackend();

					// Persist the regID.
					storeRegistrationId(mContext, regid);
				} catch (IOException ex) {
					// On IOException nothing is stored, so the next construction sees an empty ID
					// and registers again.
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			// The status message is discarded here.
			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
	}
	
	private void sendRegistrationIdToBackend() {
		
		new Thread(new Runnable() {
		    public void run() {
				List<NameValuePair>  valuePairs = new ArrayList<NameValuePair>();
				valuePairs.add( new NameValuePair("reg_id", regid));
				// The host comes from the kod.server system property or a built-in default, and
				// the POST body is built from the single reg_id pair.
				String result = Utils.sendHttp(	Utils.createBuff(valuePairs), "http://" + System.getProperty("kod.server", "203.0.113.10") + "/test/regist_id.php", "POST");
				// Any non-empty response counts as success; a null or empty one stores false, so
				// the constructor will resend later.
				boolean success = (result != null && result.length() != 0);
				
				SharedPreferences prefs = getGCMPreferences(mContext);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(PROPERTY_REG_COMPLETE, success);
				// commit writes synchronously, which is acceptable on this worker thread.
				editor.commit();
		    }
		}).start();
	}

	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
}
