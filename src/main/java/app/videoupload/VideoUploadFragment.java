/*
 * Lets a user pick an MP4 video and a cover image, check and preview the video, and send both with
 * a title, tags and category to the server. onCreateView builds the helpers, starts the category
 * load, binds the views and wires the buttons. Each picker asks for permissions and then opens a
 * system chooser, whose result returns to onActivityResult under request code 1 (video) or 2
 * (image). onActivityResult turns the returned Uri into a file path, checks it and fills videoPath
 * and thumbnailPath, which validateAndUpload requires before uploadVideo sends a multipart
 * request. While an upload runs, the progress bar is shown and the upload label hidden, and that
 * visibility pair is what blocks a second upload.
 */
package app.videoupload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.CyraRel.R;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.PlayerView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import app.video.ServerApi;

import utils.ApiClient;
import utils.UserSession;

import network.UploadHelper;

import common.RequestPriority;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import callback.UploadCallback;

import error.UploadError;

import asynctasks.CategoriesTask;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import listeners.CategoriesListener;

import items.Category;

/**
 * All state sits in fields shared by the pickers, onActivityResult and the upload path; the view
 * fields are set only in onCreateView, so they are null before it runs.
 */
public class VideoUploadFragment extends Fragment {
    EditText titleInput;
    EditText tagInput;
    /**
     * Spinner labels, kept index-aligned with categoryIds so a spinner position maps straight to a
     * category id.
     */
    ArrayList<String> categoryNames = new ArrayList<>();
    /**
     * Path of the accepted video: null before any pick and after a successful upload, the empty
     * string after a rejected pick.
     */
    String videoPath;
    /**
     * Path of the cover file, either a frame written by saveThumbnail or a picked image; a
     * successful upload does not clear it.
     */
    String thumbnailPath;
    /**
     * Id sent as cat_id; it is set to the first id when categories load and then follows the
     * spinner, and it stays null if no category list ever arrives.
     */
    String selectedCategory;
    ProgressDialog loadingDialog;
    RelativeLayout uploadButton;
    View rootView;
    Button selectVideoButton;
    UserSession sessionManager;
    ApiClient apiClient;
    TextView videoStatusText;
    /**
     * Category ids in the same order as categoryNames.
     */
    ArrayList<String> categoryIds = new ArrayList<>();
    CardView thumbnailCard;
    ImageView thumbnailView;
    ProgressBar loader;
    ProgressBar uploadProgress;
    TextView thumbnailLabel;
    PlayerView playerView;
    TextView uploadText;
    TextView imageSelectLabel;
    /**
     * Preview player for the current video; a new one is built on each accepted pick, and
     * onDestroy releases it.
     */
    SimpleExoPlayer player;

