package co.mobiwise.fastgcm;

import android.app.IntentService;
import android.content.Intent;

public class RegistrationService extends IntentService {

    private static final String tag = "RegistrationService.class.getSimpleName()";

    /**
     * IntentService needs a no-argument constructor; the name passed up labels its worker thread.
     */
    public RegistrationService() {
        super(tag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
