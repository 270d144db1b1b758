/*
 * Handles incoming cloud messages on a worker thread and turns regular messages that carry a
 * msgType extra into a system notification. Messages arrive through a wakeful broadcast receiver,
 * so the wake lock it holds is released at the end of each handled intent, whichever branch runs.
 * The notification text comes from the msg extra, and its title depends on the message type.
 */
package com.zalrovik.kodpluginlib;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

    private static final String TAG = "KOD";
    
    public GcmIntentService() {
        // Names the worker thread of the intent service.
        super(PlugInHelper.TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            // Only regular GCM messages are handled; send errors and deleted messages are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	String msgType = extras.getString("msgType");
            	String msg = extras.getString("msg");
            	            	
            	// Messages without msgType are dropped and produce no notification.
            	if( msgType != null ) {
            		sendNotification(msgType,msg);
            	}
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private NotificationManager mNotificationManager;

    /**
     * The small icon is looked up by resource name at run time. Only the types FromD and Notice
     * get a title; any other type shows the text alone.
     */
    private void sendNotification(String type, String msg) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        
        int iconID = getResources().getIdentifier("icon_d", "drawable", getPackageName());
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(iconID)
        		.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
            .setContentText(msg);
        
        if (type.equals("FromD")) {
            mBuilder.setContentTitle("D의 도전장");  
        } else if (type.equals("Notice")) {
            mBuilder.setContentTitle("공지사항");              	
        }

        Notification note = mBuilder.build();
        // Adds the system default vibration and sound to the built notification.
        note.defaults |= Notification.DEFAULT_VIBRATE;
        note.defaults |= Notification.DEFAULT_SOUND;
                	
        // The same fixed id is used every time, so each new notification replaces the earlier one
        // from this service instead of stacking.
        mNotificationManager.notify(NOTIFICATION_ID, note);
    }
}
