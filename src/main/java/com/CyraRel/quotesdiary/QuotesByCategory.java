/*
 * Shows a paged list of quotes for one category, taken from the launching intent's "pos", "cid"
 * and "cname" extras, as a two-column image grid when pos is 1 or a text list otherwise. onCreate
 * picks the layout and scroll listener, then calls loadQuotes, whose callback appends each page to
 * quotes and displayItems and hands them to setupAdapter. displayItems mirrors quotes with null
 * entries inserted as native ad slots, which loadNativeAd fills after the first page. The flags
 * endReached, loadingMore and canLoadMore, shared between the scroll listeners and the fetch
 * callback, decide whether scrolling asks for another page.
 */
package com.CyraRel.quotesdiary;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.CyraRel.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.ads.mediation.facebook.FacebookMediationAdapter;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.startapp.sdk.ads.nativead.NativeAdPreferences;
import com.startapp.sdk.ads.nativead.StartAppNativeAd;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import utils.ApiClient;
import utils.AppConfig;
import utils.EndlessScrollListener;
import utils.UserSession;

import okhttp3.RequestBody;

import java.util.ArrayList;

import app.quotes.ImageQuotesAdapter;
import app.quotes.QuoteListAdapter;

import tasks.FetchQuotesTask;

import listeners.QuoteCallback;

import models.Quote;

public class QuotesByCategory extends AppCompatActivity {

    Toolbar toolbar;

    /**
     * Every quote received so far, in server order, with no ad slots.
     */
    ArrayList<Quote> quotes;
    /**
     * The list the adapters render: the same quotes as quotes, plus null entries where a native ad
     * may be shown.
     */
    ArrayList<Quote> displayItems;
    QuoteListAdapter textAdapter;
    ImageQuotesAdapter imageAdapter;
    LinearLayoutManager layoutManager;
    ProgressBar loader;
    LinearLayout emptyLayout;
    TextView emptyText;
    AppCompatButton retryButton;
    RecyclerView recyclerView;
    ApiClient utils;

    /**
     * Set once a page comes back empty; after that, scrolling only hides the adapter's progress
     * bar.
     */
    Boolean endReached = false;
    /**
     * False until the first scroll-triggered load, so setupAdapter builds a fresh adapter for the
     * first page and only refreshes it for later pages.
     */
    Boolean loadingMore = false;
    /**
     * Only the grid listener reads this; it is true only between a page arriving and the next
     * request starting.
     */
    Boolean canLoadMore = false;
    /**
     * Next page number to request; it grows only after a non-empty page arrives, so a retry asks
     * for the same page again.
     */
    int page = 1;
    /**
     * 1 selects image quotes in a grid; any other value selects text quotes in a list.
     */
    int position;
    String categoryId, categoryName;

