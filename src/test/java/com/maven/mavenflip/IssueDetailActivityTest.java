/*
 * Drives IssueDetailActivity on the served catalogue. The tests cover the detail texts and
 * previews, download start, progress, cancel and refusal, the favourite toggle, and the text and
 * background of the main button. The static helpers (load, dbId, waitFor, network) are shared with
 * MavenFlipAppTest, SubscribeFragmentTest and DownloaderControllerTest. Downloads run off the main
 * thread, so waitFor polls the repository or the views while idling the main looper. The tests
 * check state in three ways: through the repository, through files under getFilesDir, and through
 * the resource id a drawable was created from.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.util.PhotosActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IssueDetailActivityTest {
    /**
     * Set fresh in setUp before each test, with the catalogue already loaded.
     */
    private MavenFlipApp app;

    @Before
    public void setUp() throws Exception {
        app = load();
    }

    /** The app with its catalogue, on a device with 2 GB free. */
    public static MavenFlipApp load() throws Exception {
        // Gives the data directory 500000 available blocks, which at Robolectric's 4096-byte block
        // size is about 2.05e9 bytes, enough for the free-space check to pass for normal issue
        // sizes.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        return Catalogue.load();
    }

    /** The database id of the catalogue's issue with this server id. */
    public static int dbId(MavenFlipApp app, String id) {
        // An empty publish code returns every issue, so any server id in the catalogue can be
        // matched.
        for (Issue issue : app.getDatasourcereadonly().getAllIssue("")) {
            if (issue.getId().equals(id)) return issue.getDbId();
        }
        // A server id that is not in the catalogue fails the test at once, with that id as the
        // message.
        throw new AssertionError(id);
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds. It idles the main looper each round so
     * that posted UI updates run. A last idle and assert make a timeout fail instead of letting
     * the test go on.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    public static void network(MavenFlipApp app, NetworkInfo info) {
        // Passing null leaves the device with no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private IssueDetailActivity open(int idIssue) {
        Intent intent = new Intent(app, IssueDetailActivity.class).putExtra("id_issue", idIssue);
        return Robolectric.buildActivity(IssueDetailActivity.class, intent).setup().get();
    }

    private static int background(View view) {
        // Compares backgrounds by the drawable resource id they were created from, since drawable
        // instances cannot be compared directly.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void freeIssueShowsItsDataDownloadsAndOpensTheReader() throws Exception {
        // Issue "101" is the free Pioneiro issue of 14/12.
        int id = dbId(app, "101");
        IssueDetailActivity activity = open(id);
        assertEquals("Pioneiro 14/12", ((TextView) activity.findViewById(R.id.detailIssueName)).getText().toString());
        assertEquals("Ed. 12034 | 14/12/2026", ((TextView) activity.findViewById(R.id.detailIssueText)).getText().toString());
        assertEquals("Grupo Pioneiro", ((TextView) activity.findViewById(R.id.detailClientName)).getText().toString());
        ViewGroup previews = activity.findViewById(R.id.gridView);
        // Tapping the second preview must open PhotosActivity on the full list of preview
        // pictures, at position 1.
        previews.getChildAt(1).performClick();
        Intent photos = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotosActivity.class.getName(), photos.getComponent().getClassName());
        assertTrue(photos.getStringArrayListExtra("pics").get(1).endsWith("_p2_thumb.png"));
        assertEquals(1, photos.getIntExtra("position", -1));
        assertEquals(activity.getString(R.string.priceFree), activity.bt.getText().toString());
        assertEquals(R.drawable.tag_free, background(activity.bt));

        // The tap queues the download; the button switches to "downloading" and the progress area
        // shows before any page arrives.
        activity.bt.performClick();
        assertEquals(activity.getString(R.string.downloading), activity.bt.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llDownload).getVisibility());
        // 30 is the status the issue reaches once the download has finished; the wait gives the
        // background download up to about 10 seconds.
        waitFor(() -> app.getDatasourcereadonly().getIssue(id).getDownloadStatus() == 30);
        assertEquals(3, app.getDatasourcereadonly().getIssue(id).getDownloadActual());
        // Pages are stored under the publish code and issue date in getFilesDir, one entry per
        // page number.
        assertTrue(new File(app.getFilesDir(), "pioneiro/20261214/pages/3").exists());
        // The gallery folder holds one subfolder, and that subfolder holds the issue's two gallery
        // files.
        assertEquals(2, new File(app.getFilesDir(), "pioneiro/20261214/gallery").listFiles()[0].list().length);
        // The button text changes only after the activity sees the finished status, so this wait
        // is separate from the database wait above.
        waitFor(() -> activity.bt.getText().toString().equals(activity.getString(R.string.view)));
        assertEquals(R.drawable.tag_ver, background(activity.bt));
        activity.bt.performClick();
        assertEquals(ViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void progressPastAThirdOpensTheReader() throws Exception {
        int id = dbId(app, "101");
        IssueDetailActivity activity = open(id);
        // With no network, the downloader cannot move the issue on by itself, so the progress
        // below is written straight into the table.
        network(app, null);
        activity.bt.performClick();
        String progress = "UPDATE issue SET download_status = 20, download_max = 4, download_actual = ? WHERE id = ?";
        // 1 of 4 pages is 25%, below a third: the button must show tag_baixando and the reader
        // must not open.
        app.getDatasourcereadonly().getWritableDatabase().execSQL(progress, new Object[]{1, id});
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        // The activity sees the table change only when it refreshes itself, so the test waits on
        // the progress bar and not on the database.
        waitFor(() -> bar.getProgress() == 1);
        assertEquals(R.drawable.tag_baixando, background(activity.bt));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // 2 of 4 pages is 50%, past a third: the button turns to tag_japode and the reader is
        // started without a tap.
        app.getDatasourcereadonly().getWritableDatabase().execSQL(progress, new Object[]{2, id});
        waitFor(() -> bar.getProgress() == 2);
        assertEquals(R.drawable.tag_japode, background(activity.bt));
        assertEquals(ViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelTakesTheIssueOutOfTheQueueAndResetsTheButton() {
        int id = dbId(app, "101");
        IssueDetailActivity activity = open(id);
        activity.bt.performClick();
        // Cancel must undo everything the earlier tap did: it clears the queue entry and the
        // stored status, resets the button, and hides the download area with INVISIBLE.
        activity.findViewById(R.id.btCancel).performClick();
        assertFalse(app.getDownloaderController().inDownloadIssue(app.getDatasourcereadonly().getIssue(id)));
        assertEquals(0, app.getDatasourcereadonly().getIssue(id).getDownloadStatus());
        assertEquals(R.drawable.tag_free, background(activity.bt));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.llDownload).getVisibility());
    }

    @Test
    public void wifiOnlyWithoutWifiAndTooLittleSpaceRefuse() {
        int id = dbId(app, "101");
        // With ONLY_WIFI set to "1" and a mobile connection, the tap must raise the Wi-Fi dialog
        // instead of queueing.
        app.getDatasourcereadonly().setConfig("ONLY_WIFI", "1");
        network(app, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        IssueDetailActivity activity = open(id);
        activity.bt.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Download apenas em rede WIFI", shadowOf(dialog).getTitle().toString());
        // Confirming the dialog still leaves the issue unqueued, with status 0 and a free button.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, app.getDatasourcereadonly().getIssue(id).getDownloadStatus());
        assertEquals(R.drawable.tag_free, background(activity.bt));
        // Wi-Fi-only is switched off again so that the second refusal can only come from the space
        // check.
        app.getDatasourcereadonly().setConfig("ONLY_WIFI", "0");

        // An issue size of Long.MAX_VALUE exceeds the roughly 2 GB registered in load, so the
        // storage dialog must appear.
        app.getDatasourcereadonly().getWritableDatabase().execSQL("UPDATE issue SET bytes = ? WHERE id = ?", new Object[]{Long.MAX_VALUE, id});
        activity.bt.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Espaço de armazenamento insuficiente", shadowOf(dialog).getTitle().toString());
        assertEquals(0, app.getDatasourcereadonly().getIssue(id).getDownloadStatus());
        assertEquals(R.drawable.tag_free, background(activity.bt));
    }

    @Test
    public void favouriteTogglesAndStaysAfterReopening() {
        int id = dbId(app, "101");
        ImageView fav = open(id).findViewById(R.id.fav);
        assertEquals(R.drawable.botaofavoritarrevistaapagado, shadowOf(fav.getDrawable()).getCreatedFromResId());
        fav.performClick();
        // A fresh activity reads the flag from the database again, so the filled icon proves the
        // toggle was stored and not only drawn.
        ImageView reopened = open(id).findViewById(R.id.fav);
        assertEquals(R.drawable.botaofavoritarrevista, shadowOf(reopened.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void buttonFollowsTheAccessRules() {
        // Each row runs through one open of the detail. For example, "102" with buy 0, logged out
        // and no permission shows the subscriber price on tag_assinante. The same issue with buy
        // "2" shows download on tag_comprada even with login and permission.
        String[][] cases = {
                // issue, buy, logged in, permission -> text, background
                {"102", "0", "false", "false", "priceAssinante", "tag_assinante"},
                {"102", "0", "true", "false", "download", "tag_comprada"},
                {"102", "0", "true", "true", "priceAssinante", "tag_paga"},
                {"102", "2", "true", "true", "download", "tag_comprada"},
                {"301", "0", "false", "false", "pricePago", "tag_paga"},
                {"301", "0", "true", "false", "download", "tag_comprada"},
                {"301", "1", "false", "false", "download", "tag_comprada"},
        };
        for (String[] c : cases) {
            int id = dbId(app, c[0]);
            // The buy column is set on each row, since earlier rows may have changed it for the
            // same issue.
            app.getDatasourcereadonly().getWritableDatabase().execSQL("UPDATE issue SET buy = ? WHERE id = ?", new Object[]{c[1], id});
            app.isLogin = Boolean.parseBoolean(c[2]);
            app.isPermission = Boolean.parseBoolean(c[3]);
            IssueDetailActivity activity = open(id);
            // The joined row is the assertion message, so a failure names the case that broke.
            String name = String.join(",", c);
            // Resource names from the table are resolved at run time in the app's resource
            // package, so each row can name its expected string and drawable.
            assertEquals(name, activity.getString(activity.getResources().getIdentifier(c[4], "string", "com.quamevan.pio")), activity.bt.getText().toString());
            assertEquals(name, activity.getResources().getIdentifier(c[5], "drawable", "com.quamevan.pio"), background(activity.bt));
        }
    }
}
