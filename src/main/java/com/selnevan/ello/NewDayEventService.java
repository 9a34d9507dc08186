/*
 * Handles each start request in order on one background HandlerThread. onStartCommand packs the
 * intent and startId into a Message. EventHandler runs the new-day analytics hook when the action
 * matches and then passes the startId to GlobalBroadcastReceiver.finishNewDayEventService.
 * onCreate builds the thread and handler, onDestroy quits the looper, and binding is refused.
 */
package com.selnevan.ello;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.analytics.AnalyticsUtil;

public class NewDayEventService extends Service {
    
    private EventHandler handler;
    private Looper looper;
    
    private final class EventHandler extends Handler {
        public EventHandler(final Looper paramLooper) {
            super(paramLooper);
        }
        
        /**
         *
         *  include analytics connect report if necessary.
         */
        @Override
        public final void handleMessage(final Message paramMessage) {
            // arg1 carries the startId and obj the intent, as packed by onStartCommand.
            final int startId = paramMessage.arg1;
            final Intent newdayEventAlarmIntent = (Intent) paramMessage.obj;
            
            // A null intent skips both the analytics call and finishNewDayEventService for that
            // startId.
            if(newdayEventAlarmIntent != null)
            {           
            	DebugLog.logInfo("SmartChat:NewDayEventService", "intent != null ACTION: " + newdayEventAlarmIntent.getAction());
            	// Any other action does nothing here but is still finished below.
            	if (newdayEventAlarmIntent.getAction()
	                    .equals("com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS")) {
            		DebugLog.logInfo("SmartChat:NewDayEventService", "intent action = INTENT_ACTION_NEWDAY_EVENT_ANALYTICS");
                    AnalyticsUtil.onNewDay();
	            }
            	
            	// Runs for every non-null intent, so the startId is reported back whatever the
            	// action was.
            	GlobalBroadcastReceiver.finishNewDayEventService(NewDayEventService.this, startId);
            }
        }
    }

    @Override
    public void onCreate() {
        DebugLog.logInfo("SmartChat:NewDayEventService", "Enter onCreate");
        
        // Start up the thread running the service.  Note that we create a separate thread because the service normally runs in the process's main thread,
        // which we don't want to block.  We also make it background priority so CPU-intensive work will not disrupt we app's UI.
        final HandlerThread thread = new HandlerThread("SmartChat:NewDayEventService", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be running before getLooper, which waits until the looper is ready.
        thread.start();
            
        this.looper = thread.getLooper();
        this.handler = new EventHandler(looper);
    }
    
    @Override
    public void onDestroy() {
        DebugLog.logInfo("SmartChat:NewDayEventService", "Enter onDestroy");
        // Quitting ends the HandlerThread; messages still queued are dropped unhandled.
        looper.quit();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        DebugLog.logInfo("SmartChat:NewDayEventService", "Enter onStartCommand");

        // The message is bound to this handler, so it is delivered on the background thread.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = startIntent;
        handler.sendMessage(msg);  
        // If the process is killed, the service is not recreated until a new intent arrives.
        return START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Null because this service is only started, never bound.
        return null;
    }
}
