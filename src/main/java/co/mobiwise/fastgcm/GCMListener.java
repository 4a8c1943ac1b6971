/*
 * Callbacks GCMManager uses to deliver a token, messages and a Play services error.
 */
package co.mobiwise.fastgcm;

import android.os.Bundle;

public interface GCMListener {

    void onDeviceRegisted(String token);

    void onMessage(String message, Bundle bundle);

    void onPlayServiceError();
}
