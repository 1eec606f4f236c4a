// Stand-in for the keepalive library's NotifyResidentService (not served here): a resident
// Service that calls doStart when created and doStartCommand for each start, and asks to be
// restarted if killed.
package com.keepalive.daemon.core.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NotifyResidentService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        doStart();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        doStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void doStart() {
    }

    public void doStartCommand(Intent intent, int flags, int startId) {
    }
}