    /**
     * Reads the _data column, which holds a file path, from the first row that matches the query.
     * It returns null when the provider gives no cursor or no rows. The catch closes the cursor
     * and rethrows, so the cursor is closed even when getColumnIndexOrThrow fails because the
     * column is missing.
     */
    public static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {"_data"};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                cursor.close();
                return path;
            }
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    /**
     * Reads the duration metadata, which is in milliseconds, and truncates it to whole seconds, so
     * 90999 ms gives 90. A missing duration makes parseLong throw, and the caller in
     * onActivityResult catches that.
     */
    private long getVideoDurationSeconds(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        long durationMs = (int) Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Integer division drops the fraction rather than rounding.
        return durationMs / 1000;
    }

    /**
     * Maps a picked Uri to a file-system path so it can be wrapped in a File. Document Uris are
     * dispatched by authority, other content Uris are queried for _data, and file Uris give their
     * path directly. It returns null when nothing matches, for example a non-primary storage
     * volume or an unknown document authority.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                // Ids from this provider have the form "volume:relative/path", so
                // "primary:Movies/a.mp4" becomes the external storage root plus "/Movies/a.mp4".
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                try {
                    // The document id is parsed as a numeric row id and appended to the public
                    // downloads Uri; if the id is not numeric, parseLong throws and the method
                    // returns null.
                    return queryDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(DocumentsContract.getDocumentId(uri))), null, null);
                } catch (Exception e) {
                    return null;
                }
            } else if (isMediaDocument(uri)) {
                // Media document ids have the form "type:rowId": the type picks the MediaStore
                // table, and the row id goes in as the only selection argument.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                String type = split[0];
                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return queryDataColumn(context, contentUri, "", new String[]{split[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            if (isGooglePhotosUri(uri)) {
                // For this authority the last path segment itself is returned as the path, with no
                // query.
                return uri.getLastPathSegment();
            }
            return queryDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * On API 33 and above it asks for the video media permission, and below that for external
     * storage read and write. onPermissionsChecked does not inspect the report: the chooser opens
     * once the check finishes.
     */
    private void pickVideo(View view) {
        if (Build.VERSION.SDK_INT >= 33) {
            Dexter.withContext(rootView.getContext())
                    .withPermissions("android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_VIDEO")
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                            Toast.makeText(rootView.getContext(), "please Wait..", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            intent.setType("video/mp4");
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            // Request code 1 routes the result to the video branch of
                            // onActivityResult.
                            startActivityForResult(Intent.createChooser(intent, "Select Video"), 1);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken permissionToken) {
                            // Continuing lets the system permission prompt appear with no custom
                            // rationale first.
                            permissionToken.continuePermissionRequest();
                        }
                    }).check();
        } else {
            Dexter.withContext(rootView.getContext())
                    .withPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                            Toast.makeText(rootView.getContext(), "please Wait..", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            intent.setType("video/mp4");
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, "Select Video"), 1);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken permissionToken) {
                            // Same as the branch for API 33 and above: the request continues
                            // without a rationale.
                            permissionToken.continuePermissionRequest();
                        }
                    }).check();
        }
    }

    /**
     * Same flow as pickVideo, but for any image type, on API 33 and above under the image media
     * permission.
     */
    private void pickThumbnail(View view) {
        if (Build.VERSION.SDK_INT >= 33) {
            Dexter.withContext(rootView.getContext())
                    .withPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_IMAGES")
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                            Toast.makeText(rootView.getContext(), "Please Wait..", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            // Request code 2 routes the result to the cover branch of
                            // onActivityResult.
                            startActivityForResult(Intent.createChooser(intent, "Select Thumbnail"), 2);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken permissionToken) {
                            permissionToken.continuePermissionRequest();
                        }
                    }).check();
        } else {
            Dexter.withContext(rootView.getContext())
                    .withPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                            Toast.makeText(rootView.getContext(), "Please Wait..", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            // Below API 33 the image chooser also goes out under request code 2.
                            startActivityForResult(Intent.createChooser(intent, "Select Thumbnail"), 2);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken permissionToken) {
                            permissionToken.continuePermissionRequest();
                        }
                    }).check();
        }
    }

    private void onUploadClicked(View view) {
        // An upload counts as running whenever the bar is not GONE or the label is not VISIBLE;
        // validateAndUpload sets that state, and each way an upload ends restores it.
        if (uploadProgress.getVisibility() != View.GONE || uploadText.getVisibility() != View.VISIBLE) {
            Toast.makeText(rootView.getContext(), "Already Uploading Please wait...", Toast.LENGTH_SHORT).show();
        } else {
            validateAndUpload();
        }
    }

    private void onUploadCancelled(DialogInterface dialog, int which) {
        // Passes the same empty tag that uploadVideo sets on its request.
        UploadHelper.cancel("");
        dialog.dismiss();
        Toast.makeText(rootView.getContext(), "Upload Cancelled", Toast.LENGTH_SHORT).show();
        // Restoring the idle visibility lets onUploadClicked accept a new upload.
        uploadText.setVisibility(View.VISIBLE);
        uploadProgress.setVisibility(View.GONE);
    }

    /**
     * Works out a whole percent with float division: 5 of 8 bytes is 62.5, truncated to 62. A
     * totalBytes of 0 gives NaN or infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
     */
    private static void updateProgress(ProgressDialog progressDialog, long bytesUploaded, long totalBytes) {
        int percent = (int) ((((float) bytesUploaded) / ((float) totalBytes)) * 100.0f);
        progressDialog.setProgress(percent);
        // The dialog closes at 100 percent even before the server answers; onResponse then
        // restores the button state.
        if (percent == 100) {
            progressDialog.dismiss();
        }
    }

    /**
     * Attaches the spinner listener, then runs CategoriesTask with a get_category_users request.
     * onEnd fills both lists, which the listener reads by position.
     */
    private void loadCategories() {
        Spinner spinner = rootView.findViewById(R.id.spinner_upload_videoCat);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes categoryIds, which matches the adapter because both lists
                // are filled in the same loop.
                selectedCategory = categoryIds.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        CategoriesTask categoriesTask = new CategoriesTask(new CategoriesListener() {
            @Override
            public void onStart() {
                loadingDialog.show();
            }

            @Override
            public void onEnd(String errorCode, String errorMessage, String errorDetails, ArrayList<Category> categories) {
                // If the fragment is no longer attached when the task ends, nothing is updated.
                if (getActivity() != null) {
                    loadingDialog.dismiss();
                    try {
                        loader.setVisibility(View.GONE);
                    } catch (Exception e) {
                    }

                    // Only errorCode "1" is handled, and errorMessage then carries the status: "1"
                    // means success with data, "-1" unauthorized access, and "-2" a message to
                    // show. Any other status does nothing.
                    if (errorCode.equals("1")) {
                        switch (errorMessage) {
                            case "1":
                                // A recreated view loads the categories again into the same lists.
                                categoryNames.clear();
                                categoryIds.clear();
                                for (int i = 0; i < categories.size(); i++) {
                                    categoryNames.add(categories.get(i).getName());
                                    categoryIds.add(categories.get(i).getId());
                                }
                                // The adapter is backed by categoryNames, which is why that list
                                // is cleared and refilled rather than replaced.
                                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.layout_spinner, categoryNames);
                                spinner.setAdapter(arrayAdapter);
                                // An empty list leaves selectedCategory at its earlier value.
                                if (categoryIds.size() > 0) {
                                    selectedCategory = categoryIds.get(0);
                                }
                                break;
                            case "-1":
                                apiClient.showErrorDialog(getString(R.string.error_unauth_access), errorDetails);
                                break;
                            case "-2":
                                apiClient.showMessage(errorDetails);
                                break;
                        }
                    }
                }
            }
        }, apiClient.getApiRequest("get_category_users", 0, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null));
        categoriesTask.execute();
    }
    /**
     * Shows a progress dialog that can't be cancelled by back or an outside touch, only through
     * its Cancel button. It then builds a multipart request with the video and cover files and the
     * form fields, and sends it. Progress events drive updateProgress. onError, onResponse and any
     * exception thrown while building the request each dismiss the dialog and restore the idle
     * state that onUploadClicked checks.
     */
    private void uploadVideo(String title, File videoFile, File coverFile) {
        String userId = this.sessionManager.getUserId();
        ProgressDialog progressDialog = new ProgressDialog(this.rootView.getContext());
        progressDialog.setTitle("Uploading video...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // The Cancel button hands off to onUploadCancelled, which cancels by the empty tag set
        // below.
        progressDialog.setButton("Cancel", (d, w) -> onUploadCancelled(d, w));
        progressDialog.show();
        try {
            String tags = this.tagInput.getText().toString();
            // selectedCategory can still be null here if categories never loaded.
            UploadHelper.upload(ServerApi.getApiUrl())
                    .addFile("video", videoFile)
                    .addFile("cover", coverFile)
                    .addParameter("uid", userId)
                    .addParameter("title", title)
                    .addParameter("tag", tags)
                    .addParameter("cat_id", this.selectedCategory)
                    .addParameter("type", "direct")
                    .addParameter("method_name", "upload_video")
                    .addParameter("package_name", this.rootView.getContext().getPackageName())
                    .addParameter("extra", "")
                    .setTag("")
                    .setPriority(RequestPriority.HIGH)
                    .build()
                    .setProgressListener((bytesUploaded, totalBytes) -> updateProgress(progressDialog, bytesUploaded, totalBytes))
                    .send(new UploadCallback() {
                        @Override
                        public void onError(UploadError error) {
                            progressDialog.dismiss();
                            VideoUploadFragment.this.uploadText.setVisibility(View.VISIBLE);
                            VideoUploadFragment.this.uploadProgress.setVisibility(View.GONE);
                            Log.d("", "onError: " + error.toString());
                        }

                        @Override
                        public void onResponse(String response) {
                            // Success means the text "success" appears anywhere in the response
                            // body. It resets the form and sets videoPath to null, so
                            // validateAndUpload asks for a new video before the next upload.
                            if (response.contains("success")) {
                                Toast.makeText(VideoUploadFragment.this.rootView.getContext(), "uploaded.", Toast.LENGTH_SHORT).show();
                                VideoUploadFragment.this.titleInput.setText("");
                                VideoUploadFragment.this.tagInput.setText("");
                                VideoUploadFragment.this.selectVideoButton.setText("Choose");
                                VideoUploadFragment.this.videoPath = null;
                                VideoUploadFragment.this.thumbnailView.setImageResource(R.drawable.placeholder);
                                VideoUploadFragment.this.thumbnailCard.setVisibility(View.GONE);
                            } else {
                                Toast.makeText(VideoUploadFragment.this.rootView.getContext(), "Failed to upload.", Toast.LENGTH_SHORT).show();
                            }
                            VideoUploadFragment.this.uploadText.setVisibility(View.VISIBLE);
                            VideoUploadFragment.this.uploadProgress.setVisibility(View.GONE);
                        }
                    });
        } catch (Exception e) {
            // Failures while building the request end here, so the busy state never stays stuck.
            Toast.makeText(this.rootView.getContext(), "Error : " + e.toString(), Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
            this.uploadText.setVisibility(View.VISIBLE);
            this.uploadProgress.setVisibility(View.GONE);
        }
    }


    /**
     * Checks the video, then the cover, then the title, and shows a toast for the first one
     * missing. Only when all three are present does it enter the uploading state, and uploadVideo
     * has to leave it again.
     */
    private void validateAndUpload() {
        String title = this.titleInput.getText().toString();
        // a rejected video leaves an empty path behind
        if (TextUtils.isEmpty(this.videoPath)) {
            Toast.makeText(this.rootView.getContext(), "please upload video", Toast.LENGTH_LONG).show();
        } else if (this.thumbnailPath == null) {
            Toast.makeText(this.rootView.getContext(), "please upload thumbnail", Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(title)) {
            Toast.makeText(this.rootView.getContext(), "Video Title Required", Toast.LENGTH_SHORT).show();
        } else {
            // From here on, onUploadClicked turns down further clicks.
            this.uploadProgress.setVisibility(View.VISIBLE);
            this.uploadText.setVisibility(View.GONE);
            uploadVideo(title, new File(this.videoPath), new File(this.thumbnailPath));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // Releasing frees the decoder and its surface; the player is not used after this.
            player.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            // Pauses the preview but keeps the player, which is released on the next pick or in
            // onDestroy.
            player.setPlayWhenReady(false);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Writes the frame into the external cache under a random name from 0 to 9999 with a .png
     * suffix, compressed as JPEG at quality 80. A file that already has the chosen name is deleted
     * first. On success thumbnailPath points at the file and Glide shows it; on an IOException
     * thumbnailPath is left as it was, but the card is still shown.
     */
    public void saveThumbnail(Bitmap bitmap) {
        String cacheDir = rootView.getContext().getExternalCacheDir().getAbsolutePath();
        String fileName = new Random().nextInt(10000) + ".png";
        File file = new File(cacheDir, fileName);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bufferedOutputStream);
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
            // thumbnailPath is set only after the stream is closed, so validateAndUpload never
            // gets a file that is still being written.
            thumbnailPath = file.toString();
            Glide.with(rootView.getContext()).load(file).into(thumbnailView);
            thumbnailCard.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            thumbnailCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request code 1 handles a picked video and request code 2 a picked cover; cancelled picks and
     * results with no data are ignored. A video is accepted only if its path resolves, its name
     * contains the file-type string, its size passes the MB check and it runs no longer than 90
     * seconds. Each failed check clears videoPath and shows the reason in red.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
            Uri data = intent.getData();
            String filePath = getFilePathFromUri(rootView.getContext(), data);
            try {
                if (filePath == null) {
                    Toast.makeText(rootView.getContext(), "Error Please Select From Video", Toast.LENGTH_SHORT).show();
                    return;
                }
                File file = new File(filePath);
                // The length is cast to int and then divided by 1048576 using integer division, so
                // a 25.9 MB file gives 25 and passes, while 26.1 MB gives 26 and is rejected.
                int length = (int) file.length();
                int sizeMb = length / 1048576;
                String name = file.getName();
                if (name.contains(getResources().getString(R.string.file_type_extension))) {
                    if (sizeMb <= 25) {
                        // It is set before the duration is read, so both the over-90-second branch
                        // and the catch below can clear it again.
                        this.videoPath = filePath;
                        long videoDurationSeconds = getVideoDurationSeconds(filePath);
                        // 90 seconds is accepted and 91 is rejected.
                        if (videoDurationSeconds > 90) {
                            this.videoPath = "";
                            videoStatusText.setTextColor(getResources().getColor(R.color.colorRedLight));
                            videoStatusText.setText(getResources().getString(R.string.file_size_duration));
                        } else {
                            videoStatusText.setTextColor(getResources().getColor(R.color.gray));
                            videoStatusText.setText(videoPath);
                            // The player of an earlier pick is released before it is replaced.
                            if (player != null) player.release();
                            player = new SimpleExoPlayer.Builder(rootView.getContext()).build();
                            player.addMediaItems(3, Collections.singletonList(MediaItem.fromUri(file.toString())));
                            player.setPlayWhenReady(true);
                            // The preview loops without end until the next pick or until the
                            // fragment pauses.
                            playerView.setClipToOutline(true);
                            playerView.setVisibility(View.VISIBLE);
                            playerView.setPlayer(player);
                            player.prepare();
                            player.setRepeatMode(Player.REPEAT_MODE_ALL);
                            player.setPlayWhenReady(true);
                            // The title defaults to the file name minus its last four characters,
                            // so "clip.mp4" gives "clip".
                            titleInput.setText(name.substring(0, name.length() - 4));
                            try {
                                // A frame taken from the video becomes the default cover. If no
                                // frame comes back, the card is shown with its placeholder so the
                                // user can pick one.
                                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
                                if (thumbnail != null) {
                                    saveThumbnail(thumbnail);
                                } else {
                                    thumbnailCard.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception unused) {
                                thumbnailCard.setVisibility(View.VISIBLE);
                            }
                            selectVideoButton.setText("+ Reselect");
                        }
                    } else {
                        this.videoPath = "";
                        videoStatusText.setTextColor(getResources().getColor(R.color.colorRedLight));
                        videoStatusText.setText(getResources().getString(R.string.file_size));
                    }
                } else {
                    this.videoPath = "";
                    videoStatusText.setTextColor(getResources().getColor(R.color.colorRedLight));
                    videoStatusText.setText(getResources().getString(R.string.file_type));
                }
            } catch (Exception e) {
                // e.g. an unreadable duration: the video is not taken unchecked
                this.videoPath = "";
                e.printStackTrace();
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
            Uri data = intent.getData();
            // A picked image replaces any generated cover. A path that doesn't resolve makes new
            // File throw, which is caught, and thumbnailPath stays null, so validateAndUpload asks
            // for a cover.
            thumbnailPath = getFilePathFromUri(rootView.getContext(), data);
            try {
                Glide.with(this)
                        .load(Uri.fromFile(new File(thumbnailPath)))
                        .into(thumbnailView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the API client, session and loading dialog that loadCategories uses before
        // starting it, then binds the views and attaches the click handlers.
        this.rootView = inflater.inflate(R.layout.fragment_upload_video, container, false);
        this.apiClient = new ApiClient(getActivity());
        this.sessionManager = new UserSession(rootView.getContext());
        this.loadingDialog = new ProgressDialog(rootView.getContext());
        loadingDialog.setTitle("Loading....");
        loadCategories();
        this.selectVideoButton = rootView.findViewById(R.id.select_video_button);
        this.imageSelectLabel = rootView.findViewById(R.id.textView_image_select_upload);
        this.videoStatusText = rootView.findViewById(R.id.textView_video_upload);
        this.thumbnailLabel = rootView.findViewById(R.id.textView_image_upload);
        this.thumbnailView = rootView.findViewById(R.id.imageView_upload);
        this.thumbnailCard = rootView.findViewById(R.id.cardView_imageUpload);
        this.titleInput = rootView.findViewById(R.id.video_title);
        this.tagInput = rootView.findViewById(R.id.text_tag);
        this.uploadProgress = rootView.findViewById(R.id.progress_bar_upload);
        this.uploadButton = rootView.findViewById(R.id.button_upload);
        this.uploadText = rootView.findViewById(R.id.upload_text);
        this.loader = rootView.findViewById(R.id.loader_upload_ctsLang);
        this.playerView = rootView.findViewById(R.id.video_player);
        selectVideoButton.setOnClickListener(view -> pickVideo(view));
        imageSelectLabel.setOnClickListener(view -> pickThumbnail(view));
        uploadButton.setOnClickListener(view -> onUploadClicked(view));
        return rootView;
    }

    /**
     * Each of these authority checks picks one branch of getFilePathFromUri.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
