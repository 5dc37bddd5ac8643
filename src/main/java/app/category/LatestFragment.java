/*
 * Shows a paged list of the latest quotes: image quotes in a two-column staggered grid when the
 * argument is 0, and text quotes in a linear list otherwise. loadQuotes posts a request for the
 * current page through FetchQuotesTask. Its callback appends the results to cachedQuotes, and also
 * to quotes with null ad slots mixed in, then calls setupAdapter. setupAdapter builds a fresh
 * adapter and loads native ads for a first page, or notifies the existing adapter when loadingMore
 * is set. Scroll listeners set loadingMore and clear canLoadMore before each next-page load, swipe
 * refresh resets everything to page 1, and while started the fragment reloads both lists from
 * QuoteCache on like events.
 */
package app.category;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.CyraRel.R;
import com.CyraRel.quotesdiary.SearchQuotes;
import com.CyraRel.utils.SwipeToRefresh;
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

import events.EventBusHolder;
import events.LikeChangeEvent;
import listeners.QuoteCallback;
import models.Quote;
import okhttp3.RequestBody;
import app.quotes.ImageQuotesAdapter;
import app.quotes.QuoteListAdapter;
import tasks.FetchQuotesTask;
import utils.ApiClient;
import utils.AppConfig;
import utils.EndlessScrollListener;
import utils.QuoteCache;
import utils.UserSession;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LatestFragment extends Fragment {
    private RecyclerView recyclerView;

    private ImageQuotesAdapter imageAdapter;
    private QuoteListAdapter textAdapter;

    /**
     * Display list of quotes plus null entries that mark native-ad slots; it is passed to each
     * adapter as the list to show.
     */
    private ArrayList<Quote> quotes;
    /**
     * Quotes only, without ad slots; its size is compared with the server's total to detect the
     * last page, and like events index into it by position.
     */
    private ArrayList<Quote> cachedQuotes;
    /**
     * Next page to request; it advances only after a non-empty page, so an empty or failed
     * response leaves it unchanged.
     */
    private int page;

    /**
     * noMoreData is set by an empty page and blocks further scroll loads; canLoadMore is false
     * while a request is in flight and until a non-empty page arrives or a refresh runs;
     * loadingMore makes setupAdapter notify rather than rebuild.
     */
    private Boolean noMoreData, loadingMore, canLoadMore;

    /**
     * 0 selects image quotes; any other value selects text quotes. Read from the arguments in
     * onCreateView.
     */
    private int quoteType;

    private ProgressBar progressBar;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private ApiClient repository;

    SwipeToRefresh swipeRefresh;
    AppCompatButton retryButton;
    private LinearLayoutManager layoutManager;

    /**
     * canLoadMore starts false, so scrolling cannot request a page until the first load succeeds.
     */
    public LatestFragment() {
        this.noMoreData = false;
        this.loadingMore = false;
        this.canLoadMore = false;
        this.page = 1;
    }

    /**
     * Run by swipe refresh. It resets paging so loadQuotes fetches page 1, and it clears both
     * lists and notifies any existing adapter so the screen empties before the new adapter is
     * built.
     */
    private void refreshQuotes() {
        noMoreData = false;
        canLoadMore = true;

        page = 1;
        // The first page builds a new adapter again, which loads new ads.
        loadingMore = false;
        progressBar.setVisibility(View.VISIBLE);

        cachedQuotes.clear();
        // No adapter exists yet when no load has succeeded.
        if (quoteType == 0) {
            quotes.clear();
            if (imageAdapter != null) imageAdapter.notifyDataSetChanged();
        } else {
            quotes.clear();
            if (textAdapter != null) textAdapter.notifyDataSetChanged();
        }

        loadQuotes();
    }

    /**
     * Without network it only stops the refresh spinner and shows the no-internet message.
     * Otherwise it sends a request for the current page, carrying the user id from UserSession and
     * empty strings in the other fields.
     */
    private void loadQuotes() {
        if (repository.isNetworkAvailable()) {
            RequestBody quoteRequest;
            if (quoteType == 0) {
                // The endpoint name depends on quoteType; the page number and user id are the only
                // other values filled in.
                quoteRequest = repository.getApiRequest("image_quotes_latest", page, "", "", "", "", "", "", "", "", "", "", "", "", "", new UserSession(getContext()).getUserId(), "", null);
            } else {
                quoteRequest = repository.getApiRequest("text_quotes_latest", page, "", "", "", "", "", "", "", "", "", "", "", "", "", new UserSession(getContext()).getUserId(), "", null);
            }

            // onStart runs before the request and clears canLoadMore so a second scroll cannot
            // start another load; onEnd receives the outcome.
            FetchQuotesTask task = new FetchQuotesTask(new QuoteCallback() {
                @Override
                public void onEnd(String status, String errorCode, String errorMessage, ArrayList<Quote> quotesList, int totalQuotes) {
                    // Any exception from stopping the refresh spinner is swallowed, so the result
                    // is still handled.
                    try {
                        swipeRefresh.setRefreshing(false);
                    } catch (Exception ignored) {
                    }

                    // Results are dropped when the fragment is detached, since getString and the
                    // adapters need a context; the loader is still hidden at the end.
                    if (getContext() != null) {
                        // Any status other than "1" shows the server error in the empty layout and
                        // hides the list, even when earlier pages are already loaded.
                        if (status.equals("1")) {
                            // "-2" and "-1" in errorCode are account-level rejections, not page results.
                            // They are routed to the blocked and unauthorized dialogs below, and
                            // the list is left untouched.
                            if (!errorCode.equals("-1") && !errorCode.equals("-2")) {
                                // An empty page ends paging. When no adapter exists yet, for
                                // example when the first page is empty, the hideProgressBar call
                                // throws and the exception is caught. updateEmptyState then keeps
                                // the list visible if quotes are already shown, and otherwise
                                // shows the no-quotes message.
                                if (quotesList.size() == 0) {
                                    noMoreData = true;
                                    try {
                                        if (quoteType == 0) {
                                            imageAdapter.hideProgressBar();
                                        } else {
                                            textAdapter.hideProgressBar();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    updateEmptyState(true, getString(R.string.err_no_quotes_found));
                                } else {
                                    cachedQuotes.addAll(quotesList);

                                    // a null entry reserves a slot for a native ad every adInterval quotes
                                    for (int i = 0; i < quotesList.size(); i++) {
                                        quotes.add(quotesList.get(i));

                                        try {
                                            if (AppConfig.nativeAdsEnabled) {
                                                int lastIndex = quotes.lastIndexOf(null);
                                                int quotesCount = quotes.size();

                                                // Counts the quotes added since the last slot, where
                                                // lastIndexOf returns -1 when there is none. With
                                                // adInterval 5, the fifth quote gives size 5 and 5 -
                                                // 0 = 5, so a null lands at index 5. The tenth quote
                                                // gives size 11 and 11 - 6 = 5, so another null
                                                // follows. Because the count uses the whole list, it
                                                // carries across pages. An adInterval of 0 throws
                                                // here, and the exception is caught, so no slots are
                                                // added.
                                                if ((quotesCount - (lastIndex + 1)) % AppConfig.adInterval == 0) {
                                                    // cachedQuotes already holds this whole batch, so
                                                    // equality with totalQuotes means the server has
                                                    // nothing more, and the list does not end on an
                                                    // empty slot.
                                                    if (! (i == quotesList.size() - 1 && cachedQuotes.size() == totalQuotes)) { // if not last item, and not last quote page
                                                        quotes.add(null);
                                                    }
                                                }
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    page++;
                                    // setupAdapter rebuilds or notifies the adapter depending on
                                    // loadingMore.
                                    setupAdapter();

                                    // Scroll loading is re-enabled only after the batch is in the
                                    // list and shown.
                                    canLoadMore = true;
                                }
                            } else {
                                if (errorCode.equals("-2")) {
                                    repository.showMessage(errorMessage);
                                } else {
                                    repository.showErrorDialog(getString(R.string.error_unauth_access), errorMessage);
                                }
                            }
                        } else {
                            updateEmptyState(false, getString(R.string.err_server));
                        }
                    }

                    // The full-screen loader is hidden on every outcome, including when the
                    // fragment is detached.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onStart() {
                    canLoadMore = false;

                    // The full-screen loader appears only when nothing is listed yet; for
                    // next-page loads the scroll listeners show it before calling loadQuotes.
                    if (quotes.size() == 0) {
                        recyclerView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }, quoteRequest);

            task.execute();
        } else {
            swipeRefresh.setRefreshing(false);
            updateEmptyState(false, getString(R.string.err_internet_not_conn));
            progressBar.setVisibility(View.GONE);
        }
    }

    @SuppressLint("MissingPermission")
    private void loadNativeAds() {
        if (AppConfig.nativeAdsEnabled) {
            if (quotes.size() >= 10) {
                switch (AppConfig.adNetwork) {
                    case "admob":
                    case "facebook":
                        AdLoader nativeAdLoader = new AdLoader.Builder(getContext(), AppConfig.adUnitId)
                                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                                    @Override
                                    public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
                                        try {
                                            if (quoteType == 0) {
                                                imageAdapter.addAdMobAd(nativeAd);
                                            } else {
                                                textAdapter.addAdMobAd(nativeAd);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }).build();
                        Bundle extras = new Bundle();
                        // Without personalized consent, the "npa" extra requests non-personalized
                        // ads, and the same bundle goes to both mediation adapters.
                        if (ConsentInformation.getInstance(getContext()).getConsentStatus() != ConsentStatus.PERSONALIZED) {
                            extras.putString("npa", "1");
                        }

                        AdRequest request = new AdRequest.Builder()
                                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                .addNetworkExtrasBundle(FacebookMediationAdapter.class, extras)
                                .build();
                        nativeAdLoader.loadAds(request, 5);

                        break;
                    case "startapp":
                        StartAppNativeAd startAppAd = new StartAppNativeAd(getContext());
                        startAppAd.loadAd(new NativeAdPreferences()
                                .setAdsNumber(3)
                                .setAutoBitmapDownload(true)
                                .setPrimaryImageSize(2), new AdEventListener() {
                            @Override
                            public void onReceiveAd(Ad ad) {
                                // An adapter that is missing or fails is caught here; a failed
                                // StartApp load is ignored.
                                try {
                                    if (quoteType == 0) {
                                        imageAdapter.addStartAppAds(startAppAd.getNativeAds());
                                    } else {
                                        textAdapter.addStartAppAds(startAppAd.getNativeAds());
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailedToReceiveAd(Ad ad) {
                            }
                        });

                        break;
                    case "wortise":
                    case "applovins":
                        if (quoteType == 0) {
                            imageAdapter.setAdsLoaded(true);
                        } else {
                            textAdapter.setAdsLoaded(true);
                        }
                        break;
                }
            }
        }
    }

    /**
     * loadingMore stays true from the first scroll load until a refresh, so every later page only
     * notifies the current adapter, and ads load again only after a first-page rebuild.
     */
    private void setupAdapter() {
        if (!loadingMore) {
            if (quoteType == 0) {
                imageAdapter = new ImageQuotesAdapter(getContext(), false, quotes, cachedQuotes);
                recyclerView.setAdapter(imageAdapter);
            } else {
                textAdapter = new QuoteListAdapter(getContext(), false, quotes, cachedQuotes);
                recyclerView.setAdapter(textAdapter);
            }

            loadNativeAds();
        } else {
            if (quoteType == 0) {
                imageAdapter.notifyDataSetChanged();
            } else {
                textAdapter.notifyDataSetChanged();
            }
        }

        updateEmptyState(true, getString(R.string.err_no_quotes_found));
    }

    /**
     * With showIfEmpty true, a non-empty list is shown and an empty one shows msg. With false, msg
     * always replaces the list, even when quotes are loaded.
     */
    private void updateEmptyState(Boolean showIfEmpty, String msg) {
        if (showIfEmpty && quotes.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyText.setText(msg);
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Releases the ads held by whichever adapter matches the current quote type.
     */
    @Override
    public void onDestroyView() {
        if (quoteType == 0 && imageAdapter != null) {
            imageAdapter.destroyAds();
        } else if (quoteType == 1 && textAdapter != null) {
            textAdapter.destroyAds();
        }
        super.onDestroyView();
    }

    /**
     * Registering while started means the sticky like subscription also delivers an event posted
     * while this fragment was stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBusHolder.getBus().register(this);
    }

    @Override
    public void onStop() {
        EventBusHolder.getBus().unregister(this);
        super.onStop();
    }

    /**
     * Handles only events whose type matches this fragment. It checks that the same quote id still
     * sits at that position in cachedQuotes, then replaces both lists from QuoteCache and
     * refreshes the adapter. The sticky event is removed on every handled path, including when an
     * exception is thrown, such as an out-of-range position. An event for the other type stays
     * sticky so the fragment of that type can still consume it.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLikeChange(LikeChangeEvent ev) {
        try {
            if (getContext() != null) {
                if (ev.getType().equals("text") && quoteType == 1) {
                    if (cachedQuotes.get(ev.getPosition()).getId().equals(ev.getQuoteId())) {
                        cachedQuotes.clear();
                        cachedQuotes.addAll(QuoteCache.getInstance().getQuotes());

                        quotes.clear();
                        quotes.addAll(QuoteCache.getInstance().getQuotesWithAds());

                        textAdapter.notifyDataSetChanged();
                    }
                    EventBusHolder.getBus().removeStickyEvent(ev);
                } else if (ev.getType().equals("image") && quoteType == 0) {

                    if (cachedQuotes.get(ev.getPosition()).getId().equals(ev.getQuoteId())) {
                        cachedQuotes.clear();
                        cachedQuotes.addAll(QuoteCache.getInstance().getQuotes());

                        quotes.clear();
                        quotes.addAll(QuoteCache.getInstance().getQuotesWithAds());

                        imageAdapter.notifyDataSetChanged();
                    }
                    EventBusHolder.getBus().removeStickyEvent(ev);
                }
            } else {
                EventBusHolder.getBus().removeStickyEvent(ev);
            }
        } catch (Exception e) {
            EventBusHolder.getBus().removeStickyEvent(ev);
        }
    }

    /**
     * Called on an instance, but it returns a new fragment whose arguments hold quoteType under
     * "someInt", which onCreateView reads back with a default of 0.
     */
    public LatestFragment newInstance(int quoteType) {
        LatestFragment fragment = new LatestFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", quoteType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clears any items already in the menu before adding the search item; this callback runs
     * because onCreateView calls setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(searchListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Submitting a query opens SearchQuotes with the query and this fragment's quoteType as "pos";
     * returning false from text changes leaves typing to the default handling.
     */
    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            Intent intent = new Intent(getContext(), SearchQuotes.class);
            intent.putExtra("search", query);
            intent.putExtra("pos", quoteType);
            startActivity(intent);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }
    };

    /**
     * Requires arguments as set by newInstance, since getArguments() is dereferenced without a
     * check.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_latest, container, false);

        swipeRefresh = rootView.findViewById(R.id.refresh);

        repository = new ApiClient(getContext());

        quoteType = getArguments().getInt("someInt", 0);
        quotes = new ArrayList<>();
        cachedQuotes = new ArrayList<>();
        page = 1;
        noMoreData = false;
        loadingMore = false;

        progressBar = rootView.findViewById(R.id.loader);
        emptyLayout = rootView.findViewById(R.id.ll_empty);
        emptyText = rootView.findViewById(R.id.tv_empty);
        retryButton = rootView.findViewById(R.id.btn_empty_try);
        recyclerView = rootView.findViewById(R.id.rv_latest);

        recyclerView.setHasFixedSize(true);

        // For the grid, the bottom is detected directly: canScrollVertically(1) is false while dy
        // > 0 means the list cannot move further down during a downward scroll.
        if (quoteType == 0) {
            StaggeredGridLayoutManager staggeredGridLayoutManager =
                    new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

            recyclerView.setLayoutManager(staggeredGridLayoutManager);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    recyclerView.canScrollVertically(1);
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    if (!recyclerView.canScrollVertically(1) && dy > 0) {
                        // reached the bottom: load the next page if there is one
                        if (!noMoreData && canLoadMore) {
                            loadingMore = true;
                            canLoadMore = false;

                            progressBar.setVisibility(View.VISIBLE);
                            loadQuotes();
                        } else {
                            // At the bottom with no load allowed, the adapter's footer progress
                            // bar is hidden.
                            imageAdapter.hideProgressBar();
                        }
                    } else {
                        recyclerView.canScrollVertically(-1);
                    }
                }
            });

        } else {
            layoutManager = new LinearLayoutManager(getContext());

            recyclerView.setLayoutManager(layoutManager);

            // EndlessScrollListener decides when to call onLoadMore; its page argument is ignored,
            // and the fragment's own page field is used.
            recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    if (!noMoreData && canLoadMore) {
                        loadingMore = true;
                        canLoadMore = false;

                        progressBar.setVisibility(View.VISIBLE);
                        loadQuotes();
                    } else {
                        // When no load is allowed, the text adapter's footer progress bar is
                        // hidden.
                        textAdapter.hideProgressBar();
                    }
                }
            });
        }

        // Retry reloads the current page without clearing the lists or resetting the flags.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadQuotes();
            }
        });

        // The first page loads when the view is created. Later lifecycle recreations reload from
        // page 1 because the lists and paging are reset above.
        loadQuotes();
        // A pull-to-refresh discards the loaded pages and starts again from page 1.
        swipeRefresh.setOnRefreshListener(() -> refreshQuotes());

        setHasOptionsMenu(true);

        return rootView;
    }
}
