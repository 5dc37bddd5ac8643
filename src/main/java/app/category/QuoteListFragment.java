/*
 * Shows the signed-in user's favourite quotes page by page: image quotes in a two-column grid when
 * the type argument is 0, text quotes in a linear list otherwise. loadQuotes requests one page
 * through FetchQuotesTask, and its callback appends the results both to quotes and to items, where
 * items also gets null slots for native ads. The first successful page builds the adapter over
 * these shared lists and requests ads; pages fetched after a scroll-triggered load only notify the
 * adapter. A search menu opens SearchQuotes. Sticky LikeChangeEvents received between onStart and
 * onStop replace both lists from QuoteCache.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.CyraRel.R;
import com.CyraRel.quotesdiary.SearchQuotes;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.ads.mediation.facebook.FacebookMediationAdapter;
import com.google.android.gms.ads.nativead.NativeAd;
import com.startapp.sdk.ads.nativead.NativeAdPreferences;
import com.startapp.sdk.ads.nativead.StartAppNativeAd;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import org.greenrobot.eventbus.Subscribe;

import app.quotes.ImageQuotesAdapter;
import app.quotes.QuoteListAdapter;

import utils.ApiClient;
import utils.AppConfig;
import utils.EndlessScrollListener;
import utils.QuoteCache;
import utils.UserSession;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

import tasks.FetchQuotesTask;

import events.EventBusHolder;
import events.LikeChangeEvent;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

import listeners.QuoteCallback;

import models.Quote;

public class QuoteListFragment extends Fragment {

    private ApiClient api;
    /**
     * Taken from the "someInt" argument; 0 selects the image grid and adapter, any other value the
     * text list and adapter.
     */
    private int contentType;

    /**
     * items is what the adapters display: quotes interleaved with null ad slots. quotes holds only
     * real quotes. Both lists are handed to the adapter, and later pages are appended to them
     * before notifyDataSetChanged.
     */
    private ArrayList<Quote> items, quotes;
    private ImageQuotesAdapter imageAdapter;
    private QuoteListAdapter textAdapter;

    private GridLayoutManager gridManager;
    private LinearLayoutManager linearManager;

    /**
     * loadingMore becomes true on the first scroll-triggered load and nothing here resets it.
     * endReached turns true after the first empty page and stops further scroll loads.
     */
    private Boolean loadingMore = false, endReached = false;
    /**
     * The next page to request; it starts at 1 and advances only after a non-empty page.
     */
    private int page = 1;

    private ProgressBar loader;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private AppCompatButton retryButton;
    private RecyclerView recyclerView;

    /**
     * An instance method: it builds a separate fragment and stores the type under "someInt", the
     * key onCreateView reads.
     */
    public QuoteListFragment newInstance(int type){
        QuoteListFragment fragment = new QuoteListFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops menu items left by the host, so only the search item remains.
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
            // The current contentType travels as "pos" so the search opens on the same kind of
            // quote. Returning true marks the submit as handled.
            Intent intent = new Intent(getActivity(), SearchQuotes.class);
            intent.putExtra("search", query);
            intent.putExtra("pos", contentType);
            startActivity(intent);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_latest, container, false);

        api = new ApiClient(getActivity());
        // getArguments() must be non-null here, as it is when the fragment comes from newInstance.
        contentType = getArguments().getInt("someInt", 0);

        items = new ArrayList<>();
        quotes = new ArrayList<>();

        loader = view.findViewById(R.id.loader);
        emptyLayout = view.findViewById(R.id.ll_empty);
        emptyText = view.findViewById(R.id.tv_empty);
        retryButton = view.findViewById(R.id.btn_empty_try);
        recyclerView = view.findViewById(R.id.rv_latest);
        recyclerView.setHasFixedSize(true);

        if (contentType == 0){
            gridManager = new GridLayoutManager(getActivity(), 2);
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Ad slots (negative view types) and the footer span both grid columns;
                    // ordinary quotes take one of the two.
                    return (imageAdapter.getItemViewType(position) >= 0
                            && !imageAdapter.isFooterPosition(position)) ? 1 : gridManager.getSpanCount();
                }
            });
            recyclerView.setLayoutManager(gridManager);
            // The listener's own page argument is ignored; loadQuotes uses the fragment's page
            // field. Each trigger waits 500 ms on the main thread before loading.
            recyclerView.addOnScrollListener(new EndlessScrollListener(gridManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    if (!endReached) {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadingMore = true;
                                loadQuotes();
                            }
                        }, 500);
                    } else {
                        imageAdapter.hideProgressBar();
                    }
                }
            });
        } else {
            linearManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearManager);
            // Same paging as the grid branch, for the text list.
            recyclerView.addOnScrollListener(new EndlessScrollListener(linearManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    if (!endReached) {
                        (new Handler()).postDelayed(new Runnable() {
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

        // Retries with the current page, so a failed page is requested again rather than skipped.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadQuotes();
            }
        });

        // The first page loads at once. setHasOptionsMenu makes the host call onCreateOptionsMenu.
        loadQuotes();
        setHasOptionsMenu(true);
        return view;
    }

    private void loadQuotes() {
        // When isLoggedIn() is false nothing is requested; the empty layout shows the
        // not-connected message instead.
        if (api.isLoggedIn()) {
            RequestBody request;
            if (contentType == 0){
                // The two requests differ only in "image" versus "text"; both carry the page
                // number and the session's user id.
                request = api.getApiRequest("get_favourite_list", page, "", "", "", "", "image", "", "", "", "", "", "", "", "", new UserSession(getActivity()).getUserId(), "", null);
            } else {
                request = api.getApiRequest("get_favourite_list", page, "", "", "", "", "text", "", "", "", "", "", "", "", "", new UserSession(getActivity()).getUserId(), "", null);
            }
            new FetchQuotesTask(new QuoteCallback() {
                @Override
                public void onStart() {
                    // The full-screen loader appears only before anything is loaded; later pages
                    // rely on the adapter's footer progress.
                    if (items.size() == 0) {
                        recyclerView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.GONE);
                        loader.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onEnd(String success, String errorCode, String errorMessage, ArrayList<Quote> quotesList, int total) {
                    // The callback may arrive after the fragment has detached; getActivity() is then null
                    // and nothing is touched.
                    if (getActivity() != null) {
                        // Success "1" with an error code other than -1 or -2 carries data. Code -2
                        // shows errorMessage as a message, -1 opens the unauthorized dialog, and
                        // any other success value shows the server error.
                        if (success.equals("1")) {
                            if (!errorCode.equals("-1") && !errorCode.equals("-2")) {
                                // An empty page ends paging. The adapter is still null when the
                                // very first page is empty, and the try absorbs that.
                                // updateEmptyState then keeps the list if earlier pages filled it.
                                if (quotesList.size() == 0) {
                                    endReached = true;
                                    try {
                                        if (contentType == 0) {
                                            imageAdapter.hideProgressBar();
                                        } else {
                                            textAdapter.hideProgressBar();
                                        }
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    updateEmptyState(true, getString(R.string.err_no_quotes_found));
                                } else {
                                    // quotes is appended before the loop, so quotes.size() below
                                    // already counts this whole page.
                                    quotes.addAll(quotesList);

                                    for(int i = 0 ; i < quotesList.size(); i++){
                                        items.add(quotesList.get(i));

                                        // a null entry reserves a slot for a native ad
                                        if (AppConfig.nativeAdsEnabled) {
                                            // itemsSize - (lastIndex + 1) counts the quotes since
                                            // the last slot, or since the start when no slot
                                            // exists (-1). With adInterval 5, the fifth quote
                                            // gives 5 - 0 = 5 and a slot is added at index 5. The
                                            // tenth quote gives 11 - 6 = 5 and another slot
                                            // follows. No slot is added after the final quote of
                                            // the final page, where quotes.size() equals total.
                                            int lastIndex = items.lastIndexOf(null);
                                            int itemsSize = items.size();
                                            if ((itemsSize - (lastIndex + 1)) % AppConfig.adInterval == 0 && !((quotesList.size() - 1 == i) && (quotes.size() == total))) {
                                                items.add(null);
                                            }
                                        }
                                    }

                                    page = page + 1;
                                    showList();
                                }
                            } else {
                                if (errorCode.equals("-2")) {
                                    api.showMessage(errorMessage);
                                } else {
                                    api.showErrorDialog(getString(R.string.error_unauth_access), errorMessage);
                                }
                            }
                        } else {
                            updateEmptyState(false, getString(R.string.err_server));
                        }
                        // Reached for every outcome while attached, so the loader never stays up
                        // after a response.
                        loader.setVisibility(View.GONE);
                    }
                }
            }, request).execute();
        } else {
            updateEmptyState(false, getString(R.string.err_internet_not_conn));
            loader.setVisibility(View.GONE);
        }
    }

    @SuppressLint("MissingPermission")
    private void loadNativeAd() {
        // Called only when showList builds a new adapter, and skipped while items, slots included,
        // holds fewer than 10 entries. An adNetwork value matching no case loads nothing.
        if (AppConfig.nativeAdsEnabled && items.size() >= 10) {
            switch (AppConfig.adNetwork) {
                case "admob":
                case "facebook":
                    AdLoader nativeAdLoader = new AdLoader
                            .Builder(getActivity(), AppConfig.adUnitId)
                            .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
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
                            })
                            .build();

                    Bundle extras = new Bundle();
                    // Unless consent is PERSONALIZED, "npa" = "1" asks for non-personalized ads;
                    // the same extras go to both the AdMob and the Facebook mediation adapters.
                    if (ConsentInformation.getInstance(getActivity()).getConsentStatus()
                            != ConsentStatus.PERSONALIZED) {
                        extras.putString("npa", "1");
                    }

                    AdRequest adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .addNetworkExtrasBundle(FacebookMediationAdapter.class, extras)
                            .build();

                    // Requests up to 5 ads; each one arrives separately in onNativeAdLoaded and is
                    // passed on to the adapter.
                    nativeAdLoader.loadAds(adRequest, 5);
                    break;
                case "startapp":
                    StartAppNativeAd startAppNativeAd = new StartAppNativeAd(getActivity());
                    // StartApp delivers up to 3 ads together in onReceiveAd; a failure leaves the
                    // adapter without them.
                    startAppNativeAd.loadAd(new NativeAdPreferences()
                            .setAdsNumber(3)
                            .setAutoBitmapDownload(true)
                            .setPrimaryImageSize(2), new AdEventListener() {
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

                case "wortise":
                case "applovins":
                    // For these networks nothing is loaded here; the adapter is only flagged that
                    // ads may be shown.
                    if (contentType == 0){
                        imageAdapter.setAdsLoaded(true);
                    } else {
                        textAdapter.setAdsLoaded(true);
                    }
                    break;
            }
        }
    }

    private void showList() {
        // Before any scroll-triggered load, every successful page, including a retry, builds a new
        // adapter and requests ads again. After one, pages only refresh the existing adapter.
        if (!loadingMore) {
            if (contentType == 0) {
                imageAdapter = new ImageQuotesAdapter(getActivity(), false, items, quotes);
                recyclerView.setAdapter(imageAdapter);
            } else {
                textAdapter = new QuoteListAdapter(getActivity(), false, items, quotes);
                recyclerView.setAdapter(textAdapter);
            }
            loadNativeAd();
        } else {
            if (contentType == 0) {
                imageAdapter.notifyDataSetChanged();
            } else {
                textAdapter.notifyDataSetChanged();
            }
        }
        updateEmptyState(true, getString(R.string.err_no_quotes_found));
    }

    private void updateEmptyState(Boolean success, String message) {
        // The list shows only when success is true and items is non-empty; otherwise message
        // replaces it, even if earlier pages were loaded.
        if (success && items.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyText.setText(message);
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the ads held by whichever adapter was built for this type, if one exists.
        if (contentType == 0 && imageAdapter != null){
            imageAdapter.destroyAds();
        } else if (contentType == 1 && textAdapter != null){
            textAdapter.destroyAds();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only from start to stop; a sticky event posted while stopped is
        // delivered at the next registration.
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
            if (getActivity() != null) {
                // Only events of this fragment's type are handled. An event of the other type
                // stays sticky for the other list.
                if (event.getType().equals("text")) {
                    if (contentType == 1) {
                        // The lists are reloaded from QuoteCache only when the quote at the
                        // event's position still has the event's id. The event is removed in
                        // either case.
                        if (quotes.get(event.getPosition()).getId().equals(event.getQuoteId())) {
                            quotes.clear();
                            quotes.addAll(QuoteCache.getInstance().getQuotes());
                            items.clear();
                            items.addAll(QuoteCache.getInstance().getQuotesWithAds());
                            textAdapter.notifyDataSetChanged();
                        }
                        EventBusHolder.getBus().removeStickyEvent(event);
                    }
                } else if (event.getType().equals("image")){
                    if (contentType == 0) {
                        if (quotes.get(event.getPosition()).getId().equals(event.getQuoteId())) {
                            quotes.clear();
                            quotes.addAll(QuoteCache.getInstance().getQuotes());
                            items.clear();
                            items.addAll(QuoteCache.getInstance().getQuotesWithAds());
                            imageAdapter.notifyDataSetChanged();
                        }
                        EventBusHolder.getBus().removeStickyEvent(event);
                    }
                }
            } else {
                // A detached fragment just discards the event.
                EventBusHolder.getBus().removeStickyEvent(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
