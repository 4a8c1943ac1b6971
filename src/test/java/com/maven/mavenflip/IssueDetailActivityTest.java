package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.NetworkUtil;
import com.maven.mavenflip.util.PhotosActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IssueDetailActivityTest {
    private MavenFlipApp app;

    @Before
    public void setUp() throws Exception {
        try {
            stubserver.StubServer.start(8089);
        } catch (java.net.BindException alreadyRunning) {
        }
        org.robolectric.shadows.ShadowLog.stream = System.out;
        app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        Publish publish = new Publish();
        publish.titulo = "Pioneiro";
        publish.cliente = "Grupo";
        Repository.publishes.put(1, publish);
        Repository.issues.clear();
        issue(1, "gratis", 0);
    }

    public static void issue(int dbId, String access, int buy) {
        Issue issue = new Issue();
        issue.setDbId(dbId);
        issue.setCd("pio");
        issue.setEd("1");
        issue.setTitulo("Edição " + dbId);
        issue.setNumero("" + dbId);
        issue.setDataText("17/12/2026");
        issue.setAcesso(access);
        issue.setBuy(buy);
        issue.setPreview("http://127.0.0.1:8089/pages/pio/1/1.png, http://127.0.0.1:8089/pages/pio/1/2.png");
        issue.setCapaedicao("http://127.0.0.1:8089/pages/pio/1/1.png");
        issue.setIdPublish(1);
        Repository.issues.put(dbId, issue);
    }

    private ActivityController<IssueDetailActivity> open(int idIssue) {
        Intent intent = new Intent(app, IssueDetailActivity.class).putExtra("id_issue", idIssue);
        return Robolectric.buildActivity(IssueDetailActivity.class, intent).setup();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void freeIssueShowsItsDataDownloadsAndOpensTheReader() throws Exception {
        IssueDetailActivity activity = open(1).get();
        assertEquals("Edição 1", ((TextView) activity.findViewById(R.id.detailIssueName)).getText().toString());
        assertEquals("Ed. 1 | 17/12/2026", ((TextView) activity.findViewById(R.id.detailIssueText)).getText().toString());
        assertEquals("Pioneiro", ((TextView) activity.findViewById(R.id.detailPublishName)).getText().toString());
        android.view.ViewGroup previews = activity.findViewById(R.id.gridView);
        previews.getChildAt(1).performClick();
        Intent photos = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotosActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8089/pages/pio/1/2.png", photos.getStringArrayListExtra("pics").get(1));
        assertEquals(1, photos.getIntExtra("position", -1));
        assertEquals(activity.getString(R.string.priceFree), activity.bt.getText().toString());
        assertEquals(R.drawable.tag_free, background(activity.bt));

        activity.bt.performClick();
        assertEquals(activity.getString(R.string.downloading), activity.bt.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llDownload).getVisibility());
        waitFor(() -> app.getDatasourcereadonly().getIssue(1).getDownloadStatus() == 30);
        assertTrue(new File(app.getFilesDir(), "pio/1/pages/3").exists());
        assertTrue(new File(app.getFilesDir(), "pio/1/gallery/4/2").exists());
        assertEquals(3, app.getDatasourcereadonly().getIssue(1).getDownloadActual());
        waitFor(() -> activity.bt.getText().toString().equals(activity.getString(R.string.view)));
        assertEquals(R.drawable.tag_ver, background(activity.bt));
        activity.bt.performClick();
        assertEquals(ViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelTakesTheIssueOutOfTheQueueAndResetsTheButton() {
        IssueDetailActivity activity = open(1).get();
        activity.bt.performClick();
        activity.findViewById(R.id.btCancel).performClick();
        assertFalse(app.getDownloaderController().inDownloadIssue(app.getDatasourcereadonly().getIssue(1)));
        assertEquals(0, app.getDatasourcereadonly().getIssue(1).getDownloadStatus());
        assertEquals(R.drawable.tag_free, background(activity.bt));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.llDownload).getVisibility());
    }

    @Test
    public void wifiOnlyWithoutWifiAndTooLittleSpaceRefuse() {
        MavenFlipApp.config.onlyWifi = true;
        NetworkUtil.status = 2;
        IssueDetailActivity activity = open(1).get();
        activity.bt.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Download apenas em rede WIFI", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, app.getDatasourcereadonly().getIssue(1).getDownloadStatus());
        assertEquals(R.drawable.tag_free, background(activity.bt));
        MavenFlipApp.config.onlyWifi = false;

        Repository.issues.get(1).setBytes(Long.MAX_VALUE);
        activity.bt.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Espaço de armazenamento insuficiente", shadowOf(dialog).getTitle().toString());
        assertEquals(0, app.getDatasourcereadonly().getIssue(1).getDownloadStatus());
        assertEquals(R.drawable.tag_free, background(activity.bt));
    }

    @Test
    public void favouriteTogglesAndStaysAfterReopening() {
        IssueDetailActivity activity = open(1).get();
        ImageView fav = activity.findViewById(R.id.fav);
        assertEquals(R.drawable.botaofavoritarrevistaapagado, shadowOf(fav.getDrawable()).getCreatedFromResId());
        fav.performClick();
        ImageView reopened = open(1).get().findViewById(R.id.fav);
        assertEquals(R.drawable.botaofavoritarrevista, shadowOf(reopened.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void buttonFollowsTheAccessRules() {
        String[][] cases = {
                // access, buy, logged in, permission -> text, background
                {"assinante", "0", "false", "false", "priceAssinante", "tag_assinante"},
                {"assinante", "0", "true", "false", "download", "tag_comprada"},
                {"assinante", "0", "true", "true", "priceAssinante", "tag_paga"},
                {"assinante", "2", "true", "true", "download", "tag_comprada"},
                {"pago", "0", "false", "false", "pricePago", "tag_paga"},
                {"pago", "0", "true", "false", "download", "tag_comprada"},
                {"pago", "1", "false", "false", "download", "tag_comprada"},
        };
        for (String[] c : cases) {
            issue(2, c[0], Integer.parseInt(c[1]));
            MavenFlipApp.isLogin = Boolean.parseBoolean(c[2]);
            MavenFlipApp.isPermission = Boolean.parseBoolean(c[3]);
            IssueDetailActivity activity = open(2).get();
            String name = String.join(",", c);
            assertEquals(name, activity.getString(activity.getResources().getIdentifier(c[4], "string", "com.quamevan.pio")), activity.bt.getText().toString());
            assertEquals(name, activity.getResources().getIdentifier(c[5], "drawable", "com.quamevan.pio"), background(activity.bt));
        }
    }
}
