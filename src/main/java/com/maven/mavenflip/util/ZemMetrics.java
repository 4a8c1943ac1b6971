/*
 * Builds and sends one analytics event per record call. record picks the production or staging
 * tracking endpoint from a boolean resource and fills a string map with user, app and device
 * fields. It then adds optional issue, page, section, search and paywall fields before passing the
 * event name and map to the shared ZemMetricsAPI client for that endpoint. isZemMetrics reports a
 * separate boolean resource that turns tracking on or off.
 */
package com.maven.mavenflip.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.LoginUser;
import com.maven.mavenflip.util.auth.AuthenticationFlip;
import com.dallera.ZemMetricsAPI;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ZemMetrics {

    private final static String TRACK_HLG =
            "https://metrics-hlg.example/trk";
    private final static String TRACK_PROD = "https://metrics-prd.example/trk";
    /**
     * Weekday names starting on Sunday, indexed by Calendar.DAY_OF_WEEK minus one.
     */
    private static final String[] daysWeek = new String[]{"Domingo", "Segunda-feira", "Terça-feira", "Quarta-feira", "Quinta-feira", "Sexta-feira", "Sábado"};

    public static boolean isZemMetrics(Context context){
        return context.getResources().getBoolean(R.bool.zemMetrics);
    }

    public static void record(Activity activity, String event, Issue issue, ZemMetricsContent zemPage, String editoria, String searchTerm, boolean isPayWall) {
        MavenFlipApp mavenApp = (MavenFlipApp) activity.getApplication();
        String url = mavenApp.getResources().getBoolean(R.bool.zemMetricsProd) ? TRACK_PROD : TRACK_HLG;
        Map<String, String> metrics = new HashMap<>();
        String so = "Android " + android.os.Build.VERSION.RELEASE;
        String user = "";
        String typeLogin = "";
        // Defaults sent for users who are not logged in: an empty user id and login type, and this
        // plan label.
        String plano = "nao identificado";

        if (AuthenticationFlip.isUserLogged(mavenApp)) {
            LoginUser loginUser = AuthenticationFlip.getUser(activity);
            if (loginUser != null) {
                user = loginUser.getToken();
                typeLogin = loginUser.getMessage();
                // A null tipo gives "ASSINANTE" in upper case; any other value is lower-cased.
                plano = loginUser.getTipo() != null ? loginUser.getTipo().toLowerCase() : "ASSINANTE";
                // Both keys are written again below with the same values, so anonymous users still
                // get them as empty strings.
                metrics.put("userId", user);
                metrics.put("tipo login", typeLogin);
            }
        }

        String versionName;
        try {
            // If the package lookup fails, the version is reported as "N/A" and the event is still
            // sent.
            PackageInfo packageInfo = mavenApp.getPackageManager().getPackageInfo(mavenApp.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "N/A";
        }

        metrics.put("tipo usuario", plano);
        metrics.put("userId", user);
        metrics.put("dispositivo", "mobile");
        metrics.put("plataforma", "app");
        metrics.put("produto", "dailynews");
        metrics.put("tipo login", typeLogin);
        metrics.put("subproduto", "jornal digital - app");
        metrics.put("versao app", versionName);
        String hasPush = mavenApp.getConfig().isReceiveNotifications() ? "sim" : "nao";
        metrics.put("push jornal", hasPush);

        if (editoria != null && !editoria.isEmpty()) {
            metrics.put("editoria", editoria);
        }

        // Issue fields are added only when an issue is passed, and the weekday is derived from its
        // timestamp.
        if (issue != null) {
            metrics.put("nome edicao", issue.getTitulo());
            metrics.put("data edicao", issue.getDataFormatada());
            metrics.put("dia semana", dayWeek(issue.getData()));
            metrics.put("numero edicao", issue.getNumero());
        }

        // Page fields are added only for page-level events; orientation comes from the activity's
        // current configuration.
        if (zemPage != null) {
            metrics.put("tipo edicao", "DN");
            metrics.put("pagina", "" + zemPage.getPage());
            metrics.put("tipo leitura", "jornal");
            metrics.put("tela cheia", (zemPage.isFullScreen() ? "sim" : "nao"));
            metrics.put("orientacao", (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "paisagem" : "retrato"));
        }

        if (searchTerm != null && !searchTerm.isEmpty()) {
            metrics.put("termo buscado", searchTerm);
        }

        if (isPayWall) {
            metrics.put("modelo wall", "paywall");
        }

        metrics.put("so", so);
        metrics.put("aparelho", getDeviceName());

        // The client is requested for the chosen endpoint on every call, and the finished map is
        // handed to it with the event name.
        ZemMetricsAPI.Companion.sharedAPI(mavenApp, url).record(event, metrics);
    }

    /**
     * Calendar uses the device's default time zone; DAY_OF_WEEK is 1 for Sunday, which gives index
     * 0, "Domingo".
     */
    private static String dayWeek(long timestamp) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        return daysWeek[day - 1];
    }

    /**
     * Avoids repeating the manufacturer when the model already starts with it (case-sensitive):
     * "Acme" with "Acme X1" gives "ACME X1", and "Acme" with "X1" gives the same.
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model.toUpperCase();
        } else {
            return (manufacturer + " " + model).toUpperCase();
        }
    }
}
