/*
 * Shows the results of one search in three ViewPager tabs: image quotes in a grid, text quotes in
 * a list, and videos. The activity only reads the search text and the starting tab, builds the
 * pages and selects that tab; each page loads its own results. QuotesPage asks for one numbered
 * page at a time through FetchQuotesTask, keeping page, loadingMore and endReached between calls,
 * and reloads its lists from QuoteCache when a sticky LikeChangeEvent arrives. VideosPage posts
 * Volley requests with an offset and the ids already received, and keeps paging on scroll while
 * the last page was full.
 */
package com.CyraRel.quotesdiary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.CyraRel.R;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.quotes.ImageQuotesAdapter;
import app.quotes.QuoteListAdapter;
import app.quotes.TabPagerAdapter;
import app.video.ServerApi;
import app.videos.ui.VideoAdsAdapter;
import events.EventBusHolder;
import events.LikeChangeEvent;
import listeners.QuoteCallback;
import models.Quote;
import models.VideoItem;
import okhttp3.RequestBody;
import tasks.FetchQuotesTask;
import utils.ApiClient;
import utils.EndlessScrollListener;
import utils.QuoteCache;
import utils.UserSession;

/**
 * Results of one search (extra "search"): image quotes, text quotes and videos, one tab each.
 * Extra "pos" picks the tab shown first: 0 image quotes, 1 text quotes, 2 videos.
 */
public class SearchQuotes extends AppCompatActivity {

    Toolbar toolbar;
    TabLayout tabLayout;
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    ApiClient utils;

