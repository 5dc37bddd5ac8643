/*
 * Plays one video in ExoPlayer, lists related videos under it and fetches more of them as the user
 * scrolls, and lets the user download the video file and optionally share it to any app or to
 * WhatsApp. bindVideo shows a video and builds a new player for it, and playVideo swaps in a video
 * picked from the related list and restarts the related paging. loadRelatedVideos posts a request
 * at the current offset, parseRelatedVideos appends the unseen items, and loadMoreIfAtBottom
 * repeats this while the loaded and hasMore flags allow. The download and share buttons go through
 * a Dexter permission check, set a pending flag, and run VideoDownloadTask, whose result passes
 * through an interstitial before the file is shared or a toast is shown.
 */
package com.CyraRel.fragments.video;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.CyraRel.R;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;

import utils.ApiClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import storage.MediaStorage;

import app.video.ServerApi;
import app.video.UiUtils;
import app.videos.ui.RelatedVideosAdapter;

import models.VideoCache;
import models.VideoItem;

import listeners.OnCategoryClickListener;

public class VideoPlayerActivity extends AppCompatActivity {

    TextView titleView, viewsView, downloadsView;
    LinearLayout downloadButton, shareButton, whatsappButton;
    PlayerView playerView;
    SimpleExoPlayer player;
    RecyclerView suggestionsView;
    ProgressBar loader;
    RelatedVideosAdapter adapter;
    NestedScrollView scrollView;
    /**
     * Taken from the static VideoItem.selectedVideo when the activity object is built, so a caller
     * must set that field before starting this screen; bindVideo replaces it later.
     */
    VideoItem video = VideoItem.selectedVideo;
    List<VideoItem> relatedVideos = new ArrayList<>();
    /**
     * The value sent as the from parameter of the next related-videos request; parseRelatedVideos
     * keeps it equal to videoCount.
     */
    int offset = 0;
    /**
     * False while a related-videos request is in flight, so scrolling cannot start a second
     * request for the same page.
     */
    boolean loaded = false;
    /**
     * True only when the last page added at least one new video; when it is false, reaching the
     * bottom fetches nothing more.
     */
    boolean hasMore = false;
    /**
     * Counts the related videos kept since the last reset; duplicates already in VideoCache are
     * not counted.
     */
    int videoCount = 0;
    ApiClient apiClient;
    /**
     * These flags carry the share choice across the asynchronous permission check and download;
     * showAdThenShare reads them when the download finishes and then clears them.
     */
    boolean pendingShare = false, pendingWhatsappShare = false;

