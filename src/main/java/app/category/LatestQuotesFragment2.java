/*
 * Pages quotes from a remote API into a RecyclerView, either image quotes in a two-column grid
 * (type 0) or text quotes in a single column, and keeps the list in step with delete and like
 * events posted on an event bus. onCreateView resets the paging state and wires the layout manager
 * and an endless-scroll listener, then starts loadQuotes. loadQuotes builds the request for
 * pageNumber and gets the reply back through a callback. That callback appends each page to quotes
 * and to displayItems, where null entries mark ad slots. showQuotes then builds the adapter over
 * those two lists on the first load and only notifies it for later pages. Ads are requested from
 * showQuotes only when it builds a new adapter, and updateContentState switches between the list
 * and the empty or error panel.
 */
package app.category;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import utils.QuoteCache;
import utils.UserSession;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.quotes.ImageQuotesAdapter;
import app.quotes.QuoteListAdapter;

import events.EventBusHolder;
import events.LikeChangeEvent;
import events.QuoteDeletedEvent;

import listeners.QuoteCallback;

import models.Quote;

import tasks.FetchQuotesTask;

public class LatestQuotesFragment2 extends Fragment {

    /**
     * Quotes in display order, with a null inserted for each ad slot. New rows appear by appending
     * here and then notifying the adapter built over this list.
     */
    private ArrayList<Quote> displayItems;
    /**
     * Only the quotes received so far, without ad slots. Its size is compared with the server's
     * total to tell whether the last quote of the whole result has arrived.
     */
    private ArrayList<Quote> quotes;
    /**
     * loading is set when a fetch starts and is cleared only when the view is created again.
     * After the first fetch, setUserVisibleHint no longer triggers loads.
     */
    private Boolean reachedEnd = false, loadingMore = false, loading = false, viewCreated = false;
    /**
     * Next page to request. It starts at 1 and advances only after a page that returned at least
     * one quote, so a retry after an empty, failed or rejected reply asks for the same page number
     * again.
     */
    private int pageNumber = 1;
    /**
     * Runs the delayed page loads posted by the scroll listener. The no-argument constructor binds
     * it to the Looper of the thread that builds the fragment.
     */
    private final Handler handler = new Handler();
    private ApiClient quoteApi;
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    private ImageQuotesAdapter imageAdapter;
    private QuoteListAdapter textAdapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private AppCompatButton retryButton;
    /**
     * 0 selects image quotes in a two-column grid, and any other value selects text quotes in a
     * single column. It is read from the "someInt" argument in onCreateView.
     */
    private int quoteType;

