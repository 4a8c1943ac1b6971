/*
 * Stand-in for the Google Play in-app billing service interface (com.android.vending.billing, an
 * AIDL interface that is not served) and for the store screen its buy intent opens. Stub.asInterface
 * gives the local stand-in store: it knows the products below and answers unpaid, so its store
 * screen comes back cancelled and nothing is owned. Only a test may set it paid (the package-private
 * Stub.paid): then the store screen charges, answers the purchase data and records the purchase.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService {

    int BILLING_RESPONSE_RESULT_OK = 0;
    int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub implements IInAppBillingService {

        /** The store's products: sku -> type, title, price (BRL), subscription period. */
        static final Map<String, String[]> PRODUCTS = new LinkedHashMap<>();
        /** Purchases made in the store: sku -> purchase data. */
        static final Map<String, String> PURCHASES = new LinkedHashMap<>();
        /** False: the store screen comes back unpaid. Set only by tests. */
        static boolean paid;

        static {
            PRODUCTS.put("pio.assinatura.mensal", new String[]{"subs", "Assinatura mensal", "19.90", "1 mês"});
            PRODUCTS.put("pio.assinatura.anual", new String[]{"subs", "Assinatura anual", "199.00", "12 meses"});
            PRODUCTS.put("pio.revista.202611", new String[]{"inapp", "Revista Serra Novembro", "9.90", ""});
            PRODUCTS.put("pio.revista.202612", new String[]{"inapp", "Revista Serra Dezembro", "9.90", ""});
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            return new Stub() {
                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                    ArrayList<String> details = new ArrayList<>();
                    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                        String[] p = PRODUCTS.get(sku);
                        if (p == null || !p[0].equals(type)) continue;
                        try {
                            details.add(new JSONObject().put("productId", sku).put("type", type).put("title", p[1])
                                    .put("description", p[1]).put("currency", "R$").put("priceValue", Double.valueOf(p[2]))
                                    .put("subscriptionPeriod", p[3]).toString());
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                    Bundle b = new Bundle();
                    b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                    b.putStringArrayList("DETAILS_LIST", details);
                    return b;
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                    Bundle b = new Bundle();
                    String[] p = PRODUCTS.get(sku);
                    if (p == null || !p[0].equals(type)) {
                        b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
                        return b;
                    }
                    Context app = application();
                    Intent store = new Intent(app, StoreActivity.class).putExtra("sku", sku).putExtra("type", type);
                    b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                    b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, sku.hashCode(), store,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                    return b;
                }

                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                    ArrayList<String> items = new ArrayList<>();
                    ArrayList<String> data = new ArrayList<>();
                    synchronized (PURCHASES) {
                        for (Map.Entry<String, String> e : PURCHASES.entrySet()) {
                            if (PRODUCTS.get(e.getKey())[0].equals(type)) {
                                items.add(e.getKey());
                                data.add(e.getValue());
                            }
                        }
                    }
                    Bundle b = new Bundle();
                    b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                    b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                    b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                    return b;
                }
            };
        }

        /** The running app (the stand-in has no binder to the store app to take it from). */
        static Context application() {
            try {
                return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The store's buy screen: charges when paid, and answers the purchase data or a cancel. */
    class StoreActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String sku = getIntent().getStringExtra("sku");
            Intent answer = new Intent();
            if (Stub.paid) {
                String purchase;
                try {
                    purchase = new JSONObject().put("packageName", getPackageName()).put("productId", sku)
                            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                            .put("purchaseToken", "token-" + sku + "-" + System.nanoTime()).toString();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                synchronized (Stub.PURCHASES) {
                    Stub.PURCHASES.put(sku, purchase);
                }
                answer.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                answer.putExtra("INAPP_PURCHASE_DATA", purchase);
                answer.putExtra("INAPP_DATA_SIGNATURE", "");
                setResult(RESULT_OK, answer);
            } else {
                answer.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
                setResult(RESULT_CANCELED, answer);
            }
            finish();
        }
    }
}
