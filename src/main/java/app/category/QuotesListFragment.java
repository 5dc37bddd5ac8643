/*
 * Lists popular quotes page by page from the API, either as image quotes in a two-column staggered
 * grid or as text quotes in a vertical list, chosen by the int stored under "someInt" in the
 * arguments. loadQuotes sends the request, and its callback appends the results to quotes and to
 * displayedItems, which also holds null ad slots. showQuotes then builds an adapter on a first
 * load or refreshes it on later loads, and native ads are requested only when an adapter is built.
 * Scrolling to the bottom sets loadingMore and calls loadQuotes again, and like events from the
 * bus replace both lists from QuoteCache.
 */
package app.category;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import app.quotes.ImageQuotesAdapter;
import app.quotes.QuoteListAdapter;

import utils.ApiClient;
import utils.AppConfig;
import utils.EndlessScrollListener;
import utils.QuoteCache;
import utils.UserSession;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tasks.FetchQuotesTask;

import events.EventBusHolder;
import events.LikeChangeEvent;

import listeners.QuoteCallback;

import models.Quote;

public class QuotesListFragment extends Fragment {

    private ApiClient repository;
    /**
     * Holds only real quotes, in server order. Its size is compared with the server's total count
     * when ad slots are placed.
     */
    private ArrayList<Quote> quotes;
    /**
     * canLoadMore starts null and is set to false by the request's onStart before any result
     * arrives. loadingMore decides whether showQuotes builds a new adapter or refreshes the
     * current one. endReached turns true once a page comes back empty.
     */
    private Boolean canLoadMore,
            loadingMore = false,
            endReached = false;
    private RecyclerView recyclerView;
    private ProgressBar loader;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private AppCompatButton retryButton;
    /**
     * The next page to request. It starts at 1 and goes up by one after each non-empty page.
     */
    private int page = 1;
    private LinearLayoutManager layoutManager;
    private QuoteListAdapter textAdapter;
    private ImageQuotesAdapter imageAdapter;
    /**
     * 0 for image quotes and 1 for text quotes. It picks the request action, the layout manager,
     * the adapter and which bus events are handled.
     */
    private int mode;
    /**
     * Quotes as shown, with a null wherever an ad goes. Both adapters receive this list together
     * with quotes.
     */
    private ArrayList<Quote> displayedItems;
    private final Handler handler = new Handler();

