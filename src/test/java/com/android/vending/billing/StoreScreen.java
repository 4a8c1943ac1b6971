package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

/** Test helper: sets the billing stand-in paid (or back to unpaid) and plays its store screen. */
public class StoreScreen {

    public static void paid(boolean paid) {
        IInAppBillingService.Stub.paid = paid;
        synchronized (IInAppBillingService.Stub.PURCHASES) {
            IInAppBillingService.Stub.PURCHASES.clear();
        }
    }

    /** The store screen the activity's last buy intent opens. */
    public static Intent request(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        return request == null ? null : shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent()
                .putExtra("requestCode", request.requestCode);
    }

    /** Runs that store screen and hands its answer to the activity's onActivityResult. */
    public static void answer(Activity activity) {
        Intent store = request(activity);
        Activity screen = Robolectric.buildActivity(IInAppBillingService.StoreActivity.class, store).create().get();
        shadowOf(activity).callOnActivityResult(store.getIntExtra("requestCode", 0), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
