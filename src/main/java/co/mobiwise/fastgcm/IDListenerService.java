package co.mobiwise.fastgcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started when the push token is refreshed: registers again, so the listener gets the new token.
 */
public class IDListenerService extends Service implements GCMListenerServices {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void handleIntent(Intent intent) {
        startService(new Intent(this, RegistrationService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
