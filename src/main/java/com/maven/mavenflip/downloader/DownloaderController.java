/*
 * Keeps an in-memory queue of issues waiting to be downloaded and starts download tasks for them
 * one after another. The constructor reloads the queue from the repository, creates a five-thread
 * pool and tries to start at once. addIssueforDownload checks the Wi-Fi-only setting and free
 * storage before queuing, and executeDownloadList launches an ImagePagesDownloader that is given
 * this controller. getIssueToDownload hands out the queue head, and finishDownload or
 * cancelDownloadIssue drop an entry and start the next one. The queue is shared across threads and
 * guarded by synchronizing on the list itself, while the inDownload flag and lastTaskDownload
 * record the task in progress.
 */
package com.maven.mavenflip.downloader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.ViewActivity;
import com.maven.mavenflip.adapter.PagesAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.events.EventDiskFull;
import com.maven.mavenflip.events.EventUpdateDownloadingButton;
import com.maven.mavenflip.events.EventUpdateIssueList;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.util.KissmetricsUtil;
import com.maven.mavenflip.util.NetworkUtil;
import com.maven.mavenflip.util.StorageUtils;
import com.maven.mavenflip.util.ZemMetrics;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

public class DownloaderController {
    private Context context;
    private Handler handler;
    private final MavenFlipApp App;

    /**
     * Queue of pending issues in insertion order; code that holds the list's own lock uses it as
     * the guard, and the head entry is the one handed out by getIssueToDownload.
     */
    private ArrayList<InDownload> inDownloads = new ArrayList();
    public Runnable checkAutoDownloadRunnable;
    /**
     * Only decremented in this class, never below zero; when finishDownload finds it already at 0
     * it clears App.isAlwaysOnine instead.
     */
    private AtomicInteger mDownloadsNumbersNow = new AtomicInteger(0);
    private Repository datasource;

    /**
     * Task started by the last executeDownloadList call; finishDownload clears it, and
     * cancelDownloadIssue compares its id_notification to decide whether to cancel it.
     */
    private ImagePagesDownloader lastTaskDownload;
    /**
     * Set true when a task is started and false in finishDownload or when offline; together with
     * lastTaskDownload it keeps executeDownloadList from starting a second task.
     */
    public boolean inDownload = false;
    public String TagDownload = "DOWNLOAD";
    /**
     * Pool of five threads, though executeDownloadList submits a new task only when none is
     * recorded as running.
     */
    public ExecutorService threadPoolExecutor;

    /**
     * Queue entry wrapping an issue; downloadStatus is 0 when inserted and 1 once
     * getIssueToDownload hands the entry out.
     */
    private class InDownload {
        public Issue issue;
        public int downloadStatus;
        public int Position;
        public int Max;
    }

    public DownloaderController(Context context_) {
        context = context_;
        App = ((MavenFlipApp) context);
        //Recebe a lista de download para proximo surto de download
        datasource = App.getDatasourcereadonly();
        for (Issue itemIssueDownload : datasource.getAllIssueInDownloads()) {
            insertIssueToDownload(itemIssueDownload);
        }

        // The pool must exist before executeDownloadList, which submits to it on the next step.
        threadPoolExecutor = Executors.newFixedThreadPool(5);

        executeDownloadList();

        // Handler binds to the Looper of the thread running the constructor; only the
        // auto-download check uses it, so it need not exist before executeDownloadList runs.
        handler = new Handler();

    }

    /**
     * Appends an entry without checking for duplicates (addIssueforDownload checks first with
     * inDownloadIssue), saves the issue with download status 10 to the repository, sends an
     * analytics click event and posts EventUpdateIssueList for subscribers.
     */
    public void insertIssueToDownload(Issue issue_) {
        InDownload inDownload = new InDownload();
        inDownload.issue = issue_;
        inDownload.downloadStatus = 0;
        Log.d("1236", "INSERINDO REVISTA PARA DOWNLOAD: " + issue_.getTitulo());
        Log.d(TagDownload, "INSERINDO REVISTA PARA DOWNLOAD: " + issue_.getTitulo());
        synchronized (inDownloads) {
            inDownloads.add(inDownload);
        }
        issue_.setDownloadStatus(10);
        datasource.updateIssueDownload(issue_);
        App.getTracker( MavenFlipApp.TrackerName.CLIENT_TRACKER).send(new HitBuilders.EventBuilder()
                .setCategory("Cliques " + App.getString(R.string.ga_costumer))
                .setAction("Download de edição")
                .setLabel(issue_.getTitulo()).build());

        EventBus.getDefault().post(new EventUpdateIssueList());

    }