    @SuppressLint("MissingPermission")
    private void loadNativeAd() {
        // Ads are requested only once there are at least 10 displayed entries, null slots
        // included.
        if (AppConfig.nativeAdsEnabled && displayedItems.size() >= 10) {
            switch (AppConfig.adNetwork) {
                case "startapp":
                    StartAppNativeAd startAppNativeAd = new StartAppNativeAd(getContext());
                    // StartApp is asked for 3 ads, and the received batch goes to the adapter that
                    // matches mode.
                    startAppNativeAd.loadAd(new NativeAdPreferences()
                            .setAdsNumber(3)
                            .setAutoBitmapDownload(true)
                            .setPrimaryImageSize(2), new AdEventListener() {
                        @Override
                        public void onReceiveAd(Ad ad) {
                            try {
                                if (mode == 0) {
                                    imageAdapter.addStartAppAds(startAppNativeAd.getNativeAds());
                                } else
                                    textAdapter.addStartAppAds(startAppNativeAd.getNativeAds());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailedToReceiveAd(Ad ad) {
                        }
                    });
                    break;
                case "admob":
                case "facebook":
                    AdLoader nativeAdLoader = new AdLoader.Builder(getContext(), AppConfig.adUnitId).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            try {
                                if (mode == 0)
                                    imageAdapter.addAdMobAd(nativeAd);
                                else
                                    textAdapter.addAdMobAd(nativeAd);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).build();
                    Bundle extras = new Bundle();
                    // Without personalized consent, npa=1 asks for non-personalized ads. The same
                    // extras go to both the AdMob and the Facebook mediation adapters.
                    if (ConsentInformation.getInstance(getContext()).getConsentStatus() != ConsentStatus.PERSONALIZED) {
                        extras.putString("npa", "1");
                    }
                    // Up to 5 native ads are requested, and each loaded ad is handed to the
                    // adapter for the current mode.
                    nativeAdLoader.loadAds(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).addNetworkExtrasBundle(FacebookMediationAdapter.class, extras).build(), 5);
                    break;
                case "wortise":
                case "applovins":
                    // Nothing is fetched for these networks in this class; only the adapter's flag
                    // is set.
                    if (mode == 0) {
                        imageAdapter.setAdsLoaded(true);
                    } else
                        textAdapter.setAdsLoaded(true);
                    break;
            }
        }
    }

    /**
     * With no network the error state replaces the list. Otherwise a request for the current page
     * is built and FetchQuotesTask runs it, and the callback handles the result.
     */
    private void loadQuotes() {
        if (repository.isNetworkAvailable()) {
            RequestBody quoteRequest;
            if (mode == 0) {
                // Only the action name, the page and the user id differ between the two modes; the
                // other arguments are left empty.
                quoteRequest = repository.getApiRequest("image_quotes_popular", page, "", "", "", "", "", "", "", "", "", "", "", "", "",
                        new UserSession(getContext()).getUserId(), "", null);
            } else {
                quoteRequest = repository.getApiRequest("text_quotes_popular", page, "", "", "", "", "", "", "", "", "", "", "", "", "",
                        new UserSession(getContext()).getUserId(), "", null);
            }
            FetchQuotesTask task = new FetchQuotesTask(new QuoteCallback() {
                @Override
                public void onEnd(String status, String errorCode, String message, ArrayList<Quote> quotesList, int totalCount) {
                    // A callback that arrives after the fragment has been detached is dropped.
                    if (getContext() != null) {
                        if (status.equals("1")) {
                            // When status is "1", error code -2 shows the server message and -1
                            // shows it in a dialog titled as unauthorized access. Any other code
                            // is treated as data.
                            if (errorCode.equals("-1") || errorCode.equals("-2")) {
                                if (errorCode.equals("-2")) {
                                    repository.showMessage(message);
                                } else
                                    repository.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else {
                                if (quotesList.size() == 0) {

                                    // An empty page ends paging. The message that follows appears
                                    // only if nothing was displayed before, because showEmptyState
                                    // hides it whenever displayedItems has entries.
                                    endReached = true;
                                    try {
                                        if (mode == 0)
                                            imageAdapter.hideProgressBar();
                                        else
                                            textAdapter.hideProgressBar();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    showEmptyState(true, getString(R.string.err_no_quotes_found));
                                } else {
                                    // quotes receives the whole batch before the loop runs, so the
                                    // check below compares the full loaded count, not the count up
                                    // to i.
                                    quotes.addAll(quotesList);
                                    for (int i = 0; i < quotesList.size(); i++) {
                                        displayedItems.add(quotesList.get(i));
                                        if (AppConfig.nativeAdsEnabled) {
                                            int lastNullIndex = displayedItems.lastIndexOf(null);
                                            int countSinceLastNull = displayedItems.size() - (lastNullIndex + 1);
                                            // A null slot is added after every adInterval
                                            // real items counted since the last null, e.g.
                                            // interval 5 gives nulls after items 5, 10, 15; the
                                            // adapters treat these nulls as ad slots.
                                            if ((countSinceLastNull % AppConfig.adInterval == 0)) {
                                                // The null after a batch's last item is left out
                                                // only once all totalCount quotes are loaded.
                                                // Example: interval 5, total 10, one batch of 10. A
                                                // null follows item 5. At item 10, i is 9 and
                                                // quotes.size() is 10, which equals the total, so no
                                                // trailing null is added. With a total of 12, the
                                                // null after item 10 is kept and the next page
                                                // continues after it.
                                                if (quotesList.size() - 1 != i || quotes.size() != totalCount)
                                                    displayedItems.add(null);
                                            }
                                        }
                                    }
                                    // page moves on, and canLoadMore opens again, only after a
                                    // non-empty page.
                                    page = page + 1;
                                    showQuotes();
                                    canLoadMore = true;
                                }
                            }
                        } else {
                            showEmptyState(false, getString(R.string.err_server));
                        }
                        // The bottom loader shown while more quotes load is hidden on every
                        // outcome that reaches this point, error codes included.
                        loader.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onStart() {
                    // Blocks further scroll-triggered loads while this request runs. The
                    // full-screen loader replaces the list only when nothing has been shown yet.
                    canLoadMore = false;
                    if (displayedItems.size() == 0) {
                        displayedItems.clear();
                        recyclerView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.GONE);
                        loader.setVisibility(View.VISIBLE);
                    }
                }
            }, quoteRequest);
            task.execute();
        } else {
            showEmptyState(false, getString(R.string.err_internet_not_conn));
            loader.setVisibility(View.GONE);
        }
    }

    private void showQuotes() {
        // On a first load, or on a retry before any scroll-triggered load, a new adapter is built
        // over the shared lists and ads are requested. loadingMore is never set back to false
        // after that, so later pages only refresh the current adapter.
        if (!loadingMore) {
            if (mode == 0) {
                imageAdapter = new ImageQuotesAdapter(getContext(), false, displayedItems, quotes);
                recyclerView.setAdapter(imageAdapter);
            } else {
                textAdapter = new QuoteListAdapter(getContext(), false, displayedItems, quotes);
                recyclerView.setAdapter(textAdapter);
            }
            loadNativeAd();
        } else {
            if (mode == 0)
                imageAdapter.notifyDataSetChanged();
            else
                textAdapter.notifyDataSetChanged();
        }

        // Passing true shows the list whenever it has entries; otherwise it shows the no-quotes
        // message.
        showEmptyState(true, getString(R.string.err_no_quotes_found));
    }

    private void showEmptyState(Boolean success, String message) {
        // Any failure shows the message and hides the list, even if quotes are already displayed.
        if (success && displayedItems.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyText.setText(message);
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // A next page still waiting to be requested is dropped with the view.
        handler.removeCallbacksAndMessages(null);
        // Only the adapter for the current mode is ever created, so only that adapter releases its
        // ads.
        if (mode == 0) {
            if (imageAdapter != null)
                imageAdapter.destroyAds();
        } else if (mode == 1)
            if (textAdapter != null)
                textAdapter.destroyAds();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop. Because the subscriber is sticky, a pending
        // like event is delivered as soon as it registers.
        EventBusHolder.getBus().register(this);
    }

    @Override
    public void onStop() {
        EventBusHolder.getBus().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLikeChange(LikeChangeEvent event) {
        try {
            if (getContext() != null) {
                // An event is consumed only when its type matches this fragment's mode; other
                // events stay sticky on the bus. The lists reload only if the quote at the event's
                // position still has the event's id. Both lists are then replaced from QuoteCache,
                // so displayedItems also takes the cache's ad slots.
                if (event.getType().equals("text") && mode == 1) {
                    if (quotes.get(event.getPosition()).getId().equals(event.getQuoteId())) {
                        quotes.clear();
                        quotes.addAll(QuoteCache.getInstance().getQuotes());

                        displayedItems.clear();
                        displayedItems.addAll(QuoteCache.getInstance().getQuotesWithAds());

                        textAdapter.notifyDataSetChanged();
                    }
                    EventBusHolder.getBus().removeStickyEvent(event);
                } else if (event.getType().equals("image") && mode == 0) {
                    if (quotes.get(event.getPosition()).getId().equals(event.getQuoteId())) {
                        quotes.clear();
                        quotes.addAll(QuoteCache.getInstance().getQuotes());

                        displayedItems.clear();
                        displayedItems.addAll(QuoteCache.getInstance().getQuotesWithAds());

                        imageAdapter.notifyDataSetChanged();
                    }
                    EventBusHolder.getBus().removeStickyEvent(event);
                }
            } else {
                // Without a context the event is removed without being applied.
                EventBusHolder.getBus().removeStickyEvent(event);
            }
        } catch (Exception e) {
            // An out-of-range position or a missing adapter ends up here and is only logged, and
            // the sticky event stays on the bus.
            e.printStackTrace();
        }
    }

    /**
     * Builds a new fragment instead of setting up this one. The mode is stored under "someInt",
     * and onCreateView reads it back with 0 as the default.
     */
    public QuotesListFragment newInstance(int mode) {
        QuotesListFragment fragment = new QuotesListFragment();

        Bundle args = new Bundle();
        args.putInt("someInt", mode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items already in the menu, so only the search item appears.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(searchListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // A submitted query opens SearchQuotes with the query and this fragment's mode. Typing
            // alone does nothing.
            Intent intent = new Intent(getContext(), SearchQuotes.class);
            intent.putExtra("search", query);
            intent.putExtra("pos", mode);
            startActivity(intent);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        //Inflate the layout, initialize the View Components
        View rootView = inflater.inflate(R.layout.fragment_latest, container, false);

        repository = new ApiClient(getContext());

        mode = getArguments().getInt("someInt", 0);

        // State is reset each time the view is created, so coming back to the fragment starts
        // again from page 1 with empty lists.
        displayedItems = new ArrayList<>();
        quotes = new ArrayList<>();
        page = 1;
        endReached = false;
        loadingMore = false;

        loader = rootView.findViewById(R.id.loader);
        emptyLayout = rootView.findViewById(R.id.ll_empty);

        emptyText = rootView.findViewById(R.id.tv_empty);
        retryButton = rootView.findViewById(R.id.btn_empty_try);
        recyclerView = rootView.findViewById(R.id.rv_latest);
        recyclerView.setHasFixedSize(true);

        if (mode == 0) {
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
                    // More quotes load only on a downward scroll that has reached the bottom.
                    // canLoadMore is cleared right away so that repeated scroll events can't start
                    // a second request before onStart runs.
                    if (!recyclerView.canScrollVertically(1) && dy > 0) {
                        if (!endReached && canLoadMore) {
                            loadingMore = true;
                            canLoadMore = false;
                            loader.setVisibility(View.VISIBLE);
                            loadQuotes();
                        } else {
                            // Otherwise the adapter's progress row is hidden.
                            imageAdapter.hideProgressBar();
                        }
                    } else if (!recyclerView.canScrollVertically(-1)) {
                    }
                }
            });
        } else {
            layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    if (!endReached) {
                        // The next page is requested after a 500 ms delay. The listener's own page
                        // argument is ignored, and the page field is used instead.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadingMore = true;
                                loadQuotes();
                            }
                        }, 500);
                    } else {
                        textAdapter.hideProgressBar();
                    }
                }
            });
        }

        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Retry asks again for the current page. loadingMore keeps its value, so
                // showQuotes either builds a new adapter or refreshes the current one, as before.
                loadQuotes();
            }
        });

        loadQuotes();
        // This makes the host call onCreateOptionsMenu, which adds the search item.
        setHasOptionsMenu(true);

        return rootView;
    }

}
