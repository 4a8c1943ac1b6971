/*
 * Works as an AsyncTask in three steps. onPreExecute takes the next issue from the controller on
 * the UI thread. doInBackground fetches and stores the page list, then the files. Whichever of
 * onPostExecute or onCancelled runs hands the issue back to the controller's finishDownload. The
 * issue field is the only state carried between these steps. Page rows are inserted before any
 * file is fetched, and the issue's download counters are written through the repository as each
 * page completes.
 */
package com.maven.mavenflip.downloader;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.Video;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the issue at the head of the controller's queue: its page list with the overlays from the
 * content server, stored as the issue's pages, then each page file (files/<cd>/<ed>/pages/<n>), the
 * overlays' icons (icon[lvgs]/<id>) and the galleries' pictures (gallery/<id>/<n>), counting downloadActual.
 */
public class ImagePagesDownloader extends AsyncTask<Void, Void, Issue> {
    /**
     * Set to the issue's dbId in onPreExecute; it stays 0 when the controller has no issue.
     */
    public int id_notification;
    private final Context context;
    private final DownloaderController controller;
    private final Repository datasource;
    private Issue issue;

    public ImagePagesDownloader(Context context, DownloaderController controller) {
        this.context = context;
        this.controller = controller;
        // The context must be the MavenFlipApp application object, otherwise this cast throws
        // ClassCastException.
        this.datasource = ((MavenFlipApp) context).getDatasourcereadonly();
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the issue is fixed before any background
        // work starts.
        issue = controller.getIssueToDownload();
        if (issue != null) {
            id_notification = issue.getDbId();
        }
    }

    @Override
    protected Issue doInBackground(Void... params) {
        // With no issue, null goes on to onPostExecute and so to finishDownload.
        if (issue == null) {
            return null;
        }
        try {
            // cd and ed are URL-encoded, so spaces or ampersands in them cannot break the query
            // string.
            String url = context.getString(R.string.urlServer) + "issue-pages?cd=" + URLEncoder.encode(issue.getCd(), "UTF-8")
                    + "&ed=" + URLEncoder.encode(issue.getEd(), "UTF-8");
            JSONArray list = new JSONArray(new String(read(url), "UTF-8"));
            List<Page> pages = new ArrayList<>();
            // The issue's stored pages are dropped first, so the rows inserted below replace them
            // rather than add to them.
            datasource.deletePages(issue.getDbId());
            for (int i = 0; i < list.length(); i++) {
                Page page = page(list.getJSONObject(i));
                page.setIdIssue(issue.getDbId());
                // Numbering is 1-based: the third entry (i = 2) gets nr 3 and file pages/3, saved
                // later under files/<cd>/<ed>/pages/3.
                page.setNr(i + 1);
                page.setFile("pages/" + (i + 1));
                datasource.insertPage(page);
                pages.add(page);
            }
            // Cancelling here returns before the status changes, and AsyncTask then calls
            // onCancelled instead of onPostExecute.
            if (isCancelled()) {
                return issue;
            }
            // Progress restarts at 0 of list.length() with status 20, written once before the
            // first file.
            issue.setDownloadStatus(20);
            issue.setDownloadMax(list.length());
            issue.setDownloadActual(0);
            datasource.updateIssueDownload(issue);

            File dir = new File(context.getFilesDir(), issue.getCd() + "/" + issue.getEd());
            for (int i = 0; i < list.length() && !isCancelled(); i++) {
                JSONObject o = list.getJSONObject(i);
                // pages and list share indexes, so pages.get(i) is the Page that page() built from
                // o.
                Page page = pages.get(i);
                save(o.getString("image"), new File(dir, page.getFile()));
                for (Link l : page.getLinks()) {
                    // Overlay icons are named by the overlay's dbId; icon() skips an empty icon
                    // URL.
                    icon(l.getIcon(), new File(dir, "iconl/" + l.getDbId()));
                }
                for (Video v : page.getVideos()) {
                    icon(v.getIcon(), new File(dir, "iconv/" + v.getDbId()));
                }
                for (Sound s : page.getSounds()) {
                    icon(s.getIcon(), new File(dir, "icons/" + s.getDbId()));
                }
                JSONArray galleries = o.getJSONArray("galleries");
                // page() built page.getGalleries() from this same array in the same order, so
                // index j matches in both.
                for (int j = 0; j < galleries.length(); j++) {
                    Gallery g = page.getGalleries().get(j);
                    icon(g.getIcon(), new File(dir, "icong/" + g.getDbId()));
                    JSONArray pictures = galleries.getJSONObject(j).getJSONArray("pictures");
                    for (int k = 0; k < pictures.length(); k++) {
                        // Pictures are numbered from 1 in array order; they are only downloaded
                        // here and never stored on the Gallery.
                        save(pictures.getString(k), new File(dir, "gallery/" + g.getDbId() + "/" + (k + 1)));
                    }
                }
                // Counts pages whose files have all been saved; after the second page it is 2.
                issue.setDownloadActual(i + 1);
                if (!isCancelled()) {
                    datasource.updateIssueDownload(issue);
                }
            }
            // Status 30 is written only when every page completed with no cancellation and no
            // exception.
            if (!isCancelled()) {
                issue.setDownloadStatus(30);
                datasource.updateIssueDownload(issue);
            }
        } catch (Exception e) {
            Log.e("DOWNLOAD", "issue " + issue.getDbId() + ": " + e);
        }
        return issue;
    }

