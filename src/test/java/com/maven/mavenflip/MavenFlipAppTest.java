/*
 * Checks MavenFlipApp and its Repository after the served catalogue is loaded. The tests cover the
 * stored publishes, issues, categories and config; a reload keeping the user's choices;
 * deleteIssue removing pages, download state and files; and the automatic download. The automatic
 * download starts when the launcher activity comes up, and again on onResume after login.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Video;
import com.maven.mavenflip.util.ListPublishActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MavenFlipAppTest {

    @Test
    public void catalogueLoadFillsTheDatabase() throws Exception {
        MavenFlipApp app = Catalogue.load();
        // Catalogue.load waits for this flag to drop, so it must be false here.
        assertFalse(app.loadingPublishs);
        Repository db = app.getDatasourcereadonly();

        ArrayList<String> titles = new ArrayList<>();
        for (Publish p : db.getAllPublish()) titles.add(p.getTitulo());
        // Publishes come back ordered by title.
        assertEquals("[Pioneiro, Pioneiro Fim de Semana, Revista Serra]", titles.toString());

        ArrayList<Issue> issues = db.getAllIssue("pioneiro");
        assertEquals(3, issues.size());
        // Issues of a publish are listed newest first, and the issue's date text is formatted as
        // dd/MM/yyyy.
        assertEquals("Pioneiro 16/12", issues.get(0).getTitulo());
        assertEquals("16/12/2026", issues.get(0).getDataText());
        Publish pioneiro = db.getPublish(issues.get(0).getIdPublish());
        assertEquals("pioneiro", pioneiro.getCd());
        assertEquals("Jornal", db.getCategory(pioneiro.getCategoria()).getTitle());

        // only categories that hold a publish
        ArrayList<String> categories = new ArrayList<>();
        for (Category c : db.getAllCategoryWithPublish()) categories.add(c.getTitle());
        assertEquals("[Jornal, Revistas]", categories.toString());
        // The forget-password address is stored as config from the catalogue, pointing at the stub
        // server on 8089.
        assertEquals("http://127.0.0.1:8089/pages/forget-password.html", db.getConfig("forgetUrl"));
    }

    @Test
    public void reloadKeepsWhatTheUserDidWithAnIssue() throws Exception {
        MavenFlipApp app = Catalogue.load();
        Repository db = app.getDatasourceWrite();
        Issue issue = db.getAllIssue("revista-serra").get(0);
        // Favourite, bought and queued (status 10) are the three user choices that must survive
        // the reload below.
        issue.setFavority(1);
        db.updateFavIssue(issue);
        issue.setBuy(1);
        db.updateIssuePricePlayBySku(issue);
        issue.setDownloadStatus(10);
        db.updateIssueDownload(issue);

        // A second load fetches the catalogue again over the stored rows.
        Catalogue.load();

        // Still six issues, so the reload updates existing rows instead of adding duplicates.
        assertEquals(6, db.getAllIssue("").size());
        Issue again = db.getIssueBySku(issue.getSku());
        // The issue found by SKU keeps its database id, so every stored reference to it stays
        // valid.
        assertEquals(issue.getDbId(), again.getDbId());
        assertEquals(1, again.getFavority());
        assertEquals(1, again.getBuy());
        // The queued status survives the reload: one issue is still listed as in download.
        assertEquals(1, db.getAllIssueInDownloads().size());
    }

    @Test
    public void deleteIssueDropsItsPagesAndDownload() throws Exception {
        MavenFlipApp app = Catalogue.load();
        Repository db = app.getDatasourceWrite();
        Issue issue = db.getAllIssue("pioneiro").get(0);
        issue.setDownloadStatus(30);
        issue.setDownloadMax(2);
        issue.setDownloadActual(2);
        db.updateIssueDownload(issue);
        // Pages are inserted as 2 then 1, so the check below shows getAllPage orders by page
        // number and not by insertion.
        for (int nr = 2; nr >= 1; nr--) {
            Page page = new Page();
            page.setIdIssue(issue.getDbId());
            page.setNr(nr);
            Video video = new Video();
            video.setHref("http://127.0.0.1:8089/video" + nr);
            page.getVideos().add(video);
            db.insertPage(page);
        }
        File files = new File(app.getFilesDir(), issue.getCd() + "/" + issue.getEd());
        files.mkdirs();
        new File(files, "1.jpg").createNewFile();

        ArrayList<Page> pages = db.getAllPage(issue.getDbId(), false);
        assertEquals(1, pages.get(0).getNr());
        assertEquals("http://127.0.0.1:8089/video1", pages.get(0).getVideos().get(0).getHref());
        // With the second argument true, pages come back without their videos.
        assertTrue(db.getAllPage(issue.getDbId(), true).get(0).getVideos().isEmpty());

        // Deleting must drop the pages, set the download status back to 0 and remove the cd/ed
        // folder with its files.
        app.deleteIssue(issue.getDbId());

        assertTrue(db.getAllPage(issue.getDbId(), false).isEmpty());
        assertEquals(0, db.getIssue(issue.getDbId()).getDownloadStatus());
        assertFalse(files.exists());
    }

    @Test
    public void autoIssuesDownloadWithNoTapOnlyWhenTheReaderMayOpenThem() throws Exception {
        MavenFlipApp app = IssueDetailActivityTest.load();
        IssueDetailActivityTest.network(app, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Repository db = app.getDatasourcereadonly();
        // "101" is free and "102" is for subscribers; only the free one may download while logged
        // out.
        int free = IssueDetailActivityTest.dbId(app, "101"), subscribers = IssueDetailActivityTest.dbId(app, "102");

        Robolectric.buildActivity(ListPublishActivity.class).setup(); // the launcher comes up
        // Bringing up ListPublishActivity must leave the controller with its auto-download
        // re-check scheduled.
        assertNotNull(app.getDownloaderController().checkAutoDownloadRunnable); // the re-check is armed
        IssueDetailActivityTest.waitFor(() -> db.getIssue(free).getDownloadStatus() == 30);
        // The subscribers' issue is skipped because the reader could not open it while logged out.
        assertEquals(0, db.getIssue(subscribers).getDownloadStatus()); // a subscribers' issue, logged out

        app.isLogin = true;
        // After login, onResume runs the check again, and the subscribers' issue now downloads
        // without a tap.
        app.onResume();
        IssueDetailActivityTest.waitFor(() -> db.getIssue(subscribers).getDownloadStatus() == 30);
    }
}