    /**
     * When AppConfig.backToHome is set, the flag is cleared, the first tab is selected and
     * MainActivity is started before this screen closes, instead of the normal back behaviour.
     */
    @Override
    public void onBackPressed() {
        if (AppConfig.backToHome){
            AppConfig.backToHome = false;
            AppConfig.selectedTab = "0";
            startActivity(new Intent(QuotesByCategory.this, MainActivity.class));
            finish();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quotes_by_cat);

        // getExtras() is used without a null check, so the launching intent must carry these
        // extras.
        position = getIntent().getExtras().getInt("pos");
        categoryId = getIntent().getExtras().getString("cid");
        categoryName = getIntent().getExtras().getString("cname");

        // A missing name becomes an empty toolbar title.
        if (categoryName == null) {
            categoryName = "";
        }

        toolbar = findViewById(R.id.tb_quotes_by_cat);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(categoryName);

        utils = new ApiClient(QuotesByCategory.this);
        utils.setupWindow(getWindow());
        utils.setupWindowFlags(getWindow());

        displayItems = new ArrayList<>();
        quotes = new ArrayList<>();

        loader = findViewById(R.id.loader);
        emptyLayout = findViewById(R.id.ll_empty);
        emptyText = findViewById(R.id.tv_empty);
        retryButton = findViewById(R.id.btn_empty_try);
        recyclerView = findViewById(R.id.rv_quote_by_cat);
        recyclerView.setHasFixedSize(true);
        LinearLayout adContainer = findViewById(R.id.ll_adView);
        utils.loadBanner(adContainer);

        // The layout manager and the paging trigger both depend on position, and every later
        // branch on position must match the adapter built here.
        if (position == 1) {
            StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    recyclerView.canScrollVertically(1);
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Reached the bottom while scrolling down: canScrollVertically(1) is false and
                    // dy is positive.
                    if (!recyclerView.canScrollVertically(1) && dy > 0) {
                        // No request is made after an empty page, or while a previous page is
                        // still loading or failed.
                        if (endReached || !canLoadMore) {
                            imageAdapter.hideProgressBar();
                        } else {
                            loadingMore = true;
                            // canLoadMore is cleared before the request starts. That blocks
                            // repeated onScrolled calls until onEnd sets it back to true.
                            canLoadMore = false;
                            loader.setVisibility(View.VISIBLE);
                            loadQuotes();
                        }
                    } else {
                        recyclerView.canScrollVertically(-1);
                    }
                }
            });
        } else {
            // The text list pages through EndlessScrollListener, which decides when onLoadMore
            // fires; that page argument is not used, and the activity's own page counter is sent
            // instead.
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    if (!endReached) {
                        loadingMore = true;
                        loadQuotes();
                    } else {
                        textAdapter.hideProgressBar();
                    }

                }
            });
        }

        // Retry repeats the request for the current page after a network or server error.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadQuotes();
            }
        });

        loadQuotes();
    }

    /**
     * The filter item is hidden here; only search is offered, and submitting it opens
     * SearchQuotes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem filter = menu.findItem(R.id.menu_filter);
        filter.setVisible(false);
        MenuItem search = menu.findItem(R.id.search);
        MenuItemCompat.setShowAsAction(search, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) search.getActionView();
        searchView.setOnQueryTextListener(queryListener);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Fetches native ads for the null slots in displayItems and passes them to the active adapter,
     * choosing the ad SDK by AppConfig.adNetwork; an unknown network name loads nothing.
     */
    @SuppressLint("MissingPermission")
    private void loadNativeAd() {
        if (AppConfig.nativeAdsEnabled) {
            // With fewer than 10 rows on the first page, no ads are requested at all.
            if (displayItems.size() < 10) {
                return;
            }
            switch (AppConfig.adNetwork) {
                case "admob":
                case "facebook":
                    // The admob and facebook cases share one AdMob AdLoader; each ad it loads is
                    // handed to whichever adapter matches position.
                    AdLoader adLoader = new AdLoader.Builder(QuotesByCategory.this, AppConfig.adUnitId)
                            .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                                @Override
                                public void onNativeAdLoaded(NativeAd nativeAd) {
                                    try {
                                        if (position == 1) {
                                            imageAdapter.addAdMobAd(nativeAd);
                                        } else {
                                            textAdapter.addAdMobAd(nativeAd);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .build();
                    Bundle extras = new Bundle();
                    // Without personalized consent, "npa" = "1" asks both adapters for
                    // non-personalized ads.
                    if (ConsentInformation.getInstance(QuotesByCategory.this).getConsentStatus() != ConsentStatus.PERSONALIZED) {
                        extras.putString("npa", "1");
                    }
                    // Requests up to 5 native ads in one call.
                    adLoader.loadAds(new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .addNetworkExtrasBundle(FacebookMediationAdapter.class, extras)
                            .build(), 5);
                    break;
                // These networks load nothing here; the adapter is only told that ads may be
                // shown.
                case "wortise":
                case "applovins":
                    if (position == 1) {
                        imageAdapter.setAdsLoaded(true);
                    } else {
                        textAdapter.setAdsLoaded(true);
                    }
                    break;
                // StartApp is asked for 3 ads, and its whole list goes to the adapter once they
                // arrive; a failure is ignored, which leaves the ad slots unfilled.
                case "startapp":
                    StartAppNativeAd startAppAd = new StartAppNativeAd(QuotesByCategory.this);
                    startAppAd.loadAd(new NativeAdPreferences()
                            .setAdsNumber(3)
                            .setAutoBitmapDownload(true)
                            .setPrimaryImageSize(2), new AdEventListener() {
                        @Override
                        public void onReceiveAd(@NonNull Ad ad) {
                            try {
                                if (position == 1) {
                                    imageAdapter.addStartAppAds(startAppAd.getNativeAds());
                                } else {
                                    textAdapter.addStartAppAds(startAppAd.getNativeAds());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailedToReceiveAd(Ad ad) {

                        }
                    });
                    break;
            }
        }
    }

    /**
     * Requests the current page for the category and handles the reply in the FetchQuotesTask
     * callback; with no network it shows the connection error instead.
     */
    private void loadQuotes() {
        if (utils.isNetworkAvailable()) {
            RequestBody request;
            // Image and text quotes use different API actions but the same arguments: page,
            // category id and the signed-in user's id.
            if (position == 1) {
                request = utils.getApiRequest("get_image_quotes_cat_id", page, "", "", "", categoryId, "", "", "", "", "", "", "", "", "", new UserSession(QuotesByCategory.this).getUserId(), "", null);
            } else {
                request = utils.getApiRequest("get_text_quotes_cat_id", page, "", "", "", categoryId, "", "", "", "", "", "", "", "", "", new UserSession(QuotesByCategory.this).getUserId(), "", null);
            }

            FetchQuotesTask task = new FetchQuotesTask(new QuoteCallback() {
                @Override
                public void onStart() {
                    // Blocks the grid listener from starting a second request while this one runs.
                    canLoadMore = false;
                    // The full-screen loader appears only on the first load; later pages keep the
                    // list visible.
                    if (displayItems.size() == 0) {
                        displayItems.clear();
                        recyclerView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.GONE);
                        loader.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onEnd(String status, String errorCode, String message, ArrayList<Quote> items, int totalCount) {
                    // Only status "1" is a usable reply. Within it, errorCode "-2" shows the
                    // message and "-1" shows an unauthorized-access dialog; neither changes the
                    // list.
                    if (status.equals("1")) {
                        if (errorCode.equals("-1") || errorCode.equals("-2")) {
                            if (errorCode.equals("-2")) {
                                utils.showMessage(message);
                            } else {
                                utils.showErrorDialog(getString(R.string.error_unauth_access), message);
                            }
                        } else {
                            // An empty page marks the end. showEmptyState(true, ...) then keeps
                            // the list if earlier pages exist, and shows "no quotes found" only
                            // when nothing was ever loaded.
                            if (items.size() == 0) {
                                endReached = true;
                                try {
                                    if (position == 1) {
                                        imageAdapter.hideProgressBar();
                                    } else {
                                        textAdapter.hideProgressBar();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                showEmptyState(true, getString(R.string.err_no_quotes_found));
                            } else {
                                // quotes is extended before the loop, so within the loop
                                // quotes.size() already counts this whole page, which the
                                // last-slot test relies on.
                                quotes.addAll(items);
                                for (int i = 0; i < items.size(); i++) {
                                    displayItems.add(items.get(i));
                                    if (AppConfig.nativeAdsEnabled) {
                                        // a null entry marks an ad slot after every adInterval quotes, but not after the very last quote
                                        int lastAdSlot = displayItems.lastIndexOf(null);
                                        // Counts quotes since the last null. With adInterval 3,
                                        // the first page gives quote, quote, quote, null at index
                                        // 3, then three more quotes (sizes 5 to 7) and 7 - (3 + 1)
                                        // = 3 adds another null. The slot is skipped only when i
                                        // is the last item of this page and quotes.size() equals
                                        // totalCount.
                                        if (((displayItems.size() - (lastAdSlot + 1)) % AppConfig.adInterval) == 0 && (!(items.size() - 1 == i) || !(quotes.size() == totalCount))) {
                                            displayItems.add(null);
                                        }
                                    }
                                }
                                // The page number advances only here, after a non-empty page.
                                page++;
                                setupAdapter();
                                // Re-enables the grid listener only after the page has been shown.
                                canLoadMore = true;
                            }
                        }
                    } else {
                        // Any status other than "1" replaces the list area with the server error
                        // message.
                        showEmptyState(false, getString(R.string.err_server));
                    }
                    // The loader is hidden after every reply, including error replies.
                    loader.setVisibility(View.GONE);
                }
            }, request);
            task.execute();
        } else {
            showEmptyState(false, getString(R.string.err_internet_not_conn));
            loader.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the adapter on the first page and triggers the ad load there; for later pages the
     * existing adapter, which holds the same displayItems and quotes lists, is only told that the
     * data changed.
     */
    private void setupAdapter() {
        if (!loadingMore) {
            if (position == 1) {
                imageAdapter = new ImageQuotesAdapter(QuotesByCategory.this, false, displayItems, quotes);
                recyclerView.setAdapter(imageAdapter);
            } else {
                textAdapter = new QuoteListAdapter(QuotesByCategory.this, false, displayItems, quotes);
                recyclerView.setAdapter(textAdapter);
            }
            loadNativeAd();
        } else {
            if (position == 1) {
                imageAdapter.notifyDataSetChanged();
            } else {
                textAdapter.notifyDataSetChanged();
            }
        }
        // displayItems is non-empty here, so this reveals the list and hides the empty layout.
        showEmptyState(true, getString(R.string.err_no_quotes_found));
    }

    /**
     * The list is shown only when data is flagged available and at least one row exists; otherwise
     * msg fills the empty layout.
     */
    private void showEmptyState(Boolean dataAvailable, String msg) {
        if (dataAvailable && displayItems.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyText.setText(msg);
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Submitting a query opens SearchQuotes with the query text.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            Intent intent = new Intent(QuotesByCategory.this, SearchQuotes.class);
            intent.putExtra("search", query);
            // SearchQuotes receives position - 1, so the image grid (1) is passed as 0.
            intent.putExtra("pos", position - 1);
            startActivity(intent);
            // Returning false leaves the SearchView to run its default action after the activity
            // starts.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Typing alone does nothing; searching starts only on submit.
            return true;
        }
    };

    @Override
    public void onDestroy() {
        // The image adapter's ads are released when position is 1, and the text adapter's for any
        // other position, which shows the text list.
        if (position == 1 && imageAdapter != null) {
            imageAdapter.destroyAds();
        } else if (textAdapter != null) {
            textAdapter.destroyAds();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so the backToHome rule above applies
        // to it too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