    @Override
    protected void onPostExecute(Issue result) {
        // Both ways of ending pass the result, possibly null, to finishDownload, so the controller
        // hears back whether the task completed or was cancelled.
        controller.finishDownload(result);
    }

    @Override
    protected void onCancelled(Issue result) {
        controller.finishDownload(result);
    }

    /**
     * Builds an unsaved Page from one page object. width, height, x, y and href are required and
     * throw JSONException when missing, while a missing icon becomes an empty string. The type of
     * a link is null when its key is absent or JSON null. All four overlay lists keep array order,
     * which doInBackground relies on for galleries.
     */
    private Page page(JSONObject o) throws Exception {
        Page page = new Page();
        page.setCd(issue.getCd());
        page.setEd(issue.getEd());
        page.setWidth(o.getInt("width"));
        page.setHeight(o.getInt("height"));
        List<Link> links = new ArrayList<>();
        List<Video> videos = new ArrayList<>();
        List<Gallery> galleries = new ArrayList<>();
        List<Sound> sounds = new ArrayList<>();
        JSONArray a = o.getJSONArray("links");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            Link l = new Link();
            l.setX(j.getInt("x"));
            l.setY(j.getInt("y"));
            l.setWidth(j.getInt("width"));
            l.setHeight(j.getInt("height"));
            l.setIcon(j.optString("icon"));
            l.setHref(j.getString("href"));
            l.setType(j.isNull("type") ? null : j.getString("type"));
            links.add(l);
        }
        a = o.getJSONArray("videos");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            Video v = new Video();
            v.setX(j.getInt("x"));
            v.setY(j.getInt("y"));
            v.setWidth(j.getInt("width"));
            v.setHeight(j.getInt("height"));
            v.setIcon(j.optString("icon"));
            v.setHref(j.getString("href"));
            videos.add(v);
        }
        a = o.getJSONArray("galleries");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            Gallery g = new Gallery();
            g.setX(j.getInt("x"));
            g.setY(j.getInt("y"));
            g.setWidth(j.getInt("width"));
            g.setHeight(j.getInt("height"));
            g.setIcon(j.optString("icon"));
            galleries.add(g);
        }
        a = o.getJSONArray("sounds");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            Sound s = new Sound();
            s.setX(j.getInt("x"));
            s.setY(j.getInt("y"));
            s.setWidth(j.getInt("width"));
            s.setHeight(j.getInt("height"));
            s.setIcon(j.optString("icon"));
            sounds.add(s);
        }
        page.setLinks(links);
        page.setVideos(videos);
        page.setGalleries(galleries);
        page.setSounds(sounds);
        return page;
    }

    /**
     * Downloads only when the URL is non-empty; optString in page() never yields null here.
     */
    private static void icon(String url, File file) throws IOException {
        if (!url.isEmpty()) {
            save(url, file);
        }
    }

    /**
     * Reads the whole response into memory in 8 KB chunks. getInputStream throws IOException for
     * an error status, and the connection is disconnected on every path.
     */
    private static byte[] read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    // written beside and renamed, so the reader never opens a half-written file
    private static void save(String url, File file) throws IOException {
        // Creates folders such as gallery/<id> when they are missing; the whole body is fetched
        // before the .part file is written.
        file.getParentFile().mkdirs();
        File part = new File(file.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            out.write(read(url));
        }
        part.renameTo(file);
    }
}
