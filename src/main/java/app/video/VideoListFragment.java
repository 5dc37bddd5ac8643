/*
 * Shows a paged, endlessly scrolling list of videos with ad slots, fetched from the server.
 * onCreateView resets the id list, builds the adapter over the videos list and calls loadVideos;
 * loadVideos posts itemCount as the offset plus every id shown so far, and parseVideos or
 * onVideosError updates the loaded and hasMore flags that gate the next scroll-triggered load.
 * Swipe-to-refresh resets the counters, the id list and the adapter, cancels the pending page and
 * starts over from offset zero. The search menu hands submitted queries to another screen.
 */
package app.video;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.CyraRel.R;
import com.CyraRel.quotesdiary.SearchQuotes;
import com.CyraRel.utils.SwipeToRefresh;

import app.videos.ui.VideoAdsAdapter;

import utils.AppConfig;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import models.VideoItem;

import com.android.volley.toolbox.StringRequest;

public class VideoListFragment extends Fragment {
    /**
     * Number of videos parsed since the last refresh; sent as the from offset of the next page.
     */
    int itemCount = 0;
    /**
     * False from loadVideos until a parsed reply or an error; while false, scrolling starts no new
     * load.
     */
    boolean loaded = false;
    /**
     * Whether the last page looked full; it starts false, so nothing loads on scroll before the
     * first reply.
     */
    boolean hasMore = false;
    /**
     * Counts videos across all pages since the last refresh, not per page, so ad slots keep their
     * spacing across page boundaries.
     */
    int pageItemCount = 0;
    /**
     * Ids of loaded videos, seeded with "0" after each clear, so the ids parameter is never empty.
     */
    List<String> ids = new ArrayList<>();
    StringRequest pageRequest;

    View rootView;
    RecyclerView recyclerView;

    ProgressBar loader;

    SwipeToRefresh swipeRefresh;

    VideoAdsAdapter adapter;
    List<VideoItem> videos = new ArrayList<>();
    /**
     * Static, so it holds the ad container of the most recently created view, reachable without a
     * fragment reference.
     */
    public static LinearLayout adContainer;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        final SearchView searchView =
                (SearchView) menu.findItem(R.id.search).getActionView();

        searchView.setOnQueryTextListener(queryListener);

        super.onCreateOptionsMenu(menu, inflater);
    }


    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // The query and a fixed position 2 go to SearchQuotes; returning true marks the submit
            // as handled.
            Intent intent = new Intent(getActivity(), SearchQuotes.class);
            intent.putExtra("search", query);
            intent.putExtra("pos", 2);
            VideoListFragment.this.startActivity(intent);
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_video, container, false);

        ids.clear();
        ids.add("0");

        initAdView();

        loader = rootView.findViewById(R.id.loader);
        recyclerView = rootView.findViewById(R.id.recycler);
        swipeRefresh = rootView.findViewById(R.id.refresh);

        adapter = new VideoAdsAdapter(videos, getActivity());

        recyclerView.setAdapter(adapter);

        // The first load runs before the listeners are attached, so pageRequest is already set by
        // the time a refresh can cancel it.
        loadVideos();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) false means the list is at its bottom; dy > 0 limits this
                // to a downward drag, and the flags stop a second request while one is pending or
                // after a short page.
                if (!recyclerView.canScrollVertically(1) && dy > 0) {
                    if (loaded && hasMore)
                        loadVideos();
                } else if (!recyclerView.canScrollVertically(-1)) {
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                itemCount = 0;
                pageItemCount = 0;
                loaded = true;
                hasMore = true;
                ids.clear();
                ids.add("0");
                adapter.clear();
                // A page still on its way belongs to the old list, so its reply is dropped.
                pageRequest.cancel();
                loadVideos();
            }
        });

        setHasOptionsMenu(true);

        return rootView;
    }

    private void loadVideos() {
        // Blocks further scroll-triggered loads until this response is parsed or the request fails.
        loaded = false;
        loader.setVisibility(View.VISIBLE);
        // List toString gives "[0, 12, 15]", so stripping the brackets sends "0, 12, 15", with a
        // space after each comma.
        final String idList = ids.toString().replaceAll("\\[", "").replaceAll("]", "");
        ServerApi.addToQueue(
                pageRequest = new StringRequest(Request.Method.POST, ServerApi.getApiUrl() + "?from=" + itemCount,
                        response -> parseVideos(response),
                        error -> onVideosError(error)
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.putAll(ServerApi.buildCounterParams("video_home", "", rootView.getContext()));
                        params.put("ids", idList);
                        return params;
                    }
                }, rootView.getContext()
        );
    }

    private void parseVideos(String response) {
        // Runs on the main thread as a Volley response; the spinner hides before parsing, so it
        // clears even when parsing fails.
        loader.setVisibility(View.GONE);
        try {
            swipeRefresh.setRefreshing(false);
        } catch (Exception e) {
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Each object must carry all ten string fields; a missing one throws JSONException,
            // the page is not added, a toast appears and loaded stays false, so scrolling loads
            // nothing more until a refresh.
            JSONArray array = jsonObject.getJSONArray("res");
            List<VideoItem> page = new ArrayList<>();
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

                page.add(new VideoItem(
                        id,
                        catId,
                        title,
                        url,
                        tags,
                        layout,
                        thumbnail,
                        likes,
                        views,
                        downloads
                ));
                itemCount++;
                pageItemCount++;
                Log.d("chdeedhjdhdhdstatus", "loadData: " + AppConfig.nativeAdsEnabled);
                if (AppConfig.nativeAdsEnabled) {
                    // A null entry marks an ad slot in the adapter
                    if (pageItemCount > 0 && (pageItemCount % AppConfig.adInterval) == 0) {
                        page.add(null);
                    }
                }

                // Each parsed id joins the list sent with the next request.
                ids.add(id);
            }
            loaded = true;
            // page also contains the ad nulls, so a page of fewer than 10 videos can still count as
            // full when ads are added.
            hasMore = page.size() >= 10;
            adapter.addVideos(page);
        } catch (Exception e) {
            Toast.makeText(rootView.getContext(), "Something Went Wrong.", Toast.LENGTH_SHORT).show();
        }
    }

    private void onVideosError(VolleyError error) {
        // The swipe spinner is stopped here too, so a failed refresh does not leave it spinning.
        loader.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        // The next scroll to the bottom asks for the same page again.
        loaded = true;
        Toast.makeText(rootView.getContext(), "Failed", Toast.LENGTH_SHORT).show();
    }

    private void initAdView() {
        adContainer = rootView.findViewById(R.id.ll_adView);

    }
}
