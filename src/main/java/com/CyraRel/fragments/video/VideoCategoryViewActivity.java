/*
 * Shows the videos of one category in a paged list and loads the next page each time the user
 * scrolls to the bottom. loadVideos sends a POST with the current offset and the ids already
 * received. parseVideos adds the new items, plus null ad slots, to the adapter and moves the
 * offset forward. It also sets the loaded and hasMore flags that the scroll listener checks, and
 * showError sets loaded again so paging can retry. The category is read from the static
 * CategoryType.current when the activity object is built, so it must be set before this screen
 * starts.
 */
package com.CyraRel.fragments.video;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.video.ServerApi;
import app.video.UiUtils;
import app.videos.ui.VideoAdsAdapter;

import com.CyraRel.R;

import utils.AppConfig;
import utils.ApiClient;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import models.CategoryType;
import models.VideoItem;

public class VideoCategoryViewActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    ProgressBar progressBar;
    VideoAdsAdapter adapter;
    /**
     * Read only once, so later changes to CategoryType.current do not affect this screen.
     */
    CategoryType category = CategoryType.current;
    List<VideoItem> videoList = new ArrayList<>();
    /**
     * Counts videos received, but not ad slots, and is sent as the from query parameter.
     */
    int offset = 0;

    boolean loaded = false;
    boolean hasMore = false;

    /**
     * Counts videos across all pages, so ad spacing carries over page breaks: with adInterval 5, a
     * null follows the 5th, 10th and 15th video overall.
     */
    int adCounter = 0;

    /**
     * Each request sends these ids so the server knows which videos were already received.
     */
    List<String> videoIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_category_view);

        videoIds.clear();
        // This seed makes the first request send "0" as ids, not an empty value.
        videoIds.add("0");

        recyclerView = findViewById(R.id.recycler);
        progressBar = findViewById(R.id.loader);

        adapter = new VideoAdsAdapter(videoList, this);
        recyclerView.setAdapter(adapter);
        loadVideos();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false only at the bottom, and dy > 0 limits this to
                // downward scrolls.
                if(!recyclerView.canScrollVertically(1) && dy > 0) {
                    if(loaded && hasMore) {
                        loadVideos();
                    }
                } else if(!recyclerView.canScrollVertically(-1)) {

                }
            }
        });

        new ApiClient(this).loadBanner(findViewById(R.id.banner));
        UiUtils.setupToolbar(category.getTitle(), this);
    }

    private void parseVideos(String response) {
        // The loader is hidden before parsing, so it also goes away when parsing throws.
        progressBar.setVisibility(View.GONE);

        try {
            JSONObject object = new JSONObject(response);
            // A missing key throws, so no items from this page reach the adapter, because the list
            // is only handed over after the loop.
            JSONArray res = object.getJSONArray("res");

            List<VideoItem> list = new ArrayList<>();
            for(int i = 0; i < res.length(); i++) {
                JSONObject videoObject = res.getJSONObject(i);

                String id = videoObject.getString("id");
                String catId = videoObject.getString("cat_id");
                String videoTitle = videoObject.getString("video_title");
                String videoUrl = videoObject.getString("video_url");
                String videoTags = videoObject.getString("video_tags");
                String videoLayout = videoObject.getString("video_layout");
                String videoThumbnail = videoObject.getString("video_thumbnail");

                String totalLikes = videoObject.getString("total_likes");
                String views = videoObject.getString("totel_viewer");
                String downloads = videoObject.getString("total_download");

                VideoItem video = new VideoItem(id, catId, videoTitle, videoUrl, videoTags, videoLayout, videoThumbnail,
                        totalLikes, views, downloads);

                list.add(video);
                offset++;

                adCounter++;
                // a null entry marks an ad slot for the adapter
                if(AppConfig.nativeAdsEnabled && adCounter > 0 && adCounter % AppConfig.adInterval == 0) {
                    list.add(null);
                }

                videoIds.add(id);
            }

            loaded = true;
            // The size includes null ad slots: a page of 8 videos gives 8 < 10, so paging stops,
            // while 9 videos plus one ad slot counts as 10.
            hasMore = !(list.size() < 10);

            adapter.addVideos(list);

        } catch (Exception e) {
            Toast.makeText(this, "Something Went Wrong.", Toast.LENGTH_SHORT).show();
        }

    }

    private void showError(VolleyError error) {
        progressBar.setVisibility(View.GONE);
        // The next scroll to the bottom asks for the same page again.
        loaded = true;
        Toast.makeText(this, "Server Currently Down", Toast.LENGTH_SHORT).show();
    }

    private void loadVideos() {
        // Cleared until parsing succeeds or the request fails, so scrolling cannot start a second
        // request; a failed parse leaves it false and paging stops.
        loaded = false;
        progressBar.setVisibility(View.VISIBLE);

        // List.toString gives "[0, 12, 15]", and removing the brackets leaves "0, 12, 15".
        String ids = videoIds.toString().replaceAll("\\[", "").replaceAll("]","");

        // The offset is fixed into the URL when the request is built, before this response updates
        // it.
        StringRequest request = new StringRequest(Request.Method.POST, ServerApi.getApiUrl() + "?from=" + offset,
                response -> {
                    parseVideos(response);
                },
                error -> {
                    showError(error);
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The counter params go in first, so the ids entry below replaces any key of the
                // same name.
                params.putAll(ServerApi.buildCounterParams("video_by_category", category.getKey(), VideoCategoryViewActivity.this));

                params.put("ids", ids);
                return params;
            }
        };
        ServerApi.addToQueue(request, this);
    }
}
