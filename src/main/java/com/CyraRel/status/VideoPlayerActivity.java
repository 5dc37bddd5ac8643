/*
 * Shows one status item whose location and kind arrive as the "path" and "type" intent extras: a
 * type containing "vid" plays the item on a loop in ExoPlayer, and anything else loads it as an
 * image with Glide. One action button deletes the item when its path lies in either save directory
 * and saves it otherwise. Saving, sharing and reposting each pick their strategy from
 * AppUtils.isScopedStorage(): the scoped branch treats the path as a content Uri string, and the
 * other treats it as a plain file path. The lifecycle callbacks pause, resume and release the
 * player, which stays null for images.
 */
package com.CyraRel.status;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.CyraRel.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.exoplayer2.ui.PlayerView;

import common.AppUtils;

import common.PreferenceStore;

import utils.ApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Collections;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;

public class VideoPlayerActivity extends AppCompatActivity {

    ImageView imagePreview;
    PlayerView playerView;
    /**
     * Built only for video items, so each lifecycle method checks it for null before use.
     */
    SimpleExoPlayer player;
    Uri videoUri;
    /**
     * Raw "path" extra that every action reuses; depending on the storage mode it holds a file
     * path or a content Uri string.
     */
    String videoPath;
    /**
     * Only ever tested with contains("vid"), so any other value is handled as an image.
     */
    String mediaType;
    ImageView repostButton, shareButton, deleteButton;
    TextView actionText;

    /**
     * Must run after setContentView in onCreate, because the lookups need the inflated layout.
     */
    private void initViews() {
        imagePreview = findViewById(R.id.wa_detail_image);
        playerView = findViewById(R.id.status_player);
        repostButton = findViewById(R.id.img_re_post);
        shareButton = findViewById(R.id.img_btn_share);
        deleteButton = findViewById(R.id.img_btn_delete);
        actionText = findViewById(R.id.saver_player_sd);

        findViewById(R.id.back).setOnClickListener(this::onBackClick);
    }

