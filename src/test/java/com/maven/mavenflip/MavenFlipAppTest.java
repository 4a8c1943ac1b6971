package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MavenFlipAppTest {

    @Test
    public void catalogueLoadFillsTheDatabase() throws Exception {
        MavenFlipApp app = Catalogue.load();
        assertFalse(app.loadingPublishs);
        Repository db = app.getDatasourcereadonly();

        ArrayList<String> titles = new ArrayList<>();
        for (Publish p : db.getAllPublish()) titles.add(p.getTitulo());
        assertEquals("[Pioneiro, Pioneiro Fim de Semana, Revista Serra]", titles.toString());

        ArrayList<Issue> issues = db.getAllIssue("pioneiro");
        assertEquals(3, issues.size());
        assertEquals("Pioneiro 16/12", issues.get(0).getTitulo());
        assertEquals("16/12/2026", issues.get(0).getDataText());
        Publish pioneiro = db.getPublish(issues.get(0).getIdPublish());
        assertEquals("pioneiro", pioneiro.getCd());
        assertEquals("Jornal", db.getCategory(pioneiro.getCategoria()).getTitle());

        // only categories that hold a publish
        ArrayList<String> categories = new ArrayList<>();
        for (Category c : db.getAllCategoryWithPublish()) categories.add(c.getTitle());
        assertEquals("[Jornal, Revistas]", categories.toString());
    }

    @Test
    public void reloadKeepsWhatTheUserDidWithAnIssue() throws Exception {
        MavenFlipApp app = Catalogue.load();
        Repository db = app.getDatasourceWrite();
        Issue issue = db.getAllIssue("revista-serra").get(0);
        issue.setFavority(1);
        db.updateFavIssue(issue);
        issue.setBuy(1);
        db.updateIssuePricePlayBySku(issue);
        issue.setDownloadStatus(10);
        db.updateIssueDownload(issue);

        Catalogue.load();

        assertEquals(6, db.getAllIssue("").size());
        Issue again = db.getIssueBySku(issue.getSku());
        assertEquals(issue.getDbId(), again.getDbId());
        assertEquals(1, again.getFavority());
        assertEquals(1, again.getBuy());
        assertEquals(1, db.getAllIssueInDownloads().size());
    }
}