    /**
     * Returns the oldest queued issue without removing it, or null on an empty queue; an entry
     * leaves the queue only through removeFromDownloadIssue, called from finishDownload and
     * cancelDownloadIssue.
     */
    public Issue getIssueToDownload() {

        synchronized (inDownloads) {

            if (inDownloads.isEmpty()) {
                return null;
            }
            Issue issueReturn = inDownloads.get(0).issue;
            inDownloads.get(0).downloadStatus = 1;
            return issueReturn;
        }
    }

    public void executeDownloadList() {
        // Wi-Fi-only mode: while online but on a non-Wi-Fi connection, nothing starts and the
        // queue is kept for a later call.
        if(App != null && App.isOnline() && App.getConfig().isOnlyWifi() && NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_WIFI){
            return;
        }

        // A task already recorded as running is left alone, so repeated calls do not start a
        // parallel download.
        if (inDownload && lastTaskDownload != null) {
            Log.d("DOWNLOAD", "Iniciando");
        } else {
            if (App.isOnline()) {
                inDownload = true;
                lastTaskDownload = new ImagePagesDownloader(context, this);
                lastTaskDownload.executeOnExecutor(threadPoolExecutor);
            } else {
                inDownload = false;
                Toast.makeText(context, "Sem conexão com a internet, tente mais tarde.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Removes the finished issue, if any, from the queue and clears the running-task state so the
     * next queued issue can start. If the reader is showing a page still being downloaded, it then
     * reloads that issue's pages and refreshes the adapter.
     */
    public void finishDownload(Issue issue) {
        if (issue != null) {
            removeFromDownloadIssue(issue.getDbId());
        }
        // Both fields must be cleared before the call below, otherwise executeDownloadList would
        // see a running task and not start the next one.
        inDownload = false;
        lastTaskDownload = null;
        if (inDownloads.size() > 0) {
            executeDownloadList();
        }

        Log.d(TagDownload,"tjrs FINISH DOWNLOAD "+mDownloadsNumbersNow.intValue());

        if (mDownloadsNumbersNow.intValue() > 0) {
            mDownloadsNumbersNow.decrementAndGet();
        } else {
            App.isAlwaysOnine = false;
        }

        if (ViewActivity.mAdapter!=null && PagesAdapter.downloadingPage && PagesAdapter.webviewSuccess) {
            // Any exception while reloading pages or notifying the adapter is printed and not
            // rethrown.
            try {
                App.pages = datasource.getAllPage(issue.getDbId(),false);
                PagesAdapter.downloadingPage = false;
                PagesAdapter.updatingPage = true;
                ViewActivity.mAdapter.notifyDataSetChanged();
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Schedules a check every 300000 ms (5 minutes). When App.isAlwaysOnine is set and any queued
     * issue has auto equal to 1, it restarts the queue and schedules itself again; otherwise the
     * loop ends until this method is called again.
     */
    public void createCheckAutoDownloadRunnable() {
        // Removing the previous runnable first keeps repeated calls from running several loops at
        // once.
        if (checkAutoDownloadRunnable != null) {
            handler.removeCallbacks(checkAutoDownloadRunnable);
        }

        checkAutoDownloadRunnable = new Runnable() {
            @Override
            public void run() {
                boolean is_auto_download = false;
                synchronized (inDownloads) {
                    for (InDownload item_inDownload : inDownloads) {
                        if (item_inDownload.issue.getAuto() == 1) {
                            is_auto_download = true;
                        }
                    }
                }
                if (App.isAlwaysOnine && is_auto_download) {
                    DownloaderController.this.restartDownload();
                    handler.postDelayed(this, 300000L);
                }
            }
        };
        handler.postDelayed(checkAutoDownloadRunnable, 300000L);
    }


    /**
     * Removes only the first entry with the given database id; an id not in the queue leaves it
     * unchanged.
     */
    private void removeFromDownloadIssue(int id) {
        synchronized (inDownloads) {
            int index = -1;
            for (int i = 0; i < inDownloads.size(); i++) {
                if (inDownloads.get(i).issue.getDbId() == id) {
                    index = i;
                    break;
                }
            }
            if (index > -1) {
                inDownloads.remove(index);
            }
        }
    }

    /**
     * Matches by database id, not object identity, so a fresh Issue loaded from the repository is
     * recognised.
     */
    public boolean inDownloadIssue(Issue issue) {
        //Verifica se issue esta na lista de download
        synchronized (inDownloads) {
            for (InDownload item_inDownload : inDownloads) {
                if (item_inDownload.issue.getDbId() == issue.getDbId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Refuses the download in two cases: Wi-Fi-only mode on a non-Wi-Fi connection shows a dialog
     * and returns, and too little internal storage shows a dialog, posts EventDiskFull and
     * returns. Otherwise it queues the issue if it is not already queued, starts the queue if idle
     * and records a download metric.
     */
    public void addIssueforDownload(int id) {
        if(App != null && App.isOnline() && App.getConfig().isOnlyWifi() && NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_WIFI){
            // Posted both now and again when the dialog's button is pressed.
            EventBus.getDefault().post(new EventUpdateDownloadingButton());
            new AlertDialog.Builder(App.getCurrentActivity())
                    .setTitle("Download apenas em rede WIFI")
                    .setMessage("O app está configurado para fazer downloads apenas em conexões WIFI. Para fazer o download, conecte-se uma rede WIFI ou edite as configurações de rede.")
                    .setPositiveButton("Entendi", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EventBus.getDefault().post(new EventUpdateDownloadingButton());
                        }
                    })
                    .setCancelable(false)
                    .show();
            return;
        }
        {
            Log.d(TagDownload, "tjrs INICIANDO DOWNLOAD DE  : "+ id);
            Issue issue = datasource.getIssue(id);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Log.d(TagDownload, "SPACE DISK  : ATUAL:"+ StorageUtils.getAvailableInternalMemorySize() +" REQUIRED:"+ issue.getBytes());
            Log.d(TagDownload, "SPACE DISK  : PARAMS "+ (App != null) + " "+ issue.getAuto() + " "+ prefs.getBoolean("storageDialog", false));
            // Equal sizes count as full: an issue of 500 bytes with 500 bytes free is refused, and
            // the storageDialog preference is set true.
            if (App != null && issue.getBytes() >= StorageUtils.getAvailableInternalMemorySize()) {
                prefs.edit().putBoolean("storageDialog", true).apply();
                // Posting to the main looper builds the dialog on the UI thread even when this
                // method runs on another thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(App.getCurrentActivity())
                                .setTitle("Espaço de armazenamento insuficiente")
                                .setMessage("Espaço insuficiente para realizar o download automático das últimas edições. Por favor, libere espaço para o download automático reiniciar.")
                                .setCancelable(false)
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });
                EventBus.getDefault().post(new EventDiskFull());
                return;
            } else {
                // The flag is reset to false only for a known positive size that fits; with bytes
                // of 0 it keeps its earlier value.
                if (issue.getBytes() > 0) {
                    if (issue.getBytes() < StorageUtils.getAvailableInternalMemorySize()) {
                        prefs.edit().putBoolean("storageDialog", false).apply();
                    }
                }
            }
            // Prevents duplicate entries, since insertIssueToDownload appends unconditionally.
            if (!inDownloadIssue(issue)) {
                insertIssueToDownload(issue);
            }
            if (!inDownload) {
                executeDownloadList();
            }
            // Records with ZemMetrics when it applies to the current activity, otherwise with
            // KissmetricsUtil, so each download is recorded by one of the two.
            if (ZemMetrics.isZemMetrics(App.getCurrentActivity())){
                ZemMetrics.record(App.getCurrentActivity(),"fez download",issue,null,null,
                        null,false);
            } else {
                KissmetricsUtil.getInstance(KissmetricsUtil.EVENTS.FEZDOWNLOAD, App).addIssue(issue).registerEvent();
            }
        }
    }

    /**
     * Same as executeDownloadList; the auto-download check calls it.
     */
    public void restartDownload() {
        executeDownloadList();
    }

    /**
     * Drops the issue from the queue and cancels the running task if its id_notification equals
     * this id. It then starts the queue again if entries remain, or clears App.isAlwaysOnine when
     * the queue is empty.
     */
    public void cancelDownloadIssue(int id) {

        // Exceptions from removal or cancelling are printed, so the restart step below still runs.
        try {
            removeFromDownloadIssue(id);
            if (lastTaskDownload != null) {
                if (lastTaskDownload.id_notification == id) {
                    lastTaskDownload.cancel(true);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (inDownloads.size() > 0) {
            executeDownloadList();
        } else {
            App.isAlwaysOnine = false;
        }
    }


}