    /**
     * Plain download: once Dexter reports the permission check as done, downloadWithoutShare runs.
     * On API 33 and above the media-video permission is requested, and on older versions the
     * external storage read and write pair is requested.
     */
    private void requestDownload(VideoItem item, View v) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            Dexter.withContext(this).withPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VIDEO)
                    .withListener(new com.karumi.dexter.listener.multi.MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(@NonNull MultiplePermissionsReport report) {
                            // The report is not inspected here, so the download is attempted
                            // whatever was granted.
                            downloadWithoutShare(item);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // Tells Dexter to go on to the system permission dialog, with no
                            // rationale of its own shown first.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            Dexter.withContext(this)
                    .withPermissions(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ).withListener(new com.karumi.dexter.listener.multi.MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(@NonNull MultiplePermissionsReport report) {
                            downloadWithoutShare(item);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    }).check();
        }
    }

    /**
     * Share to any app. Both flags are cleared first and pendingShare is set only after the
     * permission check, so a choice from an earlier button press cannot carry over. If the check
     * never completes, neither flag stays set.
     */
    private void requestShare(VideoItem item, View v) {
        pendingShare = false;
        pendingWhatsappShare = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            Dexter.withContext(this)
                    .withPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VIDEO).withListener(new com.karumi.dexter.listener.multi.MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(@NonNull MultiplePermissionsReport report) {
                            // The flag is set before startDownload so that it is already in place
                            // when VideoDownloadTask finishes and showAdThenShare reads it.
                            pendingShare = true;
                            startDownload(item);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            Dexter.withContext(this)
                    .withPermissions(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ).withListener(new com.karumi.dexter.listener.multi.MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(@NonNull MultiplePermissionsReport report) {
                            pendingShare = true;
                            startDownload(item);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    }).check();
        }
    }

    /**
     * Same flow as requestShare, but it sets pendingWhatsappShare, so showAdThenShare sends the
     * file to WhatsApp instead of a general chooser.
     */
    private void requestWhatsappShare(VideoItem item, View v) {
        pendingShare = false;
        pendingWhatsappShare = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            Dexter.withContext(this)
                    .withPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VIDEO).withListener(new com.karumi.dexter.listener.multi.MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(@NonNull MultiplePermissionsReport report) {
                            pendingWhatsappShare = true;
                            startDownload(item);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            Dexter.withContext(this)
                    .withPermissions(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ).withListener(new com.karumi.dexter.listener.multi.MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(@NonNull MultiplePermissionsReport report) {
                            pendingWhatsappShare = true;
                            startDownload(item);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    }).check();
        }
    }

    /**
     * Called by the related-videos adapter when an item is tapped. If the tapped id matches the
     * current video, nothing is rebound. Otherwise the new video is bound and the related list is
     * reloaded from scratch for it.
     */
    private void playVideo(VideoItem video) {
        if (this.video.getId().equals(video.getId())) {
            Toast.makeText(this, "Already playing..", Toast.LENGTH_SHORT).show();
        } else {
            bindVideo(video);

            // The cache, the adapter, and both counters must be reset together. If they were not,
            // the new video's first page would be deduplicated against the old list and requested
            // from the old offset.
            VideoCache.entries.clear();
            adapter.clear();
            videoCount = 0;
            offset = 0;

            loadRelatedVideos();
        }
}

    /**
     * Runs on every scroll change of the NestedScrollView. It measures the last child of the
     * scroll view to see whether the visible window has reached its bottom edge.
     */
    private void loadMoreIfAtBottom() {
        if (scrollView.getChildCount() > 0) {
            View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
            // Distance between the content's bottom and the window's bottom. For example, a child
            // bottom of 2400 px with a view height of 800 and scrollY of 1600 gives 2400 − 2400 =
            // 0.
            int diff = view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY());

            // Only an exact 0 triggers a load. loaded blocks overlapping requests, and hasMore
            // stops paging once a page brings nothing new.
            if (diff == 0 && loaded && hasMore) loadRelatedVideos();
        }
    }

    /**
     * Starts the fetch of one page of related videos. The Volley callbacks parseRelatedVideos and
     * onRelatedError hide the loader and set loaded again.
     */
    private void loadRelatedVideos() {
        loaded = false;
        loader.setVisibility(View.VISIBLE);

        // The offset is read once, when this URL is built, so the page requested is the one for
        // the offset at call time. For example, after 10 kept items the URL ends in ?from=10.
        StringRequest request = new StringRequest(
                Request.Method.POST,
                ServerApi.getApiUrl() + "?from=" + offset,
                this::parseRelatedVideos, this::onRelatedError
        ) {
            @Override
            protected Map<String, String> getParams() {
                // The POST body is built by ServerApi from the current video's category, so
                // related videos follow the category of whatever video is bound when Volley asks
                // for the params.
                return ServerApi.buildCounterParams("video_related", video.getCategoryId(), VideoPlayerActivity.this);
            }
        };

        ServerApi.addToQueue(request, this);
    }

    private void releasePlayer() {
        if (player != null) player.release();
    }

    /**
     * Puts a video on screen. It refreshes the texts, rebinds the three buttons to this video,
     * replaces the player, and reports a view. It is called both from onCreate and from playVideo.
     */
    private void bindVideo(VideoItem video) {
        this.video = video;

        titleView.setText(video.getTitle());
        viewsView.setText(UiUtils.formatCount(video.getViews()));
        downloadsView.setText(UiUtils.formatCount(video.getDownloads()));

        // The lambdas capture this method's parameter, so each button always acts on the video
        // bound most recently.
        downloadButton.setOnClickListener(v -> requestDownload(video, v));
        shareButton.setOnClickListener(v -> requestShare(video, v));
        whatsappButton.setOnClickListener(v -> requestWhatsappShare(video, v));

        // The old player is released before a new one is built, so switching videos from the
        // related list leaves only one live player.
        releasePlayer();

        // Installs a VM policy with no checks enabled, which replaces any VM policy set earlier in
        // the process.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        SimpleExoPlayer exoPlayer = new SimpleExoPlayer.Builder(this).build();
        // The player streams straight from the video's URL, and prepare starts buffering before
        // the player is attached to the view.
        exoPlayer.setMediaItem(MediaItem.fromUri(video.getUrl()));
        exoPlayer.prepare();
        // With REPEAT_MODE_ALL the single media item loops without end, so playback never reaches
        // an ended state.
        exoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);

        playerView.setPlayer(exoPlayer);
        exoPlayer.setPlayWhenReady(true);
        playerView.hideController();

        // The field is assigned only after the old player was released and the new one fully set
        // up; the lifecycle methods act on whatever this field holds.
        player = exoPlayer;
        exoPlayer.addListener(new Player.Listener() {
        });

        playerView.setKeepScreenOn(true);

        // The touch listener returns true for every event, so this GestureDetector fully replaces
        // PlayerView's own touch handling, including how the controller is toggled.
        playerView.setOnTouchListener(new View.OnTouchListener() {
            private final GestureDetector gestureDetector = new GestureDetector(VideoPlayerActivity.this, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDoubleTap(@NonNull MotionEvent e) {

                    // A double tap only resumes a paused video; it never pauses a playing one.
                    if (!exoPlayer.isPlaying()) {
                        player.setPlayWhenReady(true);
                    }
                    return super.onDoubleTap(e);
                }

                @Override
                public boolean onFling(MotionEvent e1, @NonNull MotionEvent e2, float velocityX, float velocityY) {
                    super.onFling(e1, e2, velocityX, velocityY);
                    float xValue = Math.abs(e1.getX() - e2.getX());

                        return true;

                }

                @Override
                public boolean onSingleTapUp(@NonNull MotionEvent e) {
                    super.onSingleTapUp(e);
                    // A single tap toggles the playback controller, which was hidden when the
                    // video was bound.
                    if (playerView.isControllerVisible()) {
                        playerView.hideController();
                    } else {
                        playerView.showController();
                    }
                    return true;
                }

                @Override
                public void onLongPress(@NonNull MotionEvent e) {
                    super.onLongPress(e);
                }

            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // Each call to bindVideo reports one view to the server, including the first bind in
        // onCreate.
        ServerApi.incrementViews(video.getId(), this);

        playerView.setClipToOutline(true);
    }

    private void setupViews() {
        // The adapter shares the relatedVideos list and calls playVideo when an item is picked.
        // The nested scrolling is turned off so the outer NestedScrollView does all the scrolling
        // and its scroll events drive paging.
        adapter = new RelatedVideosAdapter(relatedVideos, this, this::playVideo);
        suggestionsView.setAdapter(adapter);
        suggestionsView.setNestedScrollingEnabled(false);
        // This listener is added once per activity and is never removed; the first page is
        // requested right after it is added.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this::loadMoreIfAtBottom);
        loadRelatedVideos();
    }

    /**
     * Used by the two share flows. Unlike downloadWithoutShare it leaves the pending flags as the
     * caller set them. It reports a download to the server as soon as the task starts, not when
     * the task completes.
     */
    private void startDownload(VideoItem video) {
        MediaStorage.init();
        new VideoDownloadTask().execute(video.getUrl());
        ServerApi.incrementDownloads(video.getId(), this);
    }

    /**
     * Wraps the downloaded file in a content URI and opens the system chooser with the file and a
     * store link to this app. FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the URI.
     */
    private void shareFile(String fileLocation) {
        File requestFile = new File(fileLocation);
        // The authority must match a FileProvider registered for this package, and the file must
        // sit under one of its configured paths; otherwise getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", requestFile);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "Sharing via " + getString(R.string.app_name) + " , Download link :- " + "https://play.google.com/store/apps/details?id=" + getPackageName());
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
    }

    private void shareFileToWhatsApp(String fileLocation) {
        File requestFile = new File(fileLocation);
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", requestFile);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "Sharing via " + getString(R.string.app_name) + " , Download link :- " + "https://play.google.com/store/apps/details?id=" + getPackageName());
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // setPackage limits the intent to the WhatsApp package, so the chooser offers only that
        // app's share targets.
        intent.setPackage("com.whatsapp");
        intent.setType("video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
    }

    /**
     * Download with no share afterwards. When the task finishes, showAdThenShare finds both flags
     * false and shows the downloaded toast.
     */
    private void downloadWithoutShare(VideoItem video) {
        MediaStorage.init();
        // Both flags are cleared, so a share left pending by an earlier failed or cancelled
        // download does not share this file instead of showing the "Downloaded.." toast.
        pendingShare = false;
        pendingWhatsappShare = false;
        new VideoDownloadTask().execute(video.getUrl());
        ServerApi.incrementDownloads(video.getId(), this);
    }

    /**
     * Volley success callback. It hides the loader and then turns the res array into VideoItems,
     * keeping only those not already in VideoCache. Each field is read with getString, so a
     * missing key throws and falls into the catch below.
     */
    private void parseRelatedVideos(String response) {
        loader.setVisibility(View.GONE);

        try {
            JSONObject object = new JSONObject(response);
            JSONArray array = object.getJSONArray("res");

            List<VideoItem> items = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject videoObject = array.getJSONObject(i);

                String id = videoObject.getString("id");
                String categoryId = videoObject.getString("cat_id");
                String title = videoObject.getString("video_title");
                String url = videoObject.getString("video_url");
                String tags = videoObject.getString("video_tags");
                String layout = videoObject.getString("video_layout");
                String thumb = videoObject.getString("video_thumbnail");
                String likes = videoObject.getString("total_likes");
                String views = videoObject.getString("totel_viewer");
                String downloads = videoObject.getString("total_download");

                VideoItem item = new VideoItem(
                        id, categoryId, title, url,
                        tags, layout, thumb,
                        likes, views, downloads
                );

                // Deduplicates across pages: an item already in the cache from an earlier page is
                // skipped, and then it neither reaches the adapter nor advances the offset.
                if (!VideoCache.contains(item)) {
                    items.add(item);
                    VideoCache.entries.add(item);
                    videoCount++;
                }

                // Runs for every array element, so after the loop offset equals the number of kept
                // items. For example, a page of 10 with 3 already cached moves offset from 10 to
                // 17.
                offset = videoCount;
            }

            // This is only reached when the whole response parses. If parsing fails, loaded stays
            // false and scrolling never triggers another request.
            loaded = true;
            // A page made only of duplicates gives an empty list, which sets hasMore to false and
            // ends paging for this video.
            hasMore = items.size() >= 1;

            adapter.addItems(items);

        } catch (Exception e) {
            // If parsing fails part way, items cached before the failure stay in VideoCache and in
            // the offset, though none of this page reaches the adapter.
            Toast.makeText(this, "Something Went Wrong.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        apiClient = new ApiClient(this);

        // VideoCache is static, so it is emptied here to stop entries from an earlier instance of
        // this screen from filtering out this one's related videos.
        VideoCache.entries.clear();

        titleView = findViewById(R.id.single_title);
        viewsView = findViewById(R.id.single_views);
        downloadsView = findViewById(R.id.single_downloads);
        downloadButton = findViewById(R.id.single_btn_downloads);
        shareButton = findViewById(R.id.single_btn_share);
        whatsappButton = findViewById(R.id.single_btn_more);
        playerView = findViewById(R.id.playerview);
        suggestionsView = findViewById(R.id.recycler_suggestions);
        loader = findViewById(R.id.loader);
        scrollView = findViewById(R.id.single_player_nested);

        // At this point video is the one the list stored in VideoItem.selectedVideo before starting
        // this screen. Later videos are bound through playVideo.
        bindVideo(video);
        // The video is bound before setupViews, because the first related-videos request reads
        // video's category.
        setupViews();

        findViewById(R.id.tool_back).setOnClickListener(this::onBackClicked);
        apiClient.loadBanner(findViewById(R.id.banner));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) player.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause and onStop only stop playback; the player keeps its position and buffer until
        // onDestroy releases it.
        if (player != null) player.setPlayWhenReady(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback resumes on every return to the foreground, because the player was built with
        // play-when-ready set to true.
        if (player != null) player.setPlayWhenReady(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (player != null) player.setPlayWhenReady(false);
    }

    /**
     * Volley error callback. hasMore is left as it was, so whether scrolling retries depends on
     * the last page that did succeed.
     */
    private void onRelatedError(VolleyError error) {
        loader.setVisibility(View.GONE);
        // The next scroll to the bottom asks for the same page again.
        loaded = true;
        Toast.makeText(this, "Server Currently Down", Toast.LENGTH_SHORT).show();
    }

    private void onBackClicked(View v) {
        super.onBackPressed();
    }

    /**
     * Downloads one video URL into the public Movies directory, under MediaStorage.folder, and
     * shows a cancellable progress dialog. The result string it returns chooses what
     * onDownloadFinished does next.
     */
    @SuppressLint("StaticFieldLeak")
    class VideoDownloadTask extends AsyncTask<String, Integer, String> {
        String videoUrl;
        String filePath;
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... urls) {
            // Only the first URL is used, and each execute call passes exactly one.
            videoUrl = urls[0];
            String downloadMessage;

            try {
                // MediaStorage.folder is appended to the Movies path as text, so it has to start
                // with a path separator for the file to land inside Movies.
                File videoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString() + MediaStorage.folder);

                if (!videoDir.exists())
                    videoDir.mkdir();

                // The saved name is a fixed prefix plus the last path segment of the URL. For
                // example, a URL ending in /clips/abc.mp4 is saved as /quotes-shayari_abc.mp4, so
                // two URLs with the same last segment map to the same file.
                String fileName = "/quotes-shayari_" + videoUrl.substring(videoUrl.lastIndexOf('/') + 1);
                filePath = videoDir + fileName;
                Log.d("dfdfdfdfdfdfdfdfd", "doInBackground:" + filePath);
                // An existing file is not fetched again. The "Already Downloaded" result still
                // goes through showAdThenShare, so a pending share sends the existing file.
                if (new File(filePath).exists()) {
                    downloadMessage = "Already Downloaded";
                } else {

                    URL url = new URL(videoUrl);
                    URLConnection connection = url.openConnection();
                    connection.connect();

                    // This is -1 when the server sends no length, which the progress calculation
                    // below handles.
                    int lengthOfFile = connection.getContentLength();

                    File file = new File(filePath);
                    byte[] data = new byte[1024];
                    long total = 0;
                    int count;

                    // Both streams are closed however the copy ends.
                    try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
                         OutputStream output = new FileOutputStream(file)) {
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);
                            // long arithmetic keeps the percentage correct for files above ~21 MB;
                            // an unknown length (-1) or an empty file (0) gives no percentage
                            int downloadProgress = lengthOfFile > 0 ? (int) (total * 100 / lengthOfFile) : 0;
                            // Each 1024-byte chunk publishes a value, which onProgressUpdate
                            // applies to the dialog on the main thread. For example, 5,000,000 of
                            // 20,000,000 bytes gives 25.
                            publishProgress(downloadProgress);
                        }
                    }

                    // Registers the finished file with the media scanner so that other apps can
                    // see it. This is skipped when the file already existed.
                    MediaStorage.scanFile(VideoPlayerActivity.this, filePath);
                    downloadMessage = "Download Completed";
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("dfdfdfdfdfdfdfdfd", "doInBackground:" + e.toString());
                // A part-written file is removed, so a retry fetches the video again rather than
                // taking it as already downloaded. No ad or share follows a failed download.
                new File(filePath).delete();
                downloadMessage = "Download Failed";
            }

            return downloadMessage;
        }

        /**
         * AsyncTask runs this on the main thread, so runOnUiThread calls onDownloadFinished at
         * once. It is skipped entirely when the task was cancelled.
         */
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();

            runOnUiThread(() -> onDownloadFinished(result));
        }

        /**
         * After cancel(true), AsyncTask calls this method instead of onPostExecute, so no
         * interstitial, share or downloaded toast follows a cancellation.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            runOnUiThread(this:: showCancelledToast);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(VideoPlayerActivity.this);
            progressDialog.setTitle("Downloading...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            // The dialog's Cancel button calls cancel(true), which marks the task as cancelled and
            // interrupts its worker thread.
            progressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                }
            });

            // The dialog is shown before doInBackground starts, so progress updates always have a
            // visible dialog to update.
            runOnUiThread(this::showProgressDialog);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        private void showProgressDialog() {
            progressDialog.show();
        }

        private void showCancelledToast() {
            Toast.makeText(VideoPlayerActivity.this, "Download Cancelled", Toast.LENGTH_SHORT).show();
        }

        /**
         * Only the exact "Download Failed" string stops the flow here. Both "Download Completed"
         * and "Already Downloaded" move on to the ad and then the share or the toast.
         */
        private void onDownloadFinished(String result) {
            if (result.equals("Download Failed"))
                Toast.makeText(VideoPlayerActivity.this, result, Toast.LENGTH_SHORT).show();
            else showAdThenShare(result, filePath);
        }
    }

    /**
     * The share or the toast happens only inside the listener passed to showInterstitial, so it
     * waits until that call invokes onCategoryClick; the arguments 0 and "" are passed as shown.
     */
    private void showAdThenShare(String result, String path) {
        apiClient.showInterstitial(0, "", new OnCategoryClickListener() {
            @Override
            public void onCategoryClick(int position, String dataKey) {
                // The WhatsApp flag is checked first, though requestShare and requestWhatsappShare
                // each clear both flags before setting one, so only one is set at a time. Both are
                // cleared after the share so that a later plain download shows the toast.
                if (pendingShare || pendingWhatsappShare) {
                    if (pendingWhatsappShare) shareFileToWhatsApp(path);
                    else shareFile(path);

                    pendingWhatsappShare = false;
                    pendingShare = false;
                } else runOnUiThread(this::showDownloadedToast);
            }

            private void showDownloadedToast() {
                Toast.makeText(VideoPlayerActivity.this, "Downloaded..", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
