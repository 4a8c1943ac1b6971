/*
 * Relays push messages to GCMManager. onStartCommand hands the intent to handleIntent and then
 * stops the service for that start id.
 */
package co.mobiwise.fastgcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Receives each push message and hands it to the listener registered in GCMManager.
 */
public class GCMListenerService extends Service implements GCMListenerServices {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void handleIntent(Intent intent) {
        // A null intent, or one without extras, is dropped. Otherwise the "message" extra and the
        // full bundle go to onMessage.
        Bundle data = intent == null ? null : intent.getExtras();
        if (data != null) {
            GCMManager.getInstance(this).onMessage(data.getString("message"), data);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
