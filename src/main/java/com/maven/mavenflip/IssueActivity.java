/*
 * Grid of issue covers. onCreate resolves the publish from the cd extra, makes it current and sets
 * it as the action-bar subtitle, then fills the grid. loadIssues swaps in a fresh list from the
 * read-only datasource, and it runs again whenever the base activity reports a finished publish
 * load. The adapter reads the issues field live, so replacing the list and notifying is all a
 * reload needs.
 */
package com.maven.mavenflip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.ImageFileName;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The issues of one publish ("cd"; empty for every publish), or of one category ("id_category");
 * a tap opens the issue's detail.
 */
public class IssueActivity extends MavenFlipBaseActivity {

    private GridView gridView;
    private ArrayList<Issue> issues = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue);
        viewBackground = findViewById(R.id.activity_view);

        String cd = getIntent().getStringExtra("cd");
        // A null cd skips the lookup. An unknown cd gives no publish, so the subtitle and current
        // publish stay as they were.
        Publish publish = cd == null ? null : App.getDatasourcereadonly().getPublishByCd(cd);
        if (publish != null) {
            App.actualPublish = publish;
            getSupportActionBar().setSubtitle(publish.getTitulo());
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        gridView = findViewById(R.id.gridview1);
        gridView.setAdapter(new IssueAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions map straight onto issues because the adapter reads the same list.
                openIssue(issues.get(position).getDbId());
            }
        });
        loadIssues();
    }

    @Override
    protected void onFinishPublish(Bundle bundle) {
        // Reloading here lets issues saved by a refresh show up without reopening the screen.
        loadIssues();
    }

    private void loadIssues() {
        // A category id of 0 or more takes precedence over cd. The default of -1, used when the
        // extra is absent, falls back to the publish query.
        int idCategory = getIntent().getIntExtra("id_category", -1);
        issues = idCategory >= 0 ? App.getDatasourcereadonly().getAllIssueByCategory(idCategory)
                : App.getDatasourcereadonly().getAllIssue(getIntent().getStringExtra("cd"));
        ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
    }

    private class IssueAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return issues.size();
        }

        @Override
        public Object getItem(int position) {
            return issues.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the database id, the same value openIssue receives on a tap.
            return issues.get(position).getDbId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView != null ? convertView : LayoutInflater.from(IssueActivity.this).inflate(R.layout.item_cover, parent, false);
            Issue issue = issues.get(position);
            ((TextView) v.findViewById(R.id.title)).setText(issue.getTitulo());
            ImageView cover = v.findViewById(R.id.cover);
            // Only non-empty cover names are loaded, and the placeholder shows while Picasso
            // fetches the cover.
            if (issue.getCapaedicao() != null && !issue.getCapaedicao().isEmpty()) {
                Picasso.with(IssueActivity.this).load(ImageFileName.getFileNameMavenFlip(issue.getCapaedicao()))
                        .placeholder(R.drawable.cover_placeholder).into(cover);
            }
            return v;
        }
    }
}