    /**
     * The search text from the intent, never null after onCreate; it is also the toolbar title and
     * is passed to every page.
     */
    String search;
    /**
     * Index of the tab selected first, clamped to 0..2 in onCreate.
     */
    int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_quotes);

        // getExtras() is read without a null check, so the intent must carry extras; a missing
        // "search" gives null, handled below, and a missing "pos" gives 0.
        search = getIntent().getExtras().getString("search");
        position = getIntent().getExtras().getInt("pos");

        if (search == null) {
            // An empty search still opens the screen, and the empty string goes on to the pages
            // and their requests.
            search = "";
        }
        // Only the three tabs exist; any other value opens the image quotes.
        if (position < 0 || position > 2) {
            position = 0;
        }

        toolbar = findViewById(R.id.tb_search);
        setSupportActionBar(toolbar);
        // The home arrow enabled here is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(search);

        utils = new ApiClient(SearchQuotes.this);
        utils.setupWindow(getWindow());
        utils.setupWindowFlags(getWindow());

        tabLayout = findViewById(R.id.tab_search);
        viewPager = findViewById(R.id.vp_search);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), 0);
        // The order of these calls fixes the tab indexes that "pos" refers to: image 0, text 1,
        // video 2.
        pagerAdapter.addFragment(QuotesPage.newInstance(0, search), getString(R.string.image));
        pagerAdapter.addFragment(QuotesPage.newInstance(1, search), getString(R.string.text));
        pagerAdapter.addFragment(VideosPage.newInstance(search), getString(R.string.video));
        viewPager.setAdapter(pagerAdapter);
        // Every page stays alive, so switching tabs keeps the results already loaded.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow acts like Back, but the item is still passed to the superclass, and
        // its result is returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The quotes matching the search, of one type ("someInt": 0 image quotes in a two-column grid,
     * 1 text quotes in a list), fetched a page at a time as the user scrolls.
     */
    public static class QuotesPage extends Fragment {

        /**
         * Created in onCreateView and used for the network check, the request body and the error
         * messages.
         */
        private ApiClient api;
        /**
         * Read from the arguments; besides the layout and adapter, it picks the "image" or "text"
         * request type.
         */
        private int quoteType;
        private String search;

        /**
         * quotes holds the real quotes, items the list as shown. This page has no ad slots, so
         * both hold the same quotes; the adapters and the details screen still take them apart.
         */
        private ArrayList<Quote> items, quotes;
        private ImageQuotesAdapter imageAdapter;
        private QuoteListAdapter textAdapter;

        private GridLayoutManager gridManager;
        private LinearLayoutManager linearManager;

        /**
         * loadingMore stays false until a scroll listener sets it, so the next non-empty result
         * builds a new adapter; after that, results only notify it. endReached turns true at the
         * first empty page and stops all further requests.
         */
        private Boolean loadingMore = false, endReached = false;
        /**
         * The next page number to request. It starts at 1 and is raised by one after each
         * non-empty result, so after two non-empty results it is 3.
         */
        private int page = 1;

        private ProgressBar loader;
        private LinearLayout emptyLayout;
        private TextView emptyText;
        private AppCompatButton retryButton;
        private RecyclerView recyclerView;

        /**
         * The type and search go into the fragment arguments, which onCreateView reads back with
         * defaults of 0 and an empty string.
         */
        public static QuotesPage newInstance(int type, String search) {
            QuotesPage fragment = new QuotesPage();
            Bundle args = new Bundle();
            args.putInt("someInt", type);
            args.putString("search", search);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_search_quotes, container, false);

            api = new ApiClient(getActivity());
            quoteType = getArguments().getInt("someInt", 0);
            search = getArguments().getString("search", "");

            items = new ArrayList<>();
            quotes = new ArrayList<>();

            loader = view.findViewById(R.id.loader);
            emptyLayout = view.findViewById(R.id.ll_empty);
            emptyText = view.findViewById(R.id.tv_empty);
            retryButton = view.findViewById(R.id.btn_empty_try);
            recyclerView = view.findViewById(R.id.rv_search);
            // Item changes do not change the list's own size, so RecyclerView can skip
            // re-measuring it.
            recyclerView.setHasFixedSize(true);

            // Type 0 gets a two-column grid and any other type a single-column list, each with its
            // own endless scroll listener.
            if (quoteType == 0) {
                gridManager = new GridLayoutManager(getActivity(), 2);
                gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // The loading footer spans both columns; a quote takes one.
                        return imageAdapter.isFooterPosition(position) ? gridManager.getSpanCount() : 1;
                    }
                });
                recyclerView.setLayoutManager(gridManager);
                recyclerView.addOnScrollListener(new EndlessScrollListener(gridManager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount) {
                        // The page field, not the listener's count, decides what is requested.
                        if (!endReached) {
                            loadingMore = true;
                            loadQuotes();
                        } else {
                            imageAdapter.hideProgressBar();
                        }
                    }
                });
            } else {
                linearManager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(linearManager);
                // Same paging rule as the grid listener, applied to the text list's adapter.
                recyclerView.addOnScrollListener(new EndlessScrollListener(linearManager) {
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

            // Retry asks for the same page again: page only advances after a non-empty result.
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadQuotes();
                }
            });

            // The first page is requested as soon as the view exists.
            loadQuotes();
            return view;
        }

        private void loadQuotes() {
            if (api.isNetworkAvailable()) {
                // Only 0 maps to "image", so any other type asks for text quotes.
                String type = quoteType == 0 ? "image" : "text";
                // Only the page number, search text, type and the user id are filled in; the other
                // arguments are passed empty.
                RequestBody request = api.getApiRequest("search_quotes", page, "", search, "", "", type, "", "", "", "", "", "", "", "", new UserSession(getActivity()).getUserId(), "", null);

                new FetchQuotesTask(new QuoteCallback() {
                    @Override
                    public void onStart() {
                        // The full-screen loader shows only while nothing is listed yet; later
                        // pages keep the list on screen.
                        if (items.size() == 0) {
                            recyclerView.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.GONE);
                            loader.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onEnd(String status, String code, String message, ArrayList<Quote> list, int total) {
                        // The reply may come after the page has been detached; nothing is touched
                        // then.
                        if (getActivity() != null) {
                            // Status "1" means the call was answered; any other status shows the
                            // server error.
                            if (status.equals("1")) {
                                // Code "-2" shows the server's message as given, and "-1" shows an
                                // unauthorized-access dialog; neither changes the lists or the
                                // page number.
                                if (!code.equals("-1") && !code.equals("-2")) {
                                    // An empty page ends the paging; with nothing listed before it
                                    // also shows the "no quotes" message.
                                    if (list.size() == 0) {
                                        // From here on, the scroll listeners only hide the footer
                                        // and never request again.
                                        endReached = true;
                                        // The adapter exists only after a non-empty page.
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
                                        // Both lists get the same quotes, so they stay the same
                                        // length for the adapters.
                                        quotes.addAll(list);
                                        items.addAll(list);
                                        // page advances only here, so an error or an empty page
                                        // leaves it unchanged for the next request.
                                        page = page + 1;
                                        showList();
                                    }
                                } else {
                                    if (code.equals("-2")) {
                                        api.showMessage(message);
                                    } else {
                                        api.showErrorDialog(getString(R.string.error_unauth_access), message);
                                    }
                                }
                            } else {
                                updateEmptyState(false, getString(R.string.err_server));
                            }
                            // The loader is hidden for every answer handled here, including the
                            // error codes.
                            loader.setVisibility(View.GONE);
                        }
                    }
                }, request).execute();
            } else {
                // Because success is false, the message and retry button replace the list even
                // when quotes are already listed.
                updateEmptyState(false, getString(R.string.err_internet_not_conn));
                loader.setVisibility(View.GONE);
            }
        }

        /**
         * The first page creates the adapter over the two lists; later pages only notify it.
         */
        private void showList() {
            // True only for results that come from a scroll-triggered load; the first result, and
            // a retry before any scroll load, build the adapter.
            if (!loadingMore) {
                if (quoteType == 0) {
                    // The adapter receives the two lists themselves; later pages reach it through
                    // notifyDataSetChanged.
                    imageAdapter = new ImageQuotesAdapter(getActivity(), false, items, quotes);
                    recyclerView.setAdapter(imageAdapter);
                } else {
                    textAdapter = new QuoteListAdapter(getActivity(), false, items, quotes);
                    recyclerView.setAdapter(textAdapter);
                }
            } else {
                if (quoteType == 0) {
                    imageAdapter.notifyDataSetChanged();
                } else {
                    textAdapter.notifyDataSetChanged();
                }
            }
            // items is non-empty here and success is true, so this call always shows the list.
            updateEmptyState(true, getString(R.string.err_no_quotes_found));
        }

        /**
         * The list shows only when success is true and it holds something; otherwise the message.
         */
        private void updateEmptyState(Boolean success, String message) {
            // For example, a failed request with twenty quotes listed still hides them and shows
            // the message, because success is false.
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
        public void onStart() {
            super.onStart();
            // The details screen posts a sticky like event; it arrives here when this page starts
            // again.
            EventBusHolder.getBus().register(this);
        }

        @Override
        public void onStop() {
            // Paired with onStart, so like events are received only while the page is started.
            EventBusHolder.getBus().unregister(this);
            super.onStop();
        }

        /**
         * Reloads both lists from QuoteCache when the liked quote is still at the event's position,
         * and removes the event, so the list screen behind this one does not take it.
         */
        @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
        public void onLikeChange(LikeChangeEvent event) {
            // Any exception, such as a position outside quotes, still removes the event, so it is
            // not delivered again.
            try {
                if (getActivity() != null) {
                    // An event for the other list type is left on the bus for the page of that
                    // type.
                    if (event.getType().equals("text") && quoteType == 1) {
                        // The position is checked against quotes, not items, and the ids must
                        // match; otherwise the lists keep their contents, but the event is still
                        // removed.
                        if (quotes.get(event.getPosition()).getId().equals(event.getQuoteId())) {
                            quotes.clear();
                            quotes.addAll(QuoteCache.getInstance().getQuotes());
                            items.clear();
                            items.addAll(QuoteCache.getInstance().getQuotesWithAds());
                            textAdapter.notifyDataSetChanged();
                        }
                        EventBusHolder.getBus().removeStickyEvent(event);
                    } else if (event.getType().equals("image") && quoteType == 0) {
                        if (quotes.get(event.getPosition()).getId().equals(event.getQuoteId())) {
                            quotes.clear();
                            quotes.addAll(QuoteCache.getInstance().getQuotes());
                            items.clear();
                            items.addAll(QuoteCache.getInstance().getQuotesWithAds());
                            imageAdapter.notifyDataSetChanged();
                        }
                        EventBusHolder.getBus().removeStickyEvent(event);
                    }
                } else {
                    // When the page is detached, the event is dropped without touching the lists.
                    EventBusHolder.getBus().removeStickyEvent(event);
                }
            } catch (Exception e) {
                EventBusHolder.getBus().removeStickyEvent(event);
            }
        }
    }

    /**
     * The videos matching the search (the video protocol's "video_search"), a page at a time: the
     * next page is asked for when the list is scrolled to its end and the last page was full.
     */
    public static class VideosPage extends Fragment {

        /**
         * Number of videos received so far, sent as the "from" offset of the next request; after
         * pages of 10 and 10 it is 20.
         */
        int itemCount = 0;
        /**
         * False while a request is out and true once a reply has parsed; the scroll listener loads
         * only when it is true.
         */
        boolean loaded = false;
        /**
         * True when the last page held at least 10 videos, so another page may follow.
         */
        boolean hasMore = false;
        /**
         * Ids already received, sent with each request; it starts with "0", so the first request
         * sends just "0".
         */
        List<String> ids = new ArrayList<>();
        String search;

        View rootView;
        RecyclerView recyclerView;
        ProgressBar loader;
        LinearLayout emptyLayout;
        TextView emptyText;
        AppCompatButton retryButton;

        VideoAdsAdapter adapter;
        /**
         * The list handed to the adapter; the empty checks in parseVideos and showError read it.
         */
        List<VideoItem> videos = new ArrayList<>();

        public static VideosPage newInstance(String search) {
            VideosPage fragment = new VideosPage();
            Bundle args = new Bundle();
            args.putString("search", search);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_search_quotes, container, false);

            search = getArguments().getString("search", "");

            // Each new view starts the id list over with only "0".
            ids.clear();
            ids.add("0");

            loader = rootView.findViewById(R.id.loader);
            emptyLayout = rootView.findViewById(R.id.ll_empty);
            emptyText = rootView.findViewById(R.id.tv_empty);
            retryButton = rootView.findViewById(R.id.btn_empty_try);
            recyclerView = rootView.findViewById(R.id.rv_search);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            // The adapter is created empty before any load, and each page is appended with
            // addVideos.
            adapter = new VideoAdsAdapter(videos, getActivity());
            recyclerView.setAdapter(adapter);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only a downward scroll that reaches the end loads more, once the last load
                    // has finished and was a full page.
                    if (!recyclerView.canScrollVertically(1) && dy > 0) {
                        if (loaded && hasMore) {
                            loadVideos();
                        }
                    }
                }
            });

            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadVideos();
                }
            });

            loadVideos();
            return rootView;
        }

        private void loadVideos() {
            // Offline, nothing is sent and loaded keeps its value.
            if (!new ApiClient(getActivity()).isNetworkAvailable()) {
                showError(getString(R.string.err_internet_not_conn));
                return;
            }
            // Blocks further scroll-triggered loads until this reply is parsed.
            loaded = false;
            emptyLayout.setVisibility(View.GONE);
            // The loader shows even when videos are already listed.
            loader.setVisibility(View.VISIBLE);
            // "[0, 12, 15]" is sent as "0, 12, 15".
            final String idList = ids.toString().replaceAll("\\[", "").replaceAll("]", "");
            // itemCount goes in the URL and the ids in the POST body; the reply goes to
            // parseVideos and a failure to onVideosError.
            ServerApi.addToQueue(
                    new StringRequest(Request.Method.POST, ServerApi.getApiUrl() + "?from=" + itemCount,
                            response -> parseVideos(response),
                            error -> onVideosError(error)
                    ) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            // The shared parameters for the "video_search" call with the search
                            // text; the id list is added to them.
                            params.putAll(ServerApi.buildCounterParams("video_search", search, rootView.getContext()));
                            params.put("ids", idList);
                            return params;
                        }
                    }, rootView.getContext()
            );
        }

        private void parseVideos(String response) {
            // The reply can arrive after the page is detached, and then nothing is touched.
            if (getActivity() == null) {
                return;
            }
            loader.setVisibility(View.GONE);
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Every field read below is required; a missing one or a malformed reply throws
                // and shows the server error.
                JSONArray array = jsonObject.getJSONArray("res");
                List<VideoItem> pageVideos = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    String id = object.getString("id");
                    String catId = object.getString("cat_id");
                    String title = object.getString("video_title");
                    String url = object.getString("video_url");
                    String tags = object.getString("video_tags");
                    String layout = object.getString("video_layout");
                    String thumbnail = object.getString("video_thumbnail");
                    String likes = object.getString("total_likes");
                    String views = object.getString("totel_viewer");
                    String downloads = object.getString("total_download");

                    pageVideos.add(new VideoItem(id, catId, title, url, tags, layout, thumbnail, likes, views, downloads));
                    // itemCount counts the videos received, the offset of the next page.
                    itemCount++;
                    ids.add(id);
                }
                loaded = true;
                // For example, a page of 10 videos keeps paging, while 7, or an empty page, ends
                // it.
                hasMore = pageVideos.size() >= 10;
                adapter.addVideos(pageVideos);
                // Nothing at all matched the search.
                if (videos.size() == 0) {
                    emptyText.setText(getString(R.string.search_no_videos));
                    emptyLayout.setVisibility(View.VISIBLE);
                    // Retry is hidden, since a valid empty reply would only give the same result
                    // again.
                    retryButton.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                showError(getString(R.string.err_server));
            }
        }

        private void onVideosError(VolleyError error) {
            // Same detach check as in parseVideos.
            if (getActivity() == null) {
                return;
            }
            loader.setVisibility(View.GONE);
            // itemCount and ids are unchanged, so a retry asks for the same offset.
            showError(getString(R.string.err_server));
        }

        /**
         * With nothing listed yet the error block shows, with its retry; otherwise a toast, and
         * the list stays.
         */
        private void showError(String message) {
            if (videos.size() == 0) {
                emptyText.setText(message);
                retryButton.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(rootView.getContext(), message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
