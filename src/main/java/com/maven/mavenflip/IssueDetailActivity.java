/*
 * Shows one magazine issue (cover, texts, preview thumbnails, category and favourite state),
 * decides from its access type, the login, permission and purchase flags, and its download status
 * what the main button shows and does, and drives downloads through the app's downloader
 * controller. onCreate reads the issue id from the intent and loads the issue, publication and
 * category rows. updateButton and the timer task both repaint the button from actualIssue, which
 * onResume, the cancel paths and each timer tick reload from the repository. onResume registers
 * for EventBus events and restarts polling; onStop unregisters and stops the timer. Subscription
 * purchases go from subscribe through startIntentSenderForResult with request code 1001 to
 * onActivityResult, which marks the matching issue as bought.
 */
package com.maven.mavenflip;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.android.vending.billing.IInAppBillingService;
import com.devsmart.android.ui.HorizontalListView;
import com.maven.mavenflip.adapter.PreviewThumbAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.events.EventDiskFull;
import com.maven.mavenflip.events.EventUpdateDownloadingButton;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.LoginUser;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.ImageFileName;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.PhotosActivity;
import com.maven.mavenflip.util.ZemMetrics;
import com.maven.mavenflip.util.auth.AuthenticationFlip;
import com.maven.mavenflip.util.util_iab.IabBroadcastReceiver;
import com.maven.mavenflip.util.util_iab.SkuDetails;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueDetailActivity extends MavenFlipBaseActivity implements
        IabBroadcastReceiver.IabBroadcastListener {
    /********BILLING*********/
    private static String BILLING_TAG = "LOG_billing-";
    /**
     * In-app billing service taken from the application object in onCreate; subscribe asks it for
     * a buy intent.
     */
    private IInAppBillingService mService;
    /**
     * Subscription SKUs from the application object; subscribe indexes into this list with the
     * position the caller passes, and getSubsTeste replaces it.
     */
    private List<SkuDetails> subs;
    /**
     * Cancelable loading dialog built in onCreate; openWv shows it and it stays up until
     * stopProgress dismisses it.
     */
    private ProgressDialog progress;

    public List<SkuDetails> getSubs() {
        return subs;
    }

    /**
     * Set by every tap on the main button, including taps that lead to login or purchase; the
     * timer task opens the reader by itself only when this is true.
     */
    boolean startDownload = false;
    /**
     * Keeps the timer task from opening the reader more than once per activity instance.
     */
    boolean opened = false;
    private static final int CHOOSE_INDEX = 1;
    /**
     * Database id from the "id_issue" extra; the timer task polls only while it is greater than
     * zero.
     */
    private int id_issue;
    private Repository datasource;
    private Issue actualIssue;
    private LinearLayout llDownload;
    public TextView bt;
    public TextView assinar;
    /**
     * Non-null exactly while progress polling runs; startUpdate and stopUpdate are the only places
     * that create and clear it.
     */
    private Timer autoupdate;
    private ProgressBar Andamento;
    /**
     * Set when polling starts so onResume can restart the timer that onStop cancelled.
     */
    private boolean indownload;

    private Category category;
    /**
     * Assigned only in onResume; onCreate works with a local variable of the same name, and that
     * local is what the button listener passes to BuyDialog.
     */
    private Publish actualPublish;
    private HorizontalListView navigationBar;
    private ImageView btCancel;

    private LinearLayout categoryNameLL;
    private TextView categoryNameTV;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue_detail);

        viewBackground = findViewById(R.id.layoutPrimary);
        // getExtras() must be non-null; Bundle.getInt returns 0 when the key is missing.
        id_issue = this.getIntent().getExtras().getInt("id_issue");

        datasource = App.getDatasourcereadonly();

        // The rest of onCreate dereferences the issue, its publication and its category without
        // checks, so all three rows must exist for this id.
        actualIssue = datasource.getIssue(id_issue);

        final Publish actualPublish = datasource.getPublish(actualIssue.getIdPublish());

        category = datasource.getCategory(actualPublish.getCategoria());


        navigationBar = findViewById(R.id.gridView);

        // With showPreviews off, the strip, its title and its container are hidden, but the
        // adapter is still built and attached further down.
        if (!getResources().getBoolean(R.bool.showPreviews)) {
            navigationBar.setVisibility(View.GONE);
            findViewById(R.id.scrollPreviewTitle).setVisibility(View.GONE);
            findViewById(R.id.gridViewLayout).setVisibility(View.GONE);
        }

        progress = new ProgressDialog(this);
        progress.setTitle(getResources().getString(R.string.loading));
        progress.setMessage(getResources().getString(R.string.pleaseWait));
        progress.setCancelable(true);


        categoryNameLL = findViewById(R.id.category_name_ll);
        categoryNameTV = findViewById(R.id.category_name_tv);

        // Only makes the category header visible; its text and colours are filled in by onResume.
        if (getResources().getBoolean(R.bool.navigationDrawer)) {

            categoryNameLL.setVisibility(View.VISIBLE);


        }

        // The cast requires the application object to be a MavenFlipApp.
        MavenFlipApp mavenFlipApp = (MavenFlipApp) getApplicationContext();

        this.mService = mavenFlipApp.getIabService();
        mavenFlipApp = (MavenFlipApp) getApplicationContext();
        subs = mavenFlipApp.getSubs();

        this.btCancel = findViewById(R.id.btCancel);
        // Stops polling before cancelling so no further tick repaints progress for the removed
        // download; cancels the queued download, deletes the issue's data, then rereads the row so
        // updateButton sees the reset status. onEvent(EventUpdateDownloadingButton) repeats these
        // steps and EventDiskFull triggers this listener.
        this.btCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((LinearLayout) v.getParent()).setVisibility(View.INVISIBLE);
                stopUpdate();
                App.getDownloaderController().cancelDownloadIssue(id_issue);
                App.deleteIssue(id_issue);
                actualIssue = datasource.getIssue(id_issue);
                updateButton();
            }

        });
        final TextView editionText = findViewById(R.id.detailIssueText);
        // With a non-empty date text the label is "Ed. " plus the number, followed by " | " and
        // the date text when the dataEdicoes resource reads "true" (number 42 gives "Ed. 42 | "
        // plus the date); with a null or empty date text the label is hidden.
        if (actualIssue.getDataText() != null && actualIssue.getDataText().length() > 0) {

            if (getResources().getString(R.string.dataEdicoes).equalsIgnoreCase("true")) {
                editionText.setText("Ed. " + actualIssue.getNumero() + " | " + actualIssue.getDataText());
            } else {
                editionText.setText("Ed. " + actualIssue.getNumero());

            }
        } else {
            editionText.setVisibility(View.INVISIBLE);
        }

        final TextView issueDescription = findViewById(R.id.detailIssueDescriptionText);
        issueDescription.setText(actualIssue.getDescription());

        final TextView issueTitle = findViewById(R.id.detailIssueName);
        issueTitle.setText(actualIssue.getTitulo());

        final TextView clientName = findViewById(R.id.detailClientName);
        clientName.setText(actualPublish.getCliente());

        final TextView publishdescription = findViewById(R.id.detailPublishDescriptionText);
        publishdescription.setText(actualPublish.getSobre());


        final TextView publishTitle = findViewById(R.id.detailPublishName);
        publishTitle.setText(actualPublish.getTitulo());

        final TextView categoria = findViewById(R.id.detailPublishCategory);
        categoria.setText(category.getTitle());

        final ProgressBar progressBar = this.findViewById(R.id.progress);

        final ImageView mImageView = this.findViewById(R.id.detailIssueImg);
        // String.replace swaps every "_thumb" occurrence, so "capa_thumb.jpg" becomes
        // "capa_normal.jpg" and the larger image is loaded.
        String url = ImageFileName.getFileNameMavenFlip(actualIssue.getCapaedicao());
        Log.d("maven debug", "capa em " + url);

        //verifica se tem _thumb, se tiver troca por _normal
        if (url.contains("_thumb")) {
            url = url.replace("_thumb", "_normal");
        }


        //esconde o container categoria
        if (!getResources().getBoolean(R.bool.showCategoryOnDetailPage)) {
            findViewById(R.id.detailPublishCategoryContainer).setVisibility(View.INVISIBLE);
        }

        final String finalUrl = url;
        // Posting delays the load until the view has been laid out, so getWidth and getHeight give
        // the measured size passed to resize.
        mImageView.post(new Runnable() {
            @Override
            public void run() {
                Picasso.with(IssueDetailActivity.this).load(finalUrl)
                        .resize(mImageView.getWidth(), mImageView.getHeight())
                        .centerInside().into(mImageView, new Callback() {

                    @Override
                    public void onSuccess() {
                        // On success the spinner is hidden and the cover shown only after a 1000
                        // ms delay; on error the spinner stays visible and the cover stays hidden.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                mImageView.setVisibility(View.VISIBLE);
                            }
                        }, 1000);
                    }

                    @Override
                    public void onError() {
                        Log.e("ErrorPicasso", "issue detail");
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        mImageView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
        // The preview field is a ", "-separated list of image names; an empty string yields one
        // empty entry. The same list and the tapped position go to PhotosActivity, and polling
        // stops before leaving.
        final ArrayList<String> items = new ArrayList<String>(Arrays.asList(actualIssue.getPreview().split(", ")));

        PreviewThumbAdapter adapter = new PreviewThumbAdapter(this, items);
        navigationBar.setAdapter(adapter);
        navigationBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(IssueDetailActivity.this, PhotosActivity.class);
                Bundle b = new Bundle();
                b.putStringArrayList("pics", items);
                b.putInt("position", position);
                intent.putExtras(b);
                stopUpdate();
                startActivity(intent);
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (actualIssue != null && actualIssue.getTitulo() != null) {
            getSupportActionBar().setSubtitle(actualIssue.getTitulo());
        } else
            getSupportActionBar().setSubtitle("");

        Andamento = findViewById(R.id.progressBar);
        llDownload = findViewById(R.id.llDownload);

        bt = findViewById(R.id.button);
        assinar = findViewById(R.id.assinar);

        // Must run after bt, Andamento and llDownload are found, since updateButton writes to all
        // three.
        updateButton();
        if ("true".equals(getResources().getString(R.string.allow_modified_colors))) {
            bt.setTextColor(getResources().getColor(R.color.view_issue_button));
            if (assinar != null)
                assinar.setTextColor(getResources().getColor(R.color.view_issue_button));
        }


        if (assinar != null) {
            // The subscribe button is hidden for logged-in users or when the app has no
            // subscriptions; otherwise it stacks SubscribeFragment into the container under the
            // back-stack name "subs".
            if (App.isLogin() || !App.hasSubscriptions()) {
                assinar.setVisibility(View.GONE);
            }

            assinar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.container, SubscribeFragment.newInstance())
                            .addToBackStack("subs").commit();
                }
            });
        }

        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startDownload = true;
                App.pages = null;
                TextView tv = v.findViewById(R.id.button);

                Log.d("maven_debug", "ACESSOS \n| actualIssue.getAccess = " + actualIssue.getAcesso() + " \n| App.islogin = " + App.isLogin + "\n| App.isPermission = " + App.isPermission + "\n| actualIssue.getBuy = " + actualIssue.getBuy() + "\n| actualIssue.getDownloadStatus = " + actualIssue.getDownloadStatus() + "\n| App.loginOn = " + App.loginOn + "\n| App.hasActiveSubscription = " + ((MavenFlipApp) getApplicationContext()).hasActiveSubscription());

                // First branch: free issues; buy-access issues when logged in and either
                // permission checks are off, the buy flag is 2, or login is enabled; subscriber
                // issues when logged in. Inside it, a not-yet-downloaded issue still needs
                // permission unless validation is disabled, the buy flag is 2, the issue is free
                // or a subscription is active.
                if ((actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_free))) || ((actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy)) && App.isLogin) &&
                        (!App.isPermission || actualIssue.getBuy() == 2 || App.loginOn)) || (actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_assinante)) && App.isLogin == true)) {

                    if (!getResources().getBoolean(R.bool.disable_permissions_validation)
                            && actualIssue.getDownloadStatus() == 0 && App.isPermission && actualIssue.getBuy() != 2 && !actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_free)) && !((MavenFlipApp) getApplicationContext()).hasActiveSubscription()) {


                        AlertDialog alertDialog = new AlertDialog.Builder(
                                IssueDetailActivity.this).create();
                        alertDialog.setTitle(R.string.loginError);
                        alertDialog.setMessage(getResources().getString(R.string.loginPermissionErrorMsg));
                        alertDialog.setButton(getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.hide();
                                    }
                                });
                        alertDialog.show();
                        // Returning here leaves the button text unchanged and starts no download.
                        return;
                    } else if (actualIssue.getDownloadStatus() == 0) {
                        tv.setText(getResources().getText(R.string.downloading));
                        tv.setBackgroundResource(R.drawable.tag_baixando);
                        App.getDownloaderController().addIssueforDownload(actualIssue.getDbId());
                        llDownload.setVisibility(View.VISIBLE);
                        tv.setBackgroundResource(R.drawable.tag_baixando);
                        tv.setText(getResources().getText(R.string.downloading));
                        startUpdate();

                    } else {
                        openViewIssue(actualIssue.getDbId());
                    }
                } else if ((actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_assinante))) && !App.isLogin && App.loginOn) {
                    openLogin();
                } else if ((actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy))) && !App.isLogin && App.loginOn) {
                    if (actualIssue.getBuy() == 1) {
                        if (actualIssue.getDownloadStatus() == 0) {
                            tv.setText(getResources().getText(R.string.downloading));
                            tv.setBackgroundResource(R.drawable.tag_baixando);
                            App.getDownloaderController().addIssueforDownload(actualIssue.getDbId());
                            llDownload.setVisibility(View.VISIBLE);
                            tv.setBackgroundResource(R.drawable.tag_baixando);
                            tv.setText(getResources().getText(R.string.downloading));
                            startUpdate();

                        } else {
                            openViewIssue(actualIssue.getDbId());
                        }
                    } else {
                        if (AuthenticationFlip.isAuthenticationDefault(getApplicationContext())) {
                            new BuyDialog(IssueDetailActivity.this, actualIssue, actualPublish).show(getFragmentManager(), "loginbuy");
                        } else {
                            AuthenticationFlip.openLogin(IssueDetailActivity.this);
                        }
                    }
                } else if (actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy))) {
                    if (actualIssue.getBuy() == 1) {
                        //issue já comprada
                        if (actualIssue.getDownloadStatus() == 0) {
                            tv.setText(getResources().getText(R.string.downloading));
                            tv.setBackgroundResource(R.drawable.tag_baixando);
                            App.getDownloaderController().addIssueforDownload(actualIssue.getDbId());
                            llDownload.setVisibility(View.VISIBLE);
                            tv.setBackgroundResource(R.drawable.tag_baixando);
                            tv.setText(getResources().getText(R.string.downloading));
                            startUpdate();
                        } else {
                            openViewIssue(actualIssue.getDbId());
                        }
                    } else {
                        if (App.loginOn && App.isPermission) {
                            if (actualIssue.getDownloadStatus() == 0) {
                                tv.setText(getResources().getText(R.string.downloading));
                                tv.setBackgroundResource(R.drawable.tag_baixando);
                                App.getDownloaderController().addIssueforDownload(actualIssue.getDbId());
                                llDownload.setVisibility(View.VISIBLE);
                                tv.setBackgroundResource(R.drawable.tag_baixando);
                                tv.setText(getResources().getText(R.string.downloading));
                                startUpdate();
                            } else {
                                openViewIssue(actualIssue.getDbId());
                            }
                        } else {
                            getSupportFragmentManager().beginTransaction()
                                    .add(R.id.container, SubscribeFragment.newInstance())
                                    .addToBackStack("subs").commit();
                        }
                    }

                }
            }
        });

        // The tag holds the issue, but mButtonFav rereads the row by id, so a toggle always starts
        // from the stored value.
        ImageView favButton = findViewById(R.id.fav);
        if (actualIssue != null) {
            favButton.setTag(actualIssue);

            favButton.setOnClickListener(mButtonFav);
            if (actualIssue.getFavority() == 1) {
                favButton.setImageResource(R.drawable.botaofavoritarrevista);

            } else {
                favButton.setImageResource(R.drawable.botaofavoritarrevistaapagado);
            }
        }

        if (actualPublish != null) {

            // The background matching the current orientation is loaded only when its URL is
            // non-empty; otherwise the layout's own background stays.
            int orientation = getResources().getConfiguration().orientation;
            boolean landscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);

            if (landscape) {

                if (actualPublish.getBackgroundlandscape() != null && !actualPublish.getBackgroundlandscape().isEmpty()) {

                    ImageView iv = findViewById(R.id.imgFundo);
                    Picasso.with(IssueDetailActivity.this).load(actualPublish.getBackgroundlandscape()).into(iv);
                }


            } else {
                if (actualPublish.getBackgroundportrait() != null && !actualPublish.getBackgroundportrait().isEmpty()) {

                    ImageView iv = findViewById(R.id.imgFundo);
                    Picasso.with(IssueDetailActivity.this).load(actualPublish.getBackgroundportrait()).into(iv);
                }

            }


        }

        // Logs the visit only when ZemMetrics reports itself enabled for this context.
        if (ZemMetrics.isZemMetrics(this)) {
            ZemMetrics.record(this, "visitou edicao individual", actualIssue, null, null, null, false);

        }

    }

    /**
     * Flips the stored favourite between 0 and 1, swaps the icon to match and writes the row back.
     */
    public View.OnClickListener mButtonFav = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            actualIssue = datasource.getIssue(actualIssue.getDbId());

            if (actualIssue.getFavority() == 0) {
                ((ImageView) v).setImageResource(R.drawable.botaofavoritarrevista);
                actualIssue.setFavority(1);
            } else {
                ((ImageView) v).setImageResource(R.drawable.botaofavoritarrevistaapagado);
                actualIssue.setFavority(0);
            }

            datasource.updateFavIssue(actualIssue);

        }
    };

    /**
     * Shows the loading dialog before stacking the web view fragment under "subs".
     */
    public void openWv(String url) {
        showProgress();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, WebviewFragment.newInstance(url))
                .addToBackStack("subs").commit();
    }

    public void showProgress() {
        if (progress != null) {
            progress.show();
        }
    }

    public void stopProgress() {
        if (progress != null) {
            if (progress.isShowing())
                progress.dismiss();
        }
    }


    public void showLoader() {

    }


    /**
     * Builds three subscription SkuDetails of type "subs" from hand-made JSON and stores them in
     * subs, replacing the list from the application. If a JSON step throws, that item stays null
     * and is still added to the list.
     */
    public List<SkuDetails> getSubsTeste() {
        SkuDetails billingItem1 = null, billingItem2 = null, billingItem3 = null;
        JSONObject jo1, jo2, jo3;
        jo1 = new JSONObject();
        jo2 = new JSONObject();
        jo3 = new JSONObject();

        try {

            jo1.put("productId", "IDPRODUCT1");
            jo1.put("title", "Produto 1");
            jo1.put("description", "muito bala 1");
            jo1.put("isSubscription", true);
            jo1.put("currency", "Reais");
            jo1.put("priceValue", Double.valueOf("10.00"));

            jo1.put("subscriptionPeriod", "1 meses");
            jo1.put("subscriptionFreeTrialPeriod", "1 mês");
            jo1.put("haveTrialPeriod", true);

            jo1.put("introductoryPriceValue", 1.99);
            jo1.put("introductoryPricePeriod", "1");
            jo1.put("haveIntroductoryPeriod", true);
            jo1.put("introductoryPriceCycles", 1);


            jo2.put("productId", "IDPRODUCT2");
            jo2.put("title", "Produto 2");
            jo2.put("description", "muito bala 2");
            jo2.put("isSubscription", true);
            jo2.put("currency", "Reais");
            jo2.put("priceValue", Double.valueOf("20.00"));

            jo2.put("subscriptionPeriod", "2 meses");
            jo2.put("subscriptionFreeTrialPeriod", "2 mês");
            jo2.put("haveTrialPeriod", true);

            jo2.put("introductoryPriceValue", 2.99);
            jo2.put("introductoryPricePeriod", "2");
            jo2.put("haveIntroductoryPeriod", true);
            jo2.put("introductoryPriceCycles", 2);

            jo3.put("productId", "IDPRODUCT3");
            jo3.put("title", "Produto 3");
            jo3.put("description", "muito bala 3");
            jo3.put("isSubscription", true);
            jo3.put("currency", "Reais");
            jo3.put("priceValue", Double.valueOf("30.00"));

            jo3.put("subscriptionPeriod", "3 meses");
            jo3.put("subscriptionFreeTrialPeriod", "3 mês");
            jo3.put("haveTrialPeriod", true);

            jo3.put("introductoryPriceValue", 3.99);
            jo3.put("introductoryPricePeriod", "3");

            jo3.put("haveIntroductoryPeriod", true);
            jo3.put("introductoryPriceCycles", 3);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            billingItem1 = new SkuDetails("subs", jo1.toString());
            billingItem2 = new SkuDetails("subs", jo2.toString());
            billingItem3 = new SkuDetails("subs", jo3.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        subs = new ArrayList<>();
        subs.add(billingItem1);
        subs.add(billingItem2);
        subs.add(billingItem3);

        return subs;

    }

    @Override
    public void receivedBroadcast() {

    }

    /**
     * An index of -1 only shows the "select a plan" toast. Otherwise it requests a buy intent (API
     * version 3, type "subs", empty payload) for the chosen SKU and launches it with request code
     * 1001, which onActivityResult handles; a RemoteException reaches the caller.
     */
    public void subscribe(int index) throws RemoteException {
        if (index == -1) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.billing_select_message), Toast.LENGTH_SHORT).show();
        } else {
            Log.d(BILLING_TAG, "subs selected = " + subs.get(index).getSku());
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), subs.get(index).getSku(), "subs", "");
            // The service returns the PendingIntent under the "BUY_INTENT" key.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            try {
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    // Listen to Backpressed
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only when the resource string reads "true"; returning true either
        // way lets the activity show whatever was added.
        if ("true".equals(getResources().getString(R.string.show_context_menu_on_details))) {
            Log.d("maven debug", "menu create");
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.publish, menu);
            // Associate searchable configuration with the SearchView
            SearchManager searchManager =
                    (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView =
                    (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
            if (searchView != null) {
                searchView.setSearchableInfo(
                        searchManager.getSearchableInfo(getComponentName()));
            }

            // Login and logout are hidden when login is disabled or a subscription is active;
            // onPrepareOptionsMenu applies the same rule each time the menu is shown.
            if (!App.loginOn || ((MavenFlipApp) getApplicationContext()).hasActiveSubscription()) {

                menu.findItem(R.id.menuLogin).setVisible(false);

                menu.findItem(R.id.menuLogout).setVisible(false);

            }

            if (!App.languageOn)
                menu.findItem(R.id.menu_language).setVisible(false);

            if (!App.newsOn)
                menu.findItem(R.id.menu_news).setVisible(false);

            if (!App.aboutOn)
                menu.findItem(R.id.menu_sobre).setVisible(false);

            // The contact item shows only when a non-empty contact URL is configured.
            if (App.contactUrl != null && !App.contactUrl.isEmpty()) {
                menu.findItem(R.id.action_contact).setVisible(true);
            } else {
                menu.findItem(R.id.action_contact).setVisible(false);
            }

            if (App.appRelatedOn)
                menu.findItem(R.id.menuAppRelated).setVisible(true);
            else
                menu.findItem(R.id.menuAppRelated).setVisible(false);

            if (getResources().getString(R.string.help_issueDetail).isEmpty())
                menu.findItem(R.id.menu_help).setVisible(false);
        }
        return true;
    }

    @SuppressWarnings("static-access")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if ("true".equals(getResources().getString(R.string.show_context_menu_on_details))) {
            Log.d("maven debug", "menu prepare " + App.loginOn);

            // Chooses between login and logout from the current login state; an active
            // subscription hides both. onResume calls invalidateOptionsMenu so this runs again
            // after a login.
            if (App.loginOn) {
                MenuItem menuLogin = menu.findItem(R.id.menuLogin);
                MenuItem menuLogout = menu.findItem(R.id.menuLogout);

                if (App.isLogin) {
                    menuLogout.setVisible(true);
                    menuLogin.setVisible(false);
                } else {
                    menuLogout.setVisible(false);
                    menuLogin.setVisible(true);
                }

                if (((MavenFlipApp) getApplicationContext()).hasActiveSubscription()) {
                    menuLogout.setVisible(false);
                    menuLogin.setVisible(false);
                }
            }
        }
        return true;
    }

    /**
     * For status 0 the label follows the access type: free first, then subscriber access without
     * permission, then subscriber access with permission or any issue while a subscription is
     * active, then unbought and bought buy-access issues. An access type matching none leaves the
     * text as it was.
     */
    public void updateButton() {
        // download status: 0 available, 10 queued, 20 downloading, 30 done
        if (actualIssue.getDownloadStatus() == 0) {

            boolean disablePermissionsValidation = getResources().getBoolean(R.bool.disable_permissions_validation);

            if (actualIssue.getAcesso().toLowerCase()
                    .equals(getString(R.string.type_access_free))) {
                bt.setText(getResources().getText(R.string.priceFree));
                bt.setBackgroundResource(R.drawable.tag_free);
            } else if (actualIssue.getAcesso().toLowerCase()
                    .equals(getString(R.string.type_access_assinante))
                    && !App.isPermission) {
                // Subscriber issue without permission: logged in shows "download", disabled
                // permission validation shows "login", otherwise the subscriber price tag.
                if (((MavenFlipApp) getApplicationContext()).isLogin) {
                    bt.setText(getResources().getText(R.string.download));
                    bt.setBackgroundResource(R.drawable.tag_comprada);
                } else if (disablePermissionsValidation) {
                    bt.setText(getResources().getText(R.string.login));
                    bt.setBackgroundResource(R.drawable.tag_comprada);
                } else {
                    bt.setText(getResources().getText(R.string.priceAssinante));
                    bt.setBackgroundResource(R.drawable.tag_assinante);
                }
            } else if ((actualIssue.getAcesso().toLowerCase()
                    .equals(getString(R.string.type_access_assinante)) && App.isPermission) ||
                    ((MavenFlipApp) getApplicationContext()).hasActiveSubscription()) {
                // A buy flag of 2 with login, or an active subscription, shows "download";
                // disabled validation with login shows the same; otherwise the paid tag.
                if ((actualIssue.getBuy() == 2 && App.isLogin) || ((MavenFlipApp) getApplicationContext()).hasActiveSubscription()) {
                    bt.setText(getResources().getText(R.string.download));
                    bt.setBackgroundResource(R.drawable.tag_comprada);
                } else if (disablePermissionsValidation && App.isLogin && App.loginOn) {
                    bt.setText(getResources().getText(R.string.download));
                    bt.setBackgroundResource(R.drawable.tag_comprada);
                } else {
                    bt.setText(getResources().getText(R.string.priceAssinante));
                    bt.setBackgroundResource(R.drawable.tag_paga);
                }
            } else if (actualIssue.getAcesso().toLowerCase()
                    .equals(getString(R.string.type_access_buy)) && actualIssue.getBuy() != 1) {
                if (((MavenFlipApp) getApplicationContext()).isLogin) {
                    bt.setText(getResources().getText(R.string.download));
                    bt.setBackgroundResource(R.drawable.tag_comprada);
                } else {
                    bt.setText(getResources().getText(R.string.pricePago));
                    bt.setBackgroundResource(R.drawable.tag_paga);
                }
            } else if (actualIssue.getAcesso().toLowerCase()
                    .equals(getString(R.string.type_access_buy))) {
                bt.setText(getResources().getText(R.string.download));
                bt.setBackgroundResource(R.drawable.tag_comprada);
            }
            llDownload.setVisibility(View.INVISIBLE);
        } else if (actualIssue.getDownloadStatus() == 10 || actualIssue.getDownloadStatus() == 20) {
            // Max is set before progress so the progress bar does not clamp the current value to
            // an older maximum.
            Andamento.setMax(actualIssue.getDownloadMax());
            Andamento.setProgress(actualIssue.getDownloadActual());
            // Example: 30 of 100 gives 0.3 > 0.2, so the button already offers "view". A max of 0
            // gives NaN with 0 bytes (stays "downloading") and Infinity with more (shows "view").
            float i = actualIssue.getDownloadActual() / (float) actualIssue.getDownloadMax();
            if (i > 0.2) {
                bt.setBackgroundResource(R.drawable.tag_japode);
                bt.setText(getResources().getText(R.string.view));
            } else {
                bt.setBackgroundResource(R.drawable.tag_baixando);
                bt.setText(getResources().getText(R.string.downloading));
            }
            llDownload.setVisibility(View.VISIBLE);
            // Queued or running downloads restart polling; startUpdate does nothing when a timer
            // already exists.
            startUpdate();

        } else if (actualIssue.getDownloadStatus() == 30) {
            bt.setText(getResources().getText(R.string.view));
            bt.setBackgroundResource(R.drawable.tag_ver);
            llDownload.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // AuthenticationFlip gets the first chance to claim the result; after a successful login,
        // update reruns onResume so the button and menu reflect the new state. A user who is not
        // logged in is recorded as a paywall hit and shown the no-permission message. Exceptions
        // here are swallowed.
        if (AuthenticationFlip.activityResult(this, requestCode, resultCode)) {

            try {
                if (AuthenticationFlip.isUserLogged(this)) {
                    LoginUser loginUser = AuthenticationFlip.getUser(this);

                    if (loginUser.getLogged()) {
                        Login(true, loginUser.getNome(), "", loginUser.getEmail(), loginUser, false);
                        update();
                    } else {

                        if (ZemMetrics.isZemMetrics(this)) {
                            ZemMetrics.record(this, "hit paywall", actualIssue, null, null, null, true);
                        }
                        AuthenticationFlip.userNotPermission(this);
                    }

                }
            } catch (Exception e) {

            }

        } else if (requestCode == 1001) {
            // A successful purchase reads the product id from the purchase JSON, looks up the
            // issue with that SKU, marks it bought (buy flag 1), saves it and opens it; any parse
            // or lookup failure is only printed.
            if (resultCode == RESULT_OK) {
                try {
                    int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    Issue issue = datasource.getIssueBySku(sku);

                    issue.setBuy(1);
                    datasource.updateIssuePricePlayBySku(issue);
                    openViewIssue(issue.getDbId());

                } catch (JSONException e) {
                    System.out.print("Failed to parse purchase data.");
                    e.printStackTrace();
                } catch (Exception e) {
                    System.out.print("Failed.");
                    e.printStackTrace();
                }

            } else {
                System.out.print("maven - Ops, result nao ok");
            }
        }

    }

    /**
     * Opens the category of the issue's publication, loaded in onCreate.
     */
    public void openCat(View view) {
        openCategory(category.getCategoryId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check matters because update calls onResume again while the activity is already
        // registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (getResources().getBoolean(R.bool.navigationDrawer)) {

            // With no current category event, a hidden one or one without a menu item, the header
            // shows the default label and drawer colours; otherwise it shows the item's name and
            // colours.
            if (App.currentCategoryEvent == null || App.currentCategoryEvent.visibility == View.GONE || App.currentCategoryEvent.menuItem == null) {
                categoryNameTV.setText(getResources().getString(R.string.lancamentos));
                categoryNameTV.setTextColor(getResources().getColor(R.color.navigationDrawerItemTextColor));
                categoryNameLL.setBackgroundColor(getResources().getColor(R.color.navigationDrawerColor));

            } else {
                categoryNameLL.setVisibility(View.VISIBLE);
                categoryNameTV.setText(App.currentCategoryEvent.menuItem.nome);

                if (App.currentCategoryEvent.menuItem.bgcolor != null) {
                    try {
                        // Color.parseColor throws on a malformed string; the exception is caught
                        // and the previous colour stays.
                        categoryNameLL.setBackgroundColor(Color.parseColor(App.currentCategoryEvent.menuItem.bgcolor));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (App.currentCategoryEvent.menuItem.color != null) {
                    try {
                        categoryNameTV.setTextColor(Color.parseColor(App.currentCategoryEvent.menuItem.color));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        // Rereads the issue and its publication so changes made on other screens or by the
        // downloader reach the button.
        actualIssue = datasource.getIssue(id_issue);
        actualPublish = datasource.getPublish(actualIssue.getIdPublish());
        updateButton();
        // Polling that onStop cancelled resumes here once it has been running.
        if (indownload)
            startUpdate();

        invalidateOptionsMenu();
    }

    /**
     * The first tick runs after 2000 ms, then every 3000 ms on the timer's own thread; the null
     * check keeps a second timer from being created.
     */
    private void startUpdate() {
        if (autoupdate == null) {
            autoupdate = new Timer();
            autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);
            indownload = true;
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared and startUpdate builds
     * a new one next time.
     */
    private void stopUpdate() {
        if (autoupdate != null) {
            autoupdate.cancel();
            autoupdate.purge();
            autoupdate = null;
        }
    }

    @Override
    protected void onStop() {
        // The finally block makes super.onStop run even if unregistering throws; polling stops
        // after both.
        try {
            EventBus.getDefault().unregister(this);

        } finally {
            super.onStop();
        }
        stopUpdate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((MavenFlipApp) getApplicationContext()).onDestroy();
    }

    /**
     * Each tick hops to the UI thread, rereads the issue and keeps the previous one if the lookup
     * returns null or throws. Status 30 shows "view" and hides the progress row; otherwise a ratio
     * above 0.33 offers "view" and, after a tap in this activity, opens the reader once. Example:
     * 40 of 100 gives 0.4, so the reader opens on that tick.
     */
    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (id_issue > 0) {
                        try {
                            Issue issueTemp = datasource.getIssue(id_issue);
                            if (issueTemp != null)
                                actualIssue = issueTemp;
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                        }
                        Andamento.setProgress(actualIssue.getDownloadActual());
                        Andamento.setMax(actualIssue.getDownloadMax());

                        Andamento.setProgress(actualIssue.getDownloadActual());
                        if (actualIssue.getDownloadStatus() == 30) {
                            bt.setBackgroundResource(R.drawable.tag_ver);
                            bt.setText(getResources().getText(R.string.view));
                            llDownload.setVisibility(View.INVISIBLE);
                        } else {
                            float i = (float) actualIssue.getDownloadActual() / actualIssue.getDownloadMax();
                            if (i > 0.33) {
                                bt.setBackgroundResource(R.drawable.tag_japode);
                                bt.setText(getResources().getText(R.string.view));

                                if (startDownload && !opened) {
                                    opened = true;
                                    openViewIssue(actualIssue.getDbId());
                                }
                            } else {
                                bt.setBackgroundResource(R.drawable.tag_baixando);
                                bt.setText(getResources().getText(
                                        R.string.downloading));
                            }
                        }

                    }
                }
            });
        }
    }

    /**
     * Reruns the whole resume path, which is why registration and startUpdate both guard against
     * running twice.
     */
    public void update() {
        onResume();
    }

    /**
     * Runs on the main thread with the same steps as the cancel button: hide the progress row,
     * stop polling, cancel and delete the download, reload the issue and repaint the button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventUpdateDownloadingButton event) {
        ((LinearLayout) this.btCancel.getParent())
                .setVisibility(View.INVISIBLE);
        stopUpdate();
        App.getDownloaderController().cancelDownloadIssue(id_issue);
        App.deleteIssue(id_issue);
        actualIssue = datasource.getIssue(id_issue);
        updateButton();
    }

    /**
     * MAIN_ORDERED queues the handler on the main thread even when the event is posted from it;
     * clicking cancel reuses the cancel button's cleanup.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(EventDiskFull event) {
        Log.d("IssueDetailActivity", "EventDiskFull::ENTROU");
        btCancel.performClick();
    }
}
