/*
 * Fetches a push token on the IntentService worker thread and reports it to GCMManager, or reports
 * a Play Services error on any failure.
 */
package co.mobiwise.fastgcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

public class RegistrationService extends IntentService {

    private static final String tag = RegistrationService.class.getSimpleName();

    public RegistrationService() {
        super(tag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GCMManager manager = GCMManager.getInstance(this);
        try {
            // The sender id is looked up by resource name at runtime, so a missing resource throws
            // and lands in the catch.
            String senderId = getString(getResources().getIdentifier("gcm_defaultSenderId", "string", getPackageName()));
            manager.onDeviceRegisted(InstanceID.getInstance(this).getToken(senderId, "GCM"));
        } catch (Exception e) {
            Log.e(tag, "registration failed", e);
            manager.onPlayServiceError();
        }
    }
}
