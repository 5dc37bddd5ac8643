/*
 * Shows a paged, like-ranked feed of image quotes (contentType 0, two-column staggered grid) or
 * text quotes (any other type, linear list), fetched from the server through FetchQuotesTask. Each
 * non-empty page is appended to allQuotes and to displayedQuotes, which also holds null entries as
 * native ad slots, and both lists are handed to the adapter. The first page creates the adapter
 * and requests native ads, while later pages only notify it. Scroll listeners load further pages,
 * gated by canLoadMore and noMoreData, and swipe-to-refresh clears everything and starts again
 * from page 1. Sticky like events replace both lists with the QuoteCache contents, and a submitted
 * search opens SearchQuotes.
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
import com.google.android.gms.ads.nativead.NativeAd;
import com.startapp.sdk.ads.nativead.NativeAdPreferences;
import com.startapp.sdk.ads.nativead.StartAppNativeAd;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import app.quotes.ImageQuotesAdapter;
import app.quotes.QuoteListAdapter;
import org.greenrobot.eventbus.Subscribe;
import tasks.FetchQuotesTask;
import events.EventBusHolder;
import events.LikeChangeEvent;
import okhttp3.RequestBody;
import utils.ApiClient;
import utils.AppConfig;
import utils.EndlessScrollListener;
import utils.QuoteCache;
import utils.UserSession;
import listeners.QuoteCallback;
import models.Quote;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

public class LatestQuotesFragment extends Fragment {
    SwipeToRefresh swipeRefresh;
    private RecyclerView recyclerView;
    private ApiClient apiClient;
    private TextView emptyText;
    private LinearLayout emptyLayout;
    private AppCompatButton retryButton;
    private ProgressBar loader;
    /**
     * loadingMore tells showQuotes whether to build a new adapter (false) or refresh the existing
     * one (true), and noMoreData is set once a page comes back empty so scrolling stops asking for
     * more.
     */
    private Boolean loadingMore = false, noMoreData = false;
    /**
     * 1-based page number sent with each request; it advances only after a non-empty page, so a
     * failed or error reply retries the same page.
     */
    private int page = 1;
    /**
     * Read once from the "someInt" argument in onCreateView; 0 picks image quotes and the
     * staggered grid, and other values pick text quotes.
     */
    private int contentType;
    private LinearLayoutManager layoutManager;

    /**
     * Holds only real quotes, while displayedQuotes holds the same quotes with null ad slots
     * between them; the adapters receive both lists as they are.
     */
    private ArrayList<Quote> allQuotes;
    private ArrayList<Quote> displayedQuotes;

    private ImageQuotesAdapter imageAdapter;
    private QuoteListAdapter textAdapter;
    /**
     * Set false by onStart while a request runs and set true again only after a non-empty page, so
     * an error reply keeps scroll loading blocked until retry or refresh. It is a boxed Boolean
     * and stays null until the first request starts.
     */
    private Boolean canLoadMore;

    /**
     * Runs on swipe-to-refresh: it restores the paging flags and page 1 and empties both lists, so
     * the next successful reply goes through the first-page path and replaces the adapter.
     */
    private void resetAndReload() {
        noMoreData = false;
        canLoadMore = true;
        page = 1;
        // The first page builds a new adapter again, which loads new ads.
        loadingMore = false;
        loader.setVisibility(View.VISIBLE);
        // clear existing rows; no adapter exists yet when no load has succeeded
        allQuotes.clear();
        if (contentType == 0) {
            displayedQuotes.clear();
            if (imageAdapter != null) imageAdapter.notifyDataSetChanged();
        } else {
            displayedQuotes.clear();
            if (textAdapter != null) textAdapter.notifyDataSetChanged();
        }
        loadQuotes();
    }

    @SuppressLint("MissingPermission")
    private void loadAds() {
        if (AppConfig.nativeAdsEnabled) {
            if (displayedQuotes.size() >= 10) {
                switch (AppConfig.adNetwork) {
                    case "wortise":
                    case "applovins":
                        if (contentType == 0) {
                            imageAdapter.setAdsLoaded(true);
                        } else {
                            textAdapter.setAdsLoaded(true);
                        }
                        break;
                    case "facebook":
                    case "admob":
                        // The loaded listener fires once per delivered ad, so each native ad is
                        // added to the adapter separately; an exception from the adapter is
                        // printed and ignored.
                        AdLoader adLoader = new AdLoader.Builder(getActivity(), AppConfig.adUnitId).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(NativeAd nativeAd) {
                                try {
                                    if (contentType == 0) {
                                        imageAdapter.addAdMobAd(nativeAd);
                                    } else {
                                        textAdapter.addAdMobAd(nativeAd);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).build();
                        AdRequest request;
                        Bundle extras = new Bundle();
                        // Without PERSONALIZED consent the request carries "npa" = "1", which asks
                        // for non-personalized ads. The same extras bundle is attached to both the
                        // AdMob and the Facebook mediation adapters.
                        if (ConsentInformation.getInstance(getActivity()).getConsentStatus() != ConsentStatus.PERSONALIZED) {
                            extras.putString("npa", "1");
                        }
                        request = new AdRequest.Builder()
                                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                .addNetworkExtrasBundle(FacebookMediationAdapter.class, extras)
                                .build();
                        // Asks for up to five native ads in one request.
                        adLoader.loadAds(request, 5);
                        break;
                    case "startapp":
                        StartAppNativeAd startAppNativeAd = new StartAppNativeAd(getActivity());
                        // Requests three ads with images downloaded automatically; on success the
                        // whole list from getNativeAds() is passed to the adapter, and a failed
                        // load is ignored.
                        startAppNativeAd.loadAd(new NativeAdPreferences().setAdsNumber(3).setAutoBitmapDownload(true).setPrimaryImageSize(2), new AdEventListener() {
                            @Override
                            public void onReceiveAd(Ad ad) {
                                try {
                                    if (contentType == 0) {
                                        imageAdapter.addStartAppAds(startAppNativeAd.getNativeAds());
                                    } else {
                                        textAdapter.addStartAppAds(startAppNativeAd.getNativeAds());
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
    }

    /**
     * Submitting a query opens SearchQuotes with the text under "search" and the content type
     * under "pos", and returning true marks the submit as handled. Returning false from text
     * changes leaves typing to the SearchView's default handling.
     */
    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            Intent intent = new Intent(getActivity(), SearchQuotes.class);
            intent.putExtra("search", query);
            intent.putExtra("pos", contentType);
            startActivity(intent);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            return false;
        }
    };

    /**
     * Sends the "image_quotes_top_likes" or "text_quotes_top_likes" request for the current page
     * and the session user id. The callback then appends the results and inserts ad slots, or
     * shows an error state. Without a network it stops the refresh spinner and shows the
     * no-connection message with the list hidden, even when rows are already loaded.
     */
    private void loadQuotes() {
        if (apiClient.isNetworkAvailable()) {
            RequestBody request;
            if (contentType == 0) {
                request = apiClient.getApiRequest("image_quotes_top_likes", page, "", "", "", "", "", "", "", "", "", "", "", "", "", new UserSession(getActivity()).getUserId(), "", null);
            } else {
                request = apiClient.getApiRequest("text_quotes_top_likes", page, "", "", "", "", "", "", "", "", "", "", "", "", "", new UserSession(getActivity()).getUserId(), "", null);
            }

            new FetchQuotesTask(new QuoteCallback() {
                @Override
                public void onEnd(String status, String errorCode, String errorMessage, ArrayList<Quote> quotesList, int totalQuotes) {
                    try {
                        // Stops the pull-to-refresh indicator on every reply; any exception here
                        // is swallowed so that the reply is still processed.
                        swipeRefresh.setRefreshing(false);
                    } catch (Exception e) {
                    }
                    // The callback can arrive after the fragment has detached; getActivity() being null
                    // means there is no context, so views and strings are left untouched.
                    if (getActivity() != null) {
                        // Only status equal to "1" counts as a server reply; any other value shows the
                        // server error state.
                        if (status.equals("1")) {
                            // Error codes -1 and -2 mark error replies, handled in the else
                            // branch; any other code carries quote data.
                            if (!errorCode.equals("-1") && !errorCode.equals("-2")) {
                                // An empty page sets noMoreData and hides the adapter's footer
                                // progress bar. When no adapter exists yet, the resulting
                                // exception is caught. showEmptyState(true, ...) then keeps the
                                // list visible if rows already exist and shows the no-quotes
                                // message only when there are none.
                                if (quotesList.size() == 0) {
                                    noMoreData = true;
                                    try {
                                        if (contentType == 0) {
                                            imageAdapter.hideProgressBar();
                                        } else {
                                            textAdapter.hideProgressBar();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    showEmptyState(true, getString(R.string.err_no_quotes_found));
                                } else {
                                    allQuotes.addAll(quotesList);
                                    // Worked example with adInterval 5, a first page of 10 quotes
                                    // and totalQuotes 30. After quote index 4 the list size is 5
                                    // with no null, and 5 - 0 = 5, which is divisible by 5, so a
                                    // slot is added (size 6). After index 9 the size is 11 and the
                                    // last null is at 5, so 11 - 6 = 5 adds another slot, because
                                    // allQuotes (10) is still below 30. An adInterval of 0 would
                                    // throw ArithmeticException on the modulo.
                                    for (int i = 0; i < quotesList.size(); i++) {
                                        displayedQuotes.add(quotesList.get(i));
                                        if (AppConfig.nativeAdsEnabled) {
                                            // a null entry marks a native ad slot
                                            int lastNullIndex = displayedQuotes.lastIndexOf(null);
                                            // Counts the quotes added since the last ad slot; with
                                            // adInterval 5, an ad slot follows every fifth
                                            // quote, and lastIndexOf(null) of -1 makes the first
                                            // count start at index 0.
                                            if ((displayedQuotes.size() - (lastNullIndex + 1)) % AppConfig.adInterval == 0) {
                                                // Skips the ad slot after the very last quote of the
                                                // whole result set, so the list never ends on an ad;
                                                // totalQuotes is taken as the total the server reports.
                                                if ((quotesList.size() - 1) != i || (allQuotes.size() != totalQuotes)) {
                                                    displayedQuotes.add(null);
                                                }
                                            }
                                        }
                                    }

                                    // The page advances only here, and showQuotes must run after
                                    // the lists are filled because a new adapter is built from
                                    // them. canLoadMore is re-enabled last, after the rows are in
                                    // place.
                                    page++;
                                    showQuotes();
                                    canLoadMore = true;
                                }
                            } else {
                                // errorCode is either -1 or -2
                                if (errorCode.equals("-2")) {
                                    // -2 shows the server's message as a plain notice, while -1
                                    // shows it in an unauthorized-access dialog. Both leave the
                                    // lists and canLoadMore unchanged.
                                    apiClient.showMessage(errorMessage);
                                } else {
                                    apiClient.showErrorDialog(getString(R.string.error_unauth_access), errorMessage);
                                }
                            }
                        } else {
                            // Any status other than "1" calls showEmptyState(false, ...), which
                            // hides the list and shows the server error even if earlier pages are
                            // loaded.
                            showEmptyState(false, getString(R.string.err_server));
                        }
                        // The central loader is hidden after every reply that arrives while the
                        // fragment is attached, whatever its outcome.
                        loader.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onStart() {
                    // Blocks scroll-triggered loads while this request is in flight. On a first
                    // load with no rows, it hides both the list and the empty layout and shows
                    // only the loader.
                    canLoadMore = false;
                    if (displayedQuotes.size() == 0) {
                        displayedQuotes.clear();
                        recyclerView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.GONE);
                        loader.setVisibility(View.VISIBLE);
                    }
                }
            }, request).execute();
        } else {
            swipeRefresh.setRefreshing(false);
            showEmptyState(false, getString(R.string.err_internet_not_conn));
            loader.setVisibility(View.GONE);
        }
    }

    /**
     * When loadingMore is false, which is true of the first page and of each refresh, it builds a
     * new adapter over the same list instances, attaches it and then requests ads, which need that
     * adapter to exist. When loadingMore is true, set by the scroll listeners, it only notifies
     * the current adapter. The final call makes the list visible when displayedQuotes has rows.
     */
    private void showQuotes() {
        if (!loadingMore) {
            if (contentType == 0) {
                imageAdapter = new ImageQuotesAdapter(getActivity(), false, displayedQuotes, allQuotes);
                recyclerView.setAdapter(imageAdapter);
            } else {
                textAdapter = new QuoteListAdapter(getActivity(), false, displayedQuotes, allQuotes);
                recyclerView.setAdapter(textAdapter);
            }

            // Load ads after adapter creation
            loadAds();
        } else {
            if (contentType == 0) {
                imageAdapter.notifyDataSetChanged();
            } else {
                textAdapter.notifyDataSetChanged();
            }
        }

        // Passing showIfEmpty true shows the list when rows exist, otherwise the no-quotes message.
        showEmptyState(true, getString(R.string.err_no_quotes_found));
    }

    /**
     * showIfEmpty false always shows the empty layout with msg, even when rows are present.
     */
    private void showEmptyState(Boolean showIfEmpty, String msg) {
        if (showIfEmpty && displayedQuotes.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyText.setText(msg);
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Releases ads held by the adapter for this content type. No adapter exists when no page
        // ever loaded, and a type other than 0 or 1 releases nothing.
        if (contentType == 0 && imageAdapter != null) {
            imageAdapter.destroyAds();
        } else if (contentType == 1 && textAdapter != null) {
            textAdapter.destroyAds();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        // Registers for like events while visible; the matching unregister is in onStop.
        super.onStart();
        EventBusHolder.getBus().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering here stops like events from reaching the fragment while it is not visible.
        // Because the subscription is sticky, an event posted meanwhile is delivered again on the
        // next register.
        EventBusHolder.getBus().unregister(this); // Clean up
        super.onStop();
    }

    /**
     * Sticky delivery on the main thread means a like posted while this fragment was stopped
     * arrives as soon as onStart registers it. An event counts only when its type matches the
     * content type: "image" with 0, "text" with 1. When the quote at the event's position in
     * allQuotes has the event's id, both lists are replaced from QuoteCache and the adapter is
     * notified. A matching event is removed whether or not the id matched, and so is any event
     * arriving while detached. A non-matching event stays sticky for other subscribers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLikeChange(LikeChangeEvent event) {
        try {
            if (getActivity() != null) {
                if (!event.getType().equals("text") || contentType != 1) {
                    if (!event.getType().equals("image") || contentType != 0) {
                        // Not relevant

                    } else {
                        // The position indexes allQuotes, which has no ad slots, while
                        // getQuotesWithAds() refills displayedQuotes with ad slots included. Both
                        // lists are cleared and refilled in place so the adapter keeps the same
                        // list objects.
                        if (allQuotes.get(event.getPosition()).getId().equals(event.getQuoteId())) {
                            allQuotes.clear();
                            allQuotes.addAll(QuoteCache.getInstance().getQuotes());

                            displayedQuotes.clear();
                            displayedQuotes.addAll(QuoteCache.getInstance().getQuotesWithAds());

                            imageAdapter.notifyDataSetChanged();
                        }
                        EventBusHolder.getBus().removeStickyEvent(event); // Remove sticky event
                    }

                } else {
                    if (allQuotes.get(event.getPosition()).getId().equals(event.getQuoteId())) {
                        allQuotes.clear();
                        allQuotes.addAll(QuoteCache.getInstance().getQuotes());

                        displayedQuotes.clear();
                        displayedQuotes.addAll(QuoteCache.getInstance().getQuotesWithAds());

                        textAdapter.notifyDataSetChanged();
                    }
                    EventBusHolder.getBus().removeStickyEvent(event); // Remove sticky event

                }
            } else {
                EventBusHolder.getBus().removeStickyEvent(event); // Remove sticky event
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on an existing instance, it returns a new fragment whose "someInt" argument carries
     * the content type that onCreateView reads.
     */
    public LatestQuotesFragment newInstance(int contentType) {
        LatestQuotesFragment f = new LatestQuotesFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("someInt", contentType);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items that other fragments or the host added from piling up with
        // this search item. This callback runs only because onCreateView calls
        // setHasOptionsMenu(true).
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        menu.findItem(R.id.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(searchListener);

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_latest, container, false);

        // Initialize the SwipeRefreshLayout
        swipeRefresh = rootView.findViewById(R.id.refresh);

        apiClient = new ApiClient(getActivity());
        Bundle bundle = getArguments();

        // Defaults to image quotes (0) when no type was supplied; getArguments() must not be null here.
        contentType = bundle.getInt("someInt", 0);
        // Fresh lists and flags on each view creation, so a recreated view starts again from page
        // 1 with no adapter until the first reply.
        displayedQuotes = new ArrayList<>();
        allQuotes = new ArrayList<>();
        page = 1;
        noMoreData = false;
        loadingMore = false;

        loader = rootView.findViewById(R.id.loader);
        emptyLayout = rootView.findViewById(R.id.ll_empty);
        emptyText = rootView.findViewById(R.id.tv_empty);
        retryButton = rootView.findViewById(R.id.btn_empty_try);
        recyclerView = rootView.findViewById(R.id.rv_latest);
        // The RecyclerView's own size does not depend on its content, which lets it skip
        // re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);

        if (contentType == 0) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(staggeredGridLayoutManager);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    recyclerView.canScrollVertically(1);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // reached the bottom while scrolling down
                    if (!recyclerView.canScrollVertically(1) && dy > 0) {
                        // At the bottom with no more data, or while a request runs, this only
                        // hides the footer progress. Otherwise it sets loadingMore so that
                        // showQuotes refreshes the existing adapter instead of replacing it, and
                        // closes canLoadMore before loading so that repeated scroll events cannot
                        // start a second request.
                        if (noMoreData || !canLoadMore) {
                            imageAdapter.hideProgressBar();
                        } else {
                            loadingMore = true;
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
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            // The page argument passed in is not used; requests always use the fragment's own page
            // field, which advances only on non-empty replies.
            recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    if (noMoreData || !canLoadMore) {
                        textAdapter.hideProgressBar();
                    } else {
                        loadingMore = true;
                        canLoadMore = false;
                        loader.setVisibility(View.VISIBLE);
                        loadQuotes();
                    }
                }
            });

        }
        // Retry repeats the request for the current page without resetting the lists or flags.
        retryButton.setOnClickListener(v -> loadQuotes());
        loadQuotes();

        // Pull-to-refresh discards all loaded quotes and ad slots and starts again from page 1.
        swipeRefresh.setOnRefreshListener(() -> resetAndReload());

        setHasOptionsMenu(true);
        return rootView;
    }
}