    /**
     * Deletes through java.io.File, so it only succeeds when deletePath is a real filesystem path.
     * On success the activity closes because the item no longer exists; on failure the viewer
     * stays open.
     */
    private void deleteFile(String deletePath, Activity activity, AlertDialog deleteDialog, DialogInterface inter, int id) {
        Log.d("ddddddddddddd", "deleteDialog: "+deletePath);
        if (new File(deletePath).delete()) {
            Toast.makeText(activity, "Deleted...", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(activity, "Failed to delete..", Toast.LENGTH_SHORT).show();
        }
        deleteDialog.dismiss();
    }

    /**
     * Uses the same isSavedStatus test that set the button's icon and label in onCreate, so the
     * click always does what the label says.
     */
    private void onDeleteOrSaveClick(View view) {
        if (isSavedStatus(videoPath)) {
            showDeleteDialog(videoPath, this);
        } else {
            saveVideo();
        }
    }

    /**
     * In the scoped branch any exception is only printed, so the user sees no toast.
     */
    private void saveVideo() {
        if (AppUtils.isScopedStorage()) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(this, Uri.parse(videoPath));
            try {
                // Wrapping the path as a single DocumentFile and converting it back to a string
                // gives the content Uri that saveToGallery opens through the ContentResolver.
                showSaveResult(saveToGallery(this, documentFile.getUri().toString()), videoPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showSaveResult(copyFile(this, videoPath), videoPath);
        }
    }

    private void onShareClick(View view) {
        if (mediaType.contains("vid")) {
            shareFile("video/mp4", videoPath, this);
        } else {
            shareFile("image/jpg", videoPath, this);
        }
    }

    private void onRepostClick(View view) {
        repostToWhatsApp();
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Only a stored value containing the business package id routes there. Any other value goes to
     * the standard package. The type is picked as in onShareClick.
     */
    private void repostToWhatsApp() {
        // A contains check, so any stored value that includes the business package id selects it.
        String defaultWapp = PreferenceStore.getValue("defaultWa", this);
        String type = mediaType.contains("vid") ? "video/mp4" : "image/jpg";

        if (defaultWapp.contains("com.whatsapp.w4b")) {
            shareFileToPackage(type, videoPath, this, "com.whatsapp.w4b");
        } else {
            shareFileToPackage(type, videoPath, this, "com.whatsapp");
        }
    }

    /**
     * Copies the source into AppUtils.saveDir under the same file name, replacing any earlier
     * copy. For example, .../Statuses/abc.mp4 becomes saveDir/abc.mp4. Returns false on any
     * exception, and shows its own toast on success.
     */
    public boolean copyFile(Context context, String sourcePath) {
        Log.d("moveeeeeeee", "moveFile: " + sourcePath);
        File source = new File(sourcePath);
        File target = new File(AppUtils.saveDir, source.getName());
        try (FileChannel sourceChannel = new FileInputStream(source).getChannel();
             FileChannel targetChannel = new FileOutputStream(target).getChannel()) {
            // One transferFrom call moves the whole file, from position 0 for sourceChannel.size()
            // bytes.
            targetChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
            Toast.makeText(context, "Saved...", Toast.LENGTH_SHORT).show();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("moveeeeeeee", "moveFile: " + e.toString());
            return false;
        }
    }

    public boolean saveToGallery(Context context, String fileKey) {
        // The saved name is the document's own file name, as copyFile keeps it.
        String fileName = new File(Uri.parse(fileKey).getLastPathSegment()).getName();
        // Joined by plain concatenation, so the result names a file inside saveDir only when
        // saveDir ends with a path separator.
        String savedPath = AppUtils.saveDir + fileName;

        Uri uriSavedImage = Uri.fromFile(new File(savedPath));
        // try-with-resources closes both streams also when the copy fails partway.
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(fileKey));
             OutputStream out = context.getContentResolver().openOutputStream(uriSavedImage, "w")) {

            // Copies in 1 KB chunks until read signals end of stream.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
            // The scan broadcast makes the new copy show up in gallery apps.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(uriSavedImage);
            context.sendBroadcast(mediaScanIntent);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * path is the source location; scanMediaFile derives the saved copy's name from it. The scan
     * runs whether or not the save succeeded.
     */
    public void showSaveResult(boolean saved, String path) {
        if (saved) {
            Toast.makeText(this, "Saved...", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Failed...", Toast.LENGTH_SHORT).show();
        }
        scanMediaFile(this, path);
    }

    /**
     * In the scoped branch the path is sent as it is, with read permission granted. Otherwise the
     * file is wrapped in a FileProvider Uri under the authority "<package>.fileprovider", which
     * must be declared in the manifest for this to work.
     */
    public void shareFile(String type, String path, Activity activity) {
        if (AppUtils.isScopedStorage()) {
            Uri uri = Uri.parse(path);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);

            intent.putExtra(Intent.EXTRA_TEXT, "");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            activity.startActivity(Intent.createChooser(intent, "Share Via"));
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(type);
            File file = new File(path);
            Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            activity.startActivity(Intent.createChooser(intent, "Share via"));
        }
    }

    /**
     * Works like shareFile, but setPackage limits the targets to the given app, so the chooser
     * lists only that app's share entries.
     */
    public void shareFileToPackage(String type, String path, Activity activity, String packageName) {
        if (AppUtils.isScopedStorage()) {
            Uri uri = Uri.parse(path);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);

            intent.putExtra(Intent.EXTRA_TEXT, "");
            intent.setPackage(packageName);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            activity.startActivity(Intent.createChooser(intent, "Share Via"));
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(type);
            intent.setPackage(packageName);
            File file = new File(path);
            Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            activity.startActivity(Intent.createChooser(intent, "Share via"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status_activity_video_player);

        Bundle extras = getIntent().getExtras();
        // The activity must be started with both "path" and "type" extras, because nothing here
        // handles them being absent.
        videoPath = extras.getString("path");
        mediaType = extras.getString("type");
        videoUri = Uri.parse(videoPath);

        initViews();

        // Video: shows the player view and hides the image view; the image branch below does the
        // reverse.
        if (mediaType.contains("vid")) {
            playerView.setVisibility(View.VISIBLE);
            imagePreview.setVisibility(View.GONE);
            player = new SimpleExoPlayer.Builder(this).build();

            MediaItem mediaItem = MediaItem.fromUri(videoUri);
            player.addMediaItems(3, Collections.singletonList(mediaItem));
            playerView.setClipToOutline(true);
            playerView.setPlayer(player);

            // Repeats the playlist forever. prepare() loads the media, and setPlayWhenReady(true)
            // starts playback as soon as it is buffered.
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            player.prepare();
            player.setPlayWhenReady(true);

            // The listener keeps every default (empty) method. No event is handled in this
            // activity.
            player.addListener(new Player.Listener() {
            });
        } else {
            playerView.setVisibility(View.GONE);
            imagePreview.setVisibility(View.VISIBLE);

            // Skipping the memory cache makes every opening reload the item from its source rather
            // than reuse an earlier decoded image.
            Glide.with(this).load(videoPath).skipMemoryCache(true).transition(DrawableTransitionOptions.withCrossFade()).into(imagePreview);
        }

        // A saved copy can only be deleted; any other item can only be saved.
        if (isSavedStatus(videoPath)) {
            deleteButton.setImageResource(R.drawable.ic_delete);
            actionText.setText("Delete");
        } else {
            deleteButton.setImageResource(R.drawable.ic_download);
            actionText.setText("Save");
        }

        deleteButton.setOnClickListener(this::onDeleteOrSaveClick);
        shareButton.setOnClickListener(this::onShareClick);
        repostButton.setOnClickListener(this::onRepostClick);
        // Loads an ad banner into the layout's banner view.
        new ApiClient(this).loadBanner(findViewById(R.id.banner));
    }

    @Override
    public void onDestroy() {
        // Frees the player's decoder and other resources when the activity ends.
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void onPause() {
        // onPause and onStop both halt playback, and onResume restarts it, so video only plays
        // while the screen is in the foreground.
        super.onPause();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.setPlayWhenReady(true);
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
     * A substring test: any path that contains the text of either save directory counts as saved,
     * including paths nested deeper inside them.
     */
    public boolean isSavedStatus(String path) {
        return path.contains(AppUtils.saveDir) || path.contains(AppUtils.otherSaveDir);
    }

    /**
     * The positive button runs deleteFile and the negative button runs dismissDialog; each
     * receives the dialog created from the builder before show().
     */
    public void showDeleteDialog(String deletePath, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog deleteDialog = builder.create();
        builder.setTitle("Warning").setMessage("Are you sure want to delete...?").setPositiveButton("Delete",
                        (inter, id) -> deleteFile(deletePath, activity, deleteDialog, inter, id))
                .setNegativeButton("Cancel",
                        (inter, id) -> dismissDialog(deleteDialog, inter, id))
                .show();
    }

    private static void dismissDialog(AlertDialog deleteDialog, DialogInterface inter, int id) {
        deleteDialog.dismiss();
    }

    public void scanMediaFile(Activity activity, String path) {
        // The saved copy: the source's own file name (of a path or a document Uri) in saveDir.
        String[] paths = {AppUtils.saveDir + new File(Uri.parse(path).getLastPathSegment()).getName()};
        // A wildcard MIME type lets the scanner work out each file's type for itself.
        String[] mimeTypes = {"*/*"};

        // The client callbacks only log the scanned path; nothing in the activity waits for the
        // scan to finish.
        MediaScannerConnection.scanFile(activity, paths, mimeTypes, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
            }

            @Override
            public void onScanCompleted(String pathEdited, Uri uri) {
                Log.d("path: ", pathEdited);
            }
        });
    }
}
