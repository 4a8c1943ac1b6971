package com.maven.mavenflip.downloader;

import static com.maven.mavenflip.IssueDetailActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.maven.mavenflip.IssueDetailActivityTest;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloaderControllerTest {

    @Test
    public void queueKeepsOneEntryPerIssueRunsTheNextAndSurvivesARestart() throws Exception {
        new IssueDetailActivityTest().setUp();
        IssueDetailActivityTest.issue(2, "gratis", 0);
        MavenFlipApp app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        Repository db = app.getDatasourcereadonly();
        DownloaderController controller = app.getDownloaderController();
        waitFor(() -> !controller.inDownload);

        MavenFlipApp.online = false;
        controller.addIssueforDownload(1);
        controller.addIssueforDownload(1);
        controller.addIssueforDownload(2);
        assertEquals(10, db.getIssue(1).getDownloadStatus());
        controller.cancelDownloadIssue(1);
        assertFalse(controller.inDownloadIssue(db.getIssue(1)));
        assertTrue(controller.inDownloadIssue(db.getIssue(2)));

        MavenFlipApp.online = true;
        controller.restartDownload();
        waitFor(() -> db.getIssue(2).getDownloadStatus() == 30 && !controller.inDownloadIssue(db.getIssue(2)));
        assertEquals(10, db.getIssue(1).getDownloadStatus());

        DownloaderController restarted = new DownloaderController(app);
        assertTrue(restarted.inDownloadIssue(db.getIssue(1)));
        waitFor(() -> db.getIssue(1).getDownloadStatus() == 30 && !restarted.inDownloadIssue(db.getIssue(1)));
    }
}