    /**
     * Requests page pageNumber of the current quote type and merges the reply into both lists.
     * loading is raised first so that setUserVisibleHint does not start another load.
     */
    private void loadQuotes() {
        loading = true;
        if (quoteApi.isNetworkAvailable()) {
            // check quote type
            RequestBody quoteRequest;
            // The two requests differ only in the action name. The user id from UserSession is the
            // only other non-empty value passed.
            if (quoteType == 0) {
                quoteRequest = quoteApi.getApiRequest(
                        "get_image_quotes", pageNumber,
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        new UserSession(getActivity()).getUserId(),
                        "",
                        null
                );
            } else {
                quoteRequest = quoteApi.getApiRequest(
                        "get_text_quotes", pageNumber,
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        new UserSession(getActivity()).getUserId(),
                        "",
                        null
                );
            }

            FetchQuotesTask fetchQuotesTask = new FetchQuotesTask(new QuoteCallback() {
                @Override
                public void onStart() {
                    // Only the first page, when nothing is displayed yet, swaps the list for the
                    // full-screen loader. Later pages keep the list visible while they load.
                    if (displayItems.size() == 0) {
                        recyclerView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onEnd(String success, String errorCode, String errorMessage, ArrayList<Quote> quotesList, int totalResults) {
                    // The reply is dropped when the fragment is no longer attached, because
                    // getString throws on a detached fragment. In that case the loader is left as
                    // it is.
                    if (getActivity() != null) {

                        // "1" means the server answered, and errorCode then tells the two error
                        // replies apart from a normal result. Any other success value is shown as
                        // a server error.
                        if (success.equals("1")) {
                            // "-2" is shown as a short message and "-1" as an unauthorized-access
                            // dialog. Neither reply changes the lists or pageNumber.
                            if (errorCode.equals("-1") || errorCode.equals("-2")) {
                                if (errorCode.equals("-2")) {
                                    quoteApi.showMessage(errorMessage);
                                } else {
                                    quoteApi.showErrorDialog(getString(R.string.error_unauth_access), errorMessage);
                                }
                            } else {
                                // An empty page marks the end, so later scroll loads only hide the
                                // progress bar. The catch absorbs the failure when no adapter has
                                // been created yet, for example when the very first page is empty.
                                if (quotesList.size() == 0) {
                                    reachedEnd = true;

                                    try {
                                        if (quoteType == 0)
                                            imageAdapter.hideProgressBar();
                                        else
                                            textAdapter.hideProgressBar();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // If earlier pages are displayed, this keeps the list visible.
                                    // Otherwise it shows the no-quotes message.
                                    updateContentState(true, getString(R.string.err_no_quotes_found));

                                } else {
                                    // quotes receives the whole page before the loop runs, so the
                                    // totalResults check inside the loop already sees this page's
                                    // final count.
                                    quotes.addAll(quotesList);
                                    // Worked example: with adInterval 5 and totalResults 10, a
                                    // page of 10 quotes gets a null after the 5th quote, making
                                    // the size 6. At the 10th quote the count since that null is
                                    // 11 - 6 = 5 again, but quotes.size() equals totalResults, so
                                    // no trailing slot is added and the list ends on a quote.
                                    for (int i = 0; i < quotesList.size(); i++) {
                                        displayItems.add(quotesList.get(i));
                                        if (AppConfig.nativeAdsEnabled) {
                                            int lastInsertedAdIndex = displayItems.lastIndexOf(null);
                                            // Counts the quotes added since the most recent null
                                            // ad slot, or since the start of the list when
                                            // lastIndexOf returns -1. A slot is appended after
                                            // every adInterval quotes. With an interval of
                                            // 5, a slot follows the 5th, 10th, 15th quote, and so
                                            // on.
                                            if ((displayItems.size() - (lastInsertedAdIndex + 1)) % AppConfig.adInterval == 0) {
                                                // prevent adding null (ad) for the last item
                                                if (!(quotesList.size() - 1 == i && quotes.size() == totalResults))
                                                    displayItems.add(null);
                                            }
                                        }
                                    }

                                    // This is the only place pageNumber advances, so it moves only
                                    // after a non-empty page.
                                    pageNumber += 1;

                                    // call method to show quotes
                                    showQuotes();
                                }
                            }
                        } else {
                            // A failed reply hides the list and shows the server error in the
                            // panel, even when earlier pages are displayed.
                            updateContentState(false, getString(R.string.err_server));
                        }

                        // Hidden after every reply handled here, including the two error replies.
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }, quoteRequest);
            fetchQuotesTask.execute();
        } else {
            // No request is sent. The panel replaces the list even if pages are already shown, and
            // the retry button wired in onCreateView calls loadQuotes again.
            updateContentState(false, getString(R.string.err_internet_not_conn));
            progressBar.setVisibility(View.GONE);
        }
    }


    @SuppressLint("MissingPermission")
    private void loadAds() {
        if (AppConfig.nativeAdsEnabled && displayItems.size() >= 10) {
            switch (AppConfig.adNetwork) {
                case "admob":
                case "facebook": {
                    // admob and facebook share one AdLoader. Each native ad it delivers goes to
                    // the adapter that matches quoteType, and the catch covers errors raised by
                    // the adapter.
                    AdLoader nativeAdLoader = new AdLoader.Builder(getActivity(), AppConfig.adUnitId)
                            .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                                @Override
                                public void onNativeAdLoaded(NativeAd nativeAd) {
                                    try {
                                        if (quoteType == 0)
                                            imageAdapter.addAdMobAd(nativeAd);
                                        else
                                            textAdapter.addAdMobAd(nativeAd);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .build();
                    // check for user consent
                    Bundle extras = new Bundle();
                    // Any consent status other than PERSONALIZED requests non-personalized ads
                    // through the "npa" extra. The same bundle is sent to both the AdMob and the
                    // Facebook mediation adapters.
                    if (ConsentInformation.getInstance(getActivity()).getConsentStatus() != ConsentStatus.PERSONALIZED) {
                        extras.putString("npa", "1");
                    }

                    AdRequest adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .addNetworkExtrasBundle(FacebookMediationAdapter.class, extras)
                            .build();

                    // Asks for up to 5 native ads in this single request.
                    nativeAdLoader.loadAds(adRequest, 5);
                    break;
                }
                case "startapp": {
                    // Requests 3 ads and, once they arrive, passes the full list from getNativeAds
                    // to the adapter. A failed load does nothing.
                    StartAppNativeAd startAppNativeAd = new StartAppNativeAd(getActivity());
                    startAppNativeAd.loadAd(new NativeAdPreferences()
                                    .setAdsNumber(3)
                                    .setAutoBitmapDownload(true)
                                    .setPrimaryImageSize(2),
                            new AdEventListener() {
                                @Override
                                public void onReceiveAd(Ad ad) {
                                    try {
                                        if (quoteType == 0)
                                            imageAdapter.addStartAppAds(startAppNativeAd.getNativeAds());
                                        else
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
                }
                case "wortise":
                case "applovins": {
                    // For these two networks no ad is fetched here. Only the adapter's ads-loaded
                    // flag is set.
                    if (quoteType == 0)
                        imageAdapter.setAdsLoaded(true);
                    else
                        textAdapter.setAdsLoaded(true);
                    break;
                }
            }
        }
    }

    /**
     * On the first load, a new adapter is built over the shared lists. After that, loadingMore is
     * true and the existing adapter is only notified of changes.
     */
    private void showQuotes() {
        // check loadingMore
        if (!loadingMore) {
            // set recycler view adapter
            if (quoteType == 0) {
                imageAdapter = new ImageQuotesAdapter(getActivity(), true, displayItems, quotes);
                recyclerView.setAdapter(imageAdapter);
            } else {
                textAdapter = new QuoteListAdapter(getActivity(), true, displayItems, quotes);
                recyclerView.setAdapter(textAdapter);
            }

            // Ads are requested only on this branch, so later pages appended through
            // notifyDataSetChanged do not request more.
            loadAds();

        } else {
            if (quoteType == 0)
                imageAdapter.notifyDataSetChanged();
            else
                textAdapter.notifyDataSetChanged();
        }

        // After a successful page the list holds at least one item, so this shows the list and
        // hides the panel.
        updateContentState(true, getString(R.string.err_no_quotes_found));
    }

    /**
     * success false always shows the panel with emptyMsg and hides the list, even when items
     * exist. success true shows the panel only when displayItems is empty.
     */
    private void updateContentState(Boolean success, String emptyMsg) {
        if (success && displayItems.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyText.setText(emptyMsg);
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because both subscriptions are sticky, registering here also delivers any delete or like
        // event that was posted while the fragment was stopped.
        EventBusHolder.getBus().register(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only a load that has not yet started on this view passes this check. viewCreated keeps
        // calls made before the first onCreateView away from views that do not exist yet.
        if (!loading && viewCreated && isVisibleToUser)
            loadQuotes();

        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onDestroyView() {
        // A next page still waiting to be requested is dropped with the view.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart. Sticky events posted while the fragment is
        // stopped stay on the bus until a subscriber removes them.
        EventBusHolder.getBus().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDelete(QuoteDeletedEvent quoteDeletedEvent) {
        try {
            if (getActivity() != null) {
                if (quoteDeletedEvent.getType().equals("text") && quoteType == 1) {
                    if (quotes.get(quoteDeletedEvent.getPosition()).getId().equals(quoteDeletedEvent.getQuote().getId())) {
                        quotes.clear();
                        quotes.addAll(QuoteCache.getInstance().getQuotes());
                        displayItems.clear();
                        displayItems.addAll(QuoteCache.getInstance().getQuotesWithAds());
                        textAdapter.notifyDataSetChanged();
                    }
                    EventBusHolder.getBus().removeStickyEvent(quoteDeletedEvent);
                } else if (quoteDeletedEvent.getType().equals("image") && quoteType == 0) {
                    if (quotes.get(quoteDeletedEvent.getPosition()).getId().equals(quoteDeletedEvent.getQuote().getId())) {
                        quotes.clear();
                        quotes.addAll(QuoteCache.getInstance().getQuotes());
                        displayItems.clear();
                        displayItems.addAll(QuoteCache.getInstance().getQuotesWithAds());
                        imageAdapter.notifyDataSetChanged();
                    }
                    EventBusHolder.getBus().removeStickyEvent(quoteDeletedEvent);
                }
            } else {
                EventBusHolder.getBus().removeStickyEvent(quoteDeletedEvent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLikeChange(LikeChangeEvent likeChangeEvent) {
        try {
            if (getActivity() != null) {
                if (likeChangeEvent.getType().equals("text") && quoteType == 1) {
                    if (quotes.get(likeChangeEvent.getPosition()).getId().equals(likeChangeEvent.getQuoteId())) {
                        quotes.clear();
                        quotes.addAll(QuoteCache.getInstance().getQuotes());
                        displayItems.clear();
                        displayItems.addAll(QuoteCache.getInstance().getQuotesWithAds());
                        textAdapter.notifyDataSetChanged();
                    }
                    EventBusHolder.getBus().removeStickyEvent(likeChangeEvent);
                } else if (likeChangeEvent.getType().equals("image") && quoteType == 0) {
                    if (quotes.get(likeChangeEvent.getPosition()).getId().equals(likeChangeEvent.getQuoteId())) {
                        quotes.clear();
                        quotes.addAll(QuoteCache.getInstance().getQuotes());
                        displayItems.clear();
                        displayItems.addAll(QuoteCache.getInstance().getQuotesWithAds());
                        imageAdapter.notifyDataSetChanged();
                    }
                    EventBusHolder.getBus().removeStickyEvent(likeChangeEvent);
                }
            } else {
                EventBusHolder.getBus().removeStickyEvent(likeChangeEvent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * An instance method whose receiver is not used. It returns a new fragment with quoteType
     * stored under "someInt", the key that onCreateView reads back.
     */
    public LatestQuotesFragment2 newInstance(int quoteType) {
        LatestQuotesFragment2 fragment = new LatestQuotesFragment2();
        Bundle args = new Bundle();
        args.putInt("someInt", quoteType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_latest, container, false);

        quoteApi = new ApiClient(getActivity());

        // getArguments() is dereferenced directly, so the fragment must carry arguments like those
        // newInstance sets. A missing key gives 0, the image type.
        quoteType = getArguments().getInt("someInt", 0);

        // Lists and flags are reset each time the view is created, so a rebuilt view starts again
        // from page 1. The adapter fields keep their old objects until showQuotes replaces them.
        displayItems = new ArrayList<>();
        quotes = new ArrayList<>();
        pageNumber = 1;
        reachedEnd = false;
        loadingMore = false;
        loading = false;

        progressBar = v.findViewById(R.id.loader);
        emptyLayout = v.findViewById(R.id.ll_empty);
        emptyText = v.findViewById(R.id.tv_empty);
        retryButton = v.findViewById(R.id.btn_empty_try);

        recyclerView = v.findViewById(R.id.rv_latest);
        recyclerView.setHasFixedSize(true);

        if (quoteType == 0) {
            // Two columns. The span lookup reads imageAdapter, so it relies on showQuotes having
            // set the adapter before any rows are laid out.
            gridLayoutManager = new GridLayoutManager(getActivity(), 2);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // ad slots (negative view types) and full-span items take the whole row
                    return imageAdapter.getItemViewType(position) >= 0 && !imageAdapter.isFooterPosition(position) ? 1 : gridLayoutManager.getSpanCount();
                }
            });

            recyclerView.setLayoutManager(gridLayoutManager);
            // The page and totalItemsCount arguments are ignored, and pageNumber decides which
            // page is requested. Once reachedEnd is set, reaching the bottom only hides the
            // adapter's progress bar.
            recyclerView.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    if (!reachedEnd) {
                        // The fetch runs after a 500 ms delay. loadingMore makes showQuotes notify
                        // the existing adapter instead of replacing it and losing the scroll
                        // position.
                        handler.postDelayed(new Runnable() {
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
            // Any non-zero quoteType uses a plain vertical list with the same delayed load-more as
            // the grid.
            linearLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    if (!reachedEnd) {
                        handler.postDelayed(new Runnable() {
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

        // Retry calls loadQuotes with loadingMore unchanged. After a failed first page it is still
        // false, so a successful retry builds a new adapter and requests ads.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadQuotes();
            }
        });

        // viewCreated is never cleared, so after the view is rebuilt, setUserVisibleHint still
        // treats the view as ready.
        viewCreated = true;

        // A text tab that was made visible before its view existed loads now.
        if (quoteType == 0 || getUserVisibleHint())
            loadQuotes();

        return v;
    }
}
