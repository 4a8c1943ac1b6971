/*
 * Application object holding process-wide state that screens read and write: feature flags from
 * resources, login and download state, the current publish and activity, theme and billing. On
 * start it opens the repository, restores login from the saved LOGIN_USER config, starts a
 * background catalogue refresh and binds the in-app billing service, whose connection then loads
 * subscription details. A single-thread executor runs catalogue loads and push registration one
 * after another. A local ACTION_FINISH_PUBLISH broadcast tells screens when a load has ended, and
 * onResume queues auto-download issues the reader may open.
 */
package com.maven.mavenflip;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.downloader.DownloaderController;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.LoginUser;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.DeviceUtil;
import com.maven.mavenflip.util.auth.AuthenticationFlip;
import com.maven.mavenflip.util.util_iab.SkuDetails;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MavenFlipApp extends Application {

    /**
     * Keys of the getTracker cache; each name maps to one Tracker built on first request.
     */
    public enum TrackerName {
        CLIENT_TRACKER
    }

    /** Settings of the app the user can change, kept in the config table. */
    public class Config {
        public boolean isOnlyWifi() {
            // Each getter reads the repository afresh. Only the exact value 1 turns Wi-Fi-only on,
            // so a missing or other value leaves it off.
            return "1".equals(datasource.getConfig("ONLY_WIFI"));
        }

        public boolean isReceiveNotifications() {
            // Notifications default to on: only an explicit 0 turns them off, so a missing key
            // counts as yes.
            return !"0".equals(datasource.getConfig("RECEIVE_NOTIFICATIONS"));
        }
    }

    public static class MavenTheme {
        private Integer colorLineColor;
        private boolean systemBarWhite;

        public MavenTheme(Integer colorLineColor, boolean systemBarWhite) {
            this.colorLineColor = colorLineColor;
            this.systemBarWhite = systemBarWhite;
        }

        public boolean hasColorLineColor() {
            return colorLineColor != null;
        }

        /**
         * Unboxes the stored Integer, so callers need hasColorLineColor to be true first.
         */
        public int getColorLineColor() {
            return colorLineColor;
        }

        public boolean getSystemBarWhite() {
            return systemBarWhite;
        }
    }

    /** The category chosen in the navigation drawer, if the app has one. */
    public static class CategoryEvent {
        public int visibility;
        public CategoryMenuItem menuItem;
    }

    public static class CategoryMenuItem {
        public String nome;
        public String bgcolor;
        public String color;
    }

    /**
     * Sent when a catalogue refresh ends, whether it succeeded or failed.
     */
    public static final String ACTION_FINISH_PUBLISH = "com.maven.mavenflip.FINISH_PUBLISH";
    private static final ArrayList<TextView> textViews = new ArrayList<>();

    private Repository datasource;
    private DownloaderController downloaderController;
    private final HashMap<TrackerName, Tracker> trackers = new HashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Activity currentActivity;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private List<SkuDetails> subs = new ArrayList<>();

    public boolean loginOn;
    public boolean isLogin;
    public boolean isPermission;
    public boolean languageOn;
    public boolean newsOn;
    public boolean aboutOn;
    public boolean appRelatedOn;
    public String contactUrl;
    public String mavenID;
    public String lastcd = "";
    /**
     * Written on the executor thread and read on others, hence volatile. It stops refreshIssues
     * from starting a second load and downloadAutoIssues from reading a half-loaded catalogue.
     */
    public volatile boolean loadingPublishs;
    /**
     * Set once any auto issue is queued; onResume then restarts the downloader's periodic
     * auto-download check.
     */
    public boolean isAlwaysOnine;
    public String openUrlFromPush;
    public Publish actualPublish;
    public ArrayList<Page> pages;
    public Drawable background;
    public Drawable backgroundLand;
    public MavenTheme mavenTheme;
    public CategoryEvent currentCategoryEvent;

    @Override
    public void onCreate() {
        super.onCreate();
        // The repository must exist before the config reads below and before refreshIssues uses
        // it.
        datasource = new Repository(this);
        loginOn = getResources().getBoolean(R.bool.loginOn);
        languageOn = getResources().getBoolean(R.bool.languageOn);
        newsOn = getResources().getBoolean(R.bool.newsOn);
        aboutOn = getResources().getBoolean(R.bool.aboutOn);
        appRelatedOn = getResources().getBoolean(R.bool.appRelatedOn);
        contactUrl = getString(R.string.contactUrl);
        // Holds the id an earlier registration reply saved, through sendRegistrationIdToBackend.
        mavenID = datasource.getConfig("DEVICE_ID");
        LoginUser user = LoginUser.getFromJson(datasource.getConfig("LOGIN_USER"));
        // Logged in only when the saved user exists and its flag is Boolean true; a null flag
        // counts as logged out.
        isLogin = user != null && user.getLogged() != null && user.getLogged();

        refreshIssues();
        AuthenticationFlip.onCreate(this);
        downloaderController = new DownloaderController(this);
        bindBilling();
    }

    /** Reloads publishes, categories and issues from the content server into the database. */
    public void refreshIssues() {
        if (loadingPublishs) {
            // A call during a running load is dropped rather than queued, and the running load's
            // broadcast covers it.
            return;
        }
        loadingPublishs = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Any network or JSON failure is logged and ends the load. Rows saved before the
                // failure stay in the database.
                try {
                    loadCatalogue();
                } catch (Exception e) {
                    Log.e("maven", "catalogue load failed", e);
                } finally {
                    // Cleared before the broadcast, so a receiver that calls refreshIssues again
                    // is not turned away.
                    loadingPublishs = false;
                }
                LocalBroadcastManager.getInstance(MavenFlipApp.this).sendBroadcast(new Intent(ACTION_FINISH_PUBLISH));
            }
        });
    }

    /**
     * Fetches config, categories, publishes and issues in that order. Issues come last because
     * each is linked to its publish by looking up its cd among the rows just saved.
     */
    private void loadCatalogue() throws Exception {
        String base = getString(R.string.urlContent);
        JSONObject config = new JSONObject(get(base + "config"));
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every key of the config object is stored as a string setting, including keys that
            // Config and onCreate read.
            datasource.setConfig(key, config.getString(key));
        }
        JSONArray categories = new JSONArray(get(base + "categories"));
        for (int i = 0; i < categories.length(); i++) {
            JSONObject o = categories.getJSONObject(i);
            Category c = new Category();
            c.setCategoryId(o.getInt("id"));
            c.setTitle(o.getString("title"));
            // optString yields an empty string for a missing field, whereas getString would throw
            // and abort the load.
            c.setColor(o.optString("color"));
            datasource.saveCategory(c);
        }
        JSONArray publishes = new JSONArray(get(base + "publishes"));
        for (int i = 0; i < publishes.length(); i++) {
            JSONObject o = publishes.getJSONObject(i);
            Publish p = new Publish();
            p.setCd(o.getString("cd"));
            p.setTitulo(o.getString("titulo"));
            p.setCliente(o.optString("cliente"));
            p.setSobre(o.optString("sobre"));
            p.setCategoria(o.optInt("categoria"));
            p.setCapa(o.optString("capa"));
            p.setBackgroundportrait(o.optString("backgroundportrait"));
            p.setBackgroundlandscape(o.optString("backgroundlandscape"));
            p.setLojaProdutoUrl(o.optString("lojaProdutoUrl"));
            // The list position becomes the sort order, so the third publish gets ordem 2.
            p.setOrdem(i);
            datasource.savePublish(p);
        }
        JSONArray issues = new JSONArray(get(base + "issues"));
        for (int i = 0; i < issues.length(); i++) {
            JSONObject o = issues.getJSONObject(i);
            Publish p = datasource.getPublishByCd(o.getString("cd"));
            // An issue whose cd matches no saved publish is skipped.
            if (p == null) {
                continue;
            }
            Issue issue = new Issue();
            issue.setId(o.getString("id"));
            issue.setCd(o.getString("cd"));
            issue.setEd(o.getString("ed"));
            // The local publish id, not the cd, links the issue row to its publish.
            issue.setIdPublish(p.getId());
            issue.setTitulo(o.optString("titulo"));
            issue.setNumero(o.optString("numero"));
            issue.setDescription(o.optString("description"));
            issue.setCapaedicao(o.optString("capaedicao"));
            issue.setPreview(o.optString("preview"));
            issue.setAcesso(o.optString("acesso"));
            issue.setData(o.optLong("data"));
            issue.setDataText(o.optString("dataText"));
            issue.setPrice(o.optString("price"));
            issue.setSku(o.optString("sku"));
            issue.setBytes(o.optLong("bytes"));
            issue.setAuto(o.optInt("auto"));
            datasource.saveIssue(issue);
        }
    }

    /**
     * Reads the whole body as UTF-8, with 15-second connect and read timeouts. An error status
     * makes getInputStream throw, which ends the caller's load.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // The connection is released even when reading fails.
            conn.disconnect();
        }
    }

    /**
     * Shares the single-thread executor with the catalogue load, so it waits behind any load in
     * progress.
     */
    public void sendRegistrationIdToBackend(final String token) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(getString(R.string.urlPushRegister)).openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    // Each value is URL-encoded into a form body; for example, the token a+b is
                    // sent as token=a%2Bb.
                    String body = "token=" + URLEncoder.encode(token, "UTF-8")
                            + "&deviceId=" + URLEncoder.encode(DeviceUtil.getDeviceId(MavenFlipApp.this), "UTF-8")
                            + "&app=" + URLEncoder.encode(getPackageName(), "UTF-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.getBytes("UTF-8"));
                    }
                    try (InputStream in = conn.getInputStream()) {
                        String deviceId = new JSONObject(new String(in.readAllBytes(), "UTF-8")).optString("deviceId");
                        // An empty or missing deviceId leaves the saved id and mavenID unchanged.
                        if (!deviceId.isEmpty()) {
                            datasource.setConfig("DEVICE_ID", deviceId);
                            mavenID = deviceId;
                        }
                    }
                } catch (Exception e) {
                    // Failures are only logged; the registration is not retried here.
                    Log.e("maven gcm", "registration not sent", e);
                }
            }
        });
    }

    /** Drops the downloaded files and pages of an issue, so it can be downloaded again. */
    public void deleteIssue(int id) {
        Issue issue = datasource.getIssue(id);
        if (issue == null) {
            return;
        }
        // Issue files live under files/cd/ed, the same root GalleryActivity reads galleries from.
        deleteFiles(new File(getFilesDir(), issue.getCd() + "/" + issue.getEd()));
        datasource.deletePages(id);
        // Status 0 makes the issue eligible again for downloadAutoIssues, which queues only
        // status-0 issues.
        issue.setDownloadStatus(0);
        issue.setDownloadActual(0);
        issue.setDownloadMax(0);
        issue.setDataDownload(0);
        datasource.updateIssueDownload(issue);
    }

    /**
     * Deletes depth-first, since File.delete removes a folder only when it is empty.
     */
    private static void deleteFiles(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteFiles(c);
            }
        }
        f.delete();
    }

    public void saveLoginUser(LoginUser user) {
        // Stored as JSON under LOGIN_USER, the key onCreate reads to restore isLogin.
        datasource.setConfig("LOGIN_USER", user == null ? null : user.toJson());
    }

    public void storeCookie(String token) {
        // Puts a token cookie for the server URL into the WebView cookie store, so pages loaded
        // from that server send it.
        CookieManager.getInstance().setCookie(getString(R.string.urlServer), "token=" + token);
    }

    public boolean isLogin() {
        return isLogin;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null and counts as offline, as does a network that exists but is
        // not connected.
        return info != null && info.isConnected();
    }

    public Repository getDatasourcereadonly() {
        return datasource;
    }

    /**
     * Returns the same Repository as the read-only getter, so reads and writes go through one
     * object.
     */
    public Repository getDatasourceWrite() {
        return datasource;
    }

    public DownloaderController getDownloaderController() {
        return downloaderController;
    }

    public Config getConfig() {
        // A new Config per call holds no state of its own and reads the database on every getter
        // call.
        return new Config();
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        // downloadAutoIssues does nothing until an activity is set here.
        currentActivity = activity;
    }

    /**
     * Synchronized so two threads asking for the same name cannot build two trackers; every name
     * uses the one tracking id.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId)));
        }
        return trackers.get(trackerId);
    }

    private void bindBilling() {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                loadSubs();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Implicit service intents are refused on newer Android, so the Play Store package is
        // named explicitly.
        serviceIntent.setPackage("com.android.vending");
        // Binding is asynchronous: mService stays null until onServiceConnected runs, so
        // getIabService can return null meanwhile.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    private void loadSubs() {
        try {
            Bundle query = new Bundle();
            ArrayList<String> skus = new ArrayList<>();
            // Splits the comma-separated resource and drops blanks, so "a, ,b" yields a and b.
            for (String sku : getString(R.string.subscriptionSkus).split(",")) {
                if (!sku.trim().isEmpty()) {
                    skus.add(sku.trim());
                }
            }
            query.putStringArrayList("ITEM_ID_LIST", skus);
            Bundle details = mService.getSkuDetails(3, getPackageName(), "subs", query);
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            List<SkuDetails> loaded = new ArrayList<>();
            // A non-zero RESPONSE_CODE or a missing list leaves the new list empty.
            if (details.getInt("RESPONSE_CODE") == 0 && list != null) {
                for (String json : list) {
                    loaded.add(new SkuDetails("subs", json));
                }
            }
            // The loaded list replaces the old one whole rather than being filled in place. On a
            // failure, subs keeps its previous value.
            subs = loaded;
        } catch (Exception e) {
            Log.e("maven billing", "subscriptions not loaded", e);
        }
    }

    public IInAppBillingService getIabService() {
        // Binds again only after onDestroy has cleared the connection, and the result may still be
        // null until that binding connects.
        if (mServiceConn == null) {
            bindBilling();
        }
        return mService;
    }

    public List<SkuDetails> getSubs() {
        return subs;
    }

    public boolean hasSubscriptions() {
        // True when the store described at least one configured subscription, whether or not the
        // user owns it.
        return subs != null && !subs.isEmpty();
    }

    /** True when the store reports a subscription bought by this account. */
    public boolean hasActiveSubscription() {
        if (mService == null) {
            return false;
        }
        try {
            // A null continuation token asks for the first page of owned subscriptions. Any entry
            // counts, whatever its sku.
            Bundle owned = mService.getPurchases(3, getPackageName(), "subs", null);
            ArrayList<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            return owned.getInt("RESPONSE_CODE") == 0 && items != null && !items.isEmpty();
        } catch (Exception e) {
            // Any remote failure counts as no subscription.
            return false;
        }
    }

    /** Resumes the periodic auto-download check while issues are downloaded unattended. */
    public void onResume() {
        downloadAutoIssues();
        // The periodic check starts only after an auto issue has been queued in this process.
        if (isAlwaysOnine && downloaderController != null) {
            downloaderController.createCheckAutoDownloadRunnable();
        }
    }

    /**
     * Once the catalogue is loaded and a screen is up (the refusals show over it), queues with no tap each issue
     * flagged auto that is not downloaded or queued and that the reader may open now; then downloads run unattended.
     */
    private void downloadAutoIssues() {
        if (loadingPublishs || currentActivity == null || downloaderController == null) {
            return;
        }
        // An empty cd lists issues of every publish.
        for (Issue issue : datasource.getAllIssue("")) {
            // Only status-0 issues are queued, so an issue already queued or downloaded is not
            // added again.
            if (issue.getAuto() == 1 && issue.getDownloadStatus() == 0 && mayOpen(issue)) {
                downloaderController.addIssueforDownload(issue.getDbId());
                isAlwaysOnine = true;
            }
        }
    }

    /** As the issue detail's download button decides: free, bought, or a subscribers' issue while logged in. */
    private boolean mayOpen(Issue issue) {
        // The access type is lowercased before it is compared with the resource strings.
        String access = issue.getAcesso().toLowerCase();
        if (access.equals(getString(R.string.type_access_free))
                || (access.equals(getString(R.string.type_access_buy)) && issue.getBuy() == 1)) {
            return true;
        }
        // A subscribers' issue also needs a login, plus any one of: validation turned off,
        // isPermission false, buy state 2 or an active store subscription.
        return access.equals(getString(R.string.type_access_assinante)) && isLogin
                && (getResources().getBoolean(R.bool.disable_permissions_validation) || !isPermission
                || issue.getBuy() == 2 || hasActiveSubscription());
    }

    /** Unbinds; the service in hand still answers the next screen while getIabService binds again. */
    public void onDestroy() {
        if (mServiceConn != null) {
            unbindService(mServiceConn);
            // Clearing the connection is what makes getIabService bind again.
            mServiceConn = null;
        }
    }

    public static void addTV(TextView textView) {
        // Adds from several threads are serialized on the list's own lock.
        synchronized (textViews) {
            textViews.add(textView);
        }
    }
}
