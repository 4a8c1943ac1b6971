/*
 * Process-wide singleton that starts RegistrationService and relays its results to a single
 * listener. Each package-private callback posts to the main looper, so the listener runs on the
 * main thread whatever thread reported. The listener is checked only when the runnable runs, so
 * after unRegisterListener any results still queued are dropped.
 */
package co.mobiwise.fastgcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GCMManager {

    private static GCMManager instance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private GCMListener mListener;

    private GCMManager(Context context) {
        mContext = context;
    }

    public static synchronized GCMManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton holds no activity after it is
            // destroyed.
            instance = new GCMManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Registration runs in RegistrationService; the token, messages and errors reach the listener on the main thread.
     */
    public void registerListener(GCMListener listener) {
        // A new listener replaces the old one, so only the latest receives results.
        mListener = listener;
        mContext.startService(new Intent(mContext, RegistrationService.class));
    }

    public void unRegisterListener() {
        mListener = null;
    }

    void onDeviceRegisted(final String token) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onDeviceRegisted(token);
            }
        });
    }

    void onMessage(final String message, final Bundle bundle) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onMessage(message, bundle);
            }
        });
    }

    void onPlayServiceError() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onPlayServiceError();
            }
        });
    }
}
