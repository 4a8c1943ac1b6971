/*
 * Checks the issue grid of IssueActivity in its three modes. The "cd" extra picks one publish. An
 * empty "cd" together with "id_category" picks one category. An empty "cd" alone picks every
 * issue. A tap is followed to the IssueDetailActivity intent, and its "id_issue" extra is resolved
 * back through the repository.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.maven.mavenflip.model.Issue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IssueActivityTest {

    /**
     * Builds the cell view at a position and reads its title text, so tests can check order
     * without scrolling the grid.
     */
    private static String title(GridView grid, int position) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void listsThePublishIssuesAndOpensTheTappedOne() throws Exception {
        MavenFlipApp app = Catalogue.load();
        Intent intent = new Intent(app, IssueActivity.class).putExtra("cd", "pioneiro");
        IssueActivity activity = Robolectric.buildActivity(IssueActivity.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.gridview1);
        ListAdapter adapter = grid.getAdapter();
        // The catalogue has three issues for "pioneiro", and the newest (16/12) comes first.
        assertEquals(3, adapter.getCount());
        assertEquals("Pioneiro 16/12", title(grid, 0));

        // Position 2 is the oldest of the three; the title read back through the repository must
        // be "Pioneiro 14/12".
        grid.performItemClick(adapter.getView(2, null, grid), 2, adapter.getItemId(2));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(IssueDetailActivity.class.getName(), next.getComponent().getClassName());
        // The extra carries the database id, not the server id, so it can be passed straight to
        // getIssue.
        Issue issue = app.getDatasourcereadonly().getIssue(next.getIntExtra("id_issue", -1));
        assertEquals("Pioneiro 14/12", issue.getTitulo());
    }

    @Test
    public void listsTheIssuesOfACategoryOrOfEveryPublish() throws Exception {
        MavenFlipApp app = Catalogue.load();
        // With an empty "cd", the category extra decides the list: category 2 holds two issues,
        // and "Revista Serra Dezembro" comes first.
        Intent byCategory = new Intent(app, IssueActivity.class).putExtra("cd", "").putExtra("id_category", 2);
        GridView grid = Robolectric.buildActivity(IssueActivity.class, byCategory).setup().get().findViewById(R.id.gridview1);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Revista Serra Dezembro", title(grid, 0));

        Intent all = new Intent(app, IssueActivity.class).putExtra("cd", "");
        grid = Robolectric.buildActivity(IssueActivity.class, all).setup().get().findViewById(R.id.gridview1);
        // With neither a publish nor a category, every issue in the catalogue is listed: six in
        // all.
        assertEquals(6, grid.getAdapter().getCount());
    }
}
