/*
 * Stand-in for the GCM client's GcmPubSub (com.google.android.gms:play-services-gcm, not served, and
 * GCM's servers are gone): topic subscribe/unsubscribe through the local stand-in server
 * (stubs/server/StubServer.java, POST push/topics/subscribe|unsubscribe); a refusal throws IOException.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.net.URLEncoder;

public class GcmPubSub {

    private final Context context;

    private GcmPubSub(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        InstanceID.post(context, "topics/subscribe", form(registrationToken, topic));
    }

    public void unsubscribe(String registrationToken, String topic) throws IOException {
        InstanceID.post(context, "topics/unsubscribe", form(registrationToken, topic));
    }

    private static String form(String token, String topic) throws IOException {
        return "token=" + URLEncoder.encode(token, "UTF-8") + "&topic=" + URLEncoder.encode(topic, "UTF-8");
    }
}
