package com.lantevo.datemypics;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles GCM intents passed on by GcmBroadcastReceiver and turns each one into a notification.
 */
public class GcmIntentService extends IntentService {
    /**
     * Every notification uses this id, so a new message replaces the previous one instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

    public static final String TAG = "Date GCM";

    public GcmIntentService() {
        super("GcmIntentService");
        
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any other message
             * types are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " +
                        extras.toString());
            // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                // Post notification of received message.
                sendNotification("Received: " + extras.getString("message").toString());
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg) {
    	
    	Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    	
    	// Auto-cancel removes the notification once tapped. The default notification sound plays
    	// when it is posted.
    	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
    	        .setSmallIcon(R.drawable.icon)
    	        .setContentTitle("DateMyPics")
    	        .setContentText(msg)
    	        .setSound(alarmSound)
    	        .setAutoCancel(true);

    	NotificationManager nm = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	// Creates an Intent for the Activity
    	Intent notifyIntent = new Intent(this,LoginActivity.class);
    	
    	// Request code 0 and flags 0 give the same PendingIntent for every notification. Tapping
    	// it opens the login screen.
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0,notifyIntent, 0);
    	
    	mBuilder.setContentIntent(contentIntent);
    	
    	nm.notify(NOTIFICATION_ID, mBuilder.build());    	
    }
}
