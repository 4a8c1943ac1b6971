/*
 * Checks the DownloaderController queue. It keeps one entry per issue, cancel leaves the issue's
 * stored status alone, restartDownload runs the queued issue, and a new controller picks up issues
 * still stored as queued. The queue and the issue's download status in the Repository are read
 * together. The network helper turns downloading off and on, and waitFor polls the repository
 * until each download ends.
 */
package com.maven.mavenflip.downloader;

import static com.maven.mavenflip.IssueDetailActivityTest.dbId;
import static com.maven.mavenflip.IssueDetailActivityTest.network;
import static com.maven.mavenflip.IssueDetailActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.maven.mavenflip.IssueDetailActivity;
import com.maven.mavenflip.IssueDetailActivityTest;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloaderControllerTest {

    @Test
    public void queueKeepsOneEntryPerIssueRunsTheNextAndSurvivesARestart() throws Exception {
        MavenFlipApp app = IssueDetailActivityTest.load();
        Repository db = app.getDatasourcereadonly();
        int first = dbId(app, "101");
        int second = dbId(app, "102");
        // Opening the detail builds the app's controller with a real activity around it; nothing
        // is tapped.
        Robolectric.buildActivity(IssueDetailActivity.class, new Intent(app, IssueDetailActivity.class).putExtra("id_issue", first)).setup();
        DownloaderController controller = app.getDownloaderController();
        // Any download already running is allowed to end, so the queue checks below start from a
        // quiet controller.
        waitFor(() -> !controller.inDownload);

        // Without a network, the queued issues stay queued instead of starting.
        network(app, null);
        controller.addIssueforDownload(first);
        // The second add of the same issue must not create another entry.
        controller.addIssueforDownload(first);
        controller.addIssueforDownload(second);
        // 10 is the stored status of an issue waiting in the queue.
        assertEquals(10, db.getIssue(first).getDownloadStatus());
        // Cancel takes the issue out of the in-memory queue, but its stored status stays 10, as
        // checked after the restart.
        controller.cancelDownloadIssue(first);
        assertFalse(controller.inDownloadIssue(db.getIssue(first)));
        assertTrue(controller.inDownloadIssue(db.getIssue(second)));

        network(app, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        controller.restartDownload();
        waitFor(() -> db.getIssue(second).getDownloadStatus() == 30 && !controller.inDownloadIssue(db.getIssue(second)));
        // Issue 102 has two pages; the flag true reads them without videos.
        assertEquals(2, db.getAllPage(second, true).size());
        assertEquals(10, db.getIssue(first).getDownloadStatus());

        // A new controller rebuilds its queue from issues stored with status 10, so the issue
        // cancelled earlier comes back and downloads.
        DownloaderController restarted = new DownloaderController(app);
        assertTrue(restarted.inDownloadIssue(db.getIssue(first)));
        waitFor(() -> db.getIssue(first).getDownloadStatus() == 30 && !restarted.inDownloadIssue(db.getIssue(first)));
    }
}
