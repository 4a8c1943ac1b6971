/*
 * Shared contract that lets both listener services process a started intent.
 */
package co.mobiwise.fastgcm;

import android.content.Intent;

interface GCMListenerServices {
    void handleIntent(Intent intent);
}
