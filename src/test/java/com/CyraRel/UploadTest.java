/*
 * Drives UploadQuotes under Robolectric against the stub server from AppTestBase, then reads back
 * through the server's API what each upload stored. Small helpers start a new activity, write a
 * login into UserSession, read a spinner's choices once categories have loaded, and pick files
 * through the permission screen and the chooser. The video tab and its page appear only when the
 * session's video flag is "1". For that reason, every video test logs in through startVideoTab
 * before the activity is set up. Image and text tests instead check their uploads by querying the
 * server as user "1", the id logIn writes.
 */
package com.CyraRel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.CyraRel.quotesdiary.UploadQuotes;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.karumi.dexter.DexterActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import utils.AppConfig;
import utils.UserSession;

/** UploadQuotes: its tabs and the image, text and video uploads, against the stub server. */
public class UploadTest extends AppTestBase {

    /**
     * The names every category spinner must list, in this order. The server's ids don't follow the
     * positions: by the selection comments, Life at position 2 is id 2, Nature at 5 is id 6 and
     * Wisdom at 6 is id 7.
     */
    private static final String[] CATEGORIES_BY_NAME =
            {"Friendship", "Funny", "Life", "Love", "Motivation", "Nature", "Wisdom"};

    /**
     * Each call builds a fresh activity through create, start and resume, so it sees whatever
     * session is stored at that moment.
     */
    private UploadQuotes start() {
        return Robolectric.buildActivity(UploadQuotes.class).setup().get();
    }

    /**
     * Stores a login as user "1", whose quotes the tests later query by user_id. The given value
     * goes into the video-upload slot, where "1" turns on the video tab.
     */
    private void logIn(String videoUpload) {
        new UserSession(app).setLogin("1", "Demo User", "demo@example.com", videoUpload, "0");
    }

    /** The spinner's choices once get_category_users has answered. */
    private static String[] categories(Spinner spinner) {
        // Spinner.getCount is 0 while no adapter is set, so the loop would see no names until the
        // category request has answered and the adapter is in place.
        waitUntil(() -> spinner.getAdapter() != null);
        String[] names = new String[spinner.getCount()];
        // String.valueOf compares whatever item type the adapter holds by its text, so the result
        // lines up with CATEGORIES_BY_NAME.
        for (int i = 0; i < names.length; i++) names[i] = String.valueOf(spinner.getItemAtPosition(i));
        return names;
    }

    /**
     * Takes a dialog's view id, e.g. android.R.id.message for a message box or appcompat's
     * alertTitle for a titled alert.
     */
    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Signed out, the video tab is hidden and the pager holds two pages. After a login with flag
     * "1", a new activity holds three pages, and clicking the tab moves to index 2, the last.
     */
    @Test
    public void videoTabOnlyWithTheVideoFlag() {
        UploadQuotes activity = start();
        ViewPager pager = activity.findViewById(R.id.viewpager_uploads);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_tab_video).getVisibility());
        assertEquals(2, pager.getAdapter().getCount());

        logIn("1");
        activity = start();
        pager = activity.findViewById(R.id.viewpager_uploads);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_tab_video).getVisibility());
        assertEquals(3, pager.getAdapter().getCount());
        activity.findViewById(R.id.tv_tab_video).performClick();
        assertEquals(2, pager.getCurrentItem());
    }

    /** Signed out: the login prompt; no image: select_wallpaper; then the upload lands in get_image_quotes. */
    @Test
    public void imageUploadLandsInTheUsersImageQuotes() throws Exception {
        File png = png("sunrise.png");
        // With the picture permission already granted, the browse button starts the image picker
        // straight away, so its intent is the next one recorded for a result.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        UploadQuotes activity = start();
        Spinner spinner = activity.findViewById(R.id.spinner_upload_wallcat);
        assertArrayEquals(CATEGORIES_BY_NAME, categories(spinner));
        View submit = activity.findViewById(R.id.button_upload_wall_submit);

        // This click comes before any login, so the activity answers with the login prompt instead
        // of an upload.
        submit.performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.login_required), dialogText(prompt, android.R.id.message));
        prompt.dismiss();

        logIn("0");
        // Now signed in but with no image picked, the submit is refused with the select_wallpaper
        // toast.
        submit.performClick();
        assertEquals(activity.getString(R.string.select_wallpaper), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.button_upload_wall_browse).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", picker.getType());
        // Hands back the PNG's file Uri as the picker's answer, matched to the recorded intent's
        // request code.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        spinner.setSelection(2); // Life, id 2
        EditText tags = activity.findViewById(R.id.et_upload_tags);
        tags.setText("morning");
        submit.performClick();

        // The upload first shows a ProgressDialog. Waiting until the newest dialog is neither that
        // nor the dismissed login prompt means the result dialog has replaced it.
        waitUntil(() -> ShadowDialog.getLatestDialog() != prompt && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.upload_success), dialogText(done, androidx.appcompat.R.id.alertTitle));
        // A successful upload clears the tags field and puts the placeholder drawable back in the
        // preview.
        assertEquals("", tags.getText().toString());
        ImageView preview = activity.findViewById(R.id.iv_upload_wall_submit);
        assertEquals(R.drawable.placeholder_upload, shadowOf(preview.getDrawable()).getCreatedFromResId());

        // The newest upload is the first quote on the user's page 1. The checks that follow show
        // it stored the chosen category id, the tags, approved "0" and the very bytes of the
        // picked file.
        JSONObject quote = api("method", "get_image_quotes", "page", "1", "user_id", "1")
                .getJSONArray("quotes").getJSONObject(0);
        assertEquals("2", quote.getString("cat_id"));
        assertEquals("morning", quote.getString("tags"));
        assertEquals("0", quote.getString("approved"));
        assertArrayEquals(Files.readAllBytes(png.toPath()), download(quote.getString("image")));
    }

    /** An empty text is refused with text_upload_empty; a written one lands in get_text_quotes. */
    @Test
    public void textUploadLandsInTheUsersTextQuotes() throws Exception {
        logIn("0");
        UploadQuotes activity = start();
        activity.findViewById(R.id.tv_tab_text).performClick();
        Spinner spinner = activity.findViewById(R.id.spinner_text_upload_cat);
        assertArrayEquals(CATEGORIES_BY_NAME, categories(spinner));
        View submit = activity.findViewById(R.id.button_text_upload_submit);
        EditText text = activity.findViewById(R.id.et_text_upload_quote);

        // A text of only spaces still counts as empty, so it gets the same refusal as an empty
        // one.
        text.setText("   ");
        submit.performClick();
        assertEquals(activity.getString(R.string.text_upload_empty), ShadowToast.getTextOfLatestToast());

        // Selecting position 6 must send id "7", so the spinner maps names to the server's ids.
        spinner.setSelection(6); // Wisdom, id 7
        ((Spinner) activity.findViewById(R.id.spinner_text_upload_bg)).setSelection(2);
        text.setText("Small steps every day");
        submit.performClick();
        // This test has shown no dialog before, so the newest dialog being non-null and not the
        // ProgressDialog means the result has come.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(activity.getString(R.string.upload_success),
                dialogText(ShadowDialog.getLatestDialog(), androidx.appcompat.R.id.alertTitle));
        assertEquals("", text.getText().toString());

        JSONObject quote = api("method", "get_text_quotes", "page", "1", "user_id", "1")
                .getJSONArray("quotes").getJSONObject(0);
        assertEquals("Small steps every day", quote.getString("quote"));
        assertEquals("7", quote.getString("cat_id"));
        // Position 2 of the background spinner is stored as this colour string. The text colour
        // and font checked next are never set by the test, so they are the values the form sends
        // unchanged.
        assertEquals("#6A1B9A", quote.getString("bg_color"));
        assertEquals("#000000", quote.getString("text_color"));
        assertEquals("Roboto.ttf", quote.getString("font"));
    }

    /** Picks a file through the button: Dexter's permission screen, then the chooser's result. */
    private static void pick(UploadQuotes activity, int button, File file) {
        // The click starts Dexter's permission activity. Building that activity from the recorded
        // intent runs its permission check, which decides whether the upload screen goes on to its
        // chooser.
        activity.findViewById(button).performClick();
        Robolectric.buildActivity(DexterActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The chooser is launched only after Dexter's callback has run, so the test polls for it
        // instead of reading it at once.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser was launched through the activity result registry, so the result goes back
        // through dispatchResult with the launch's request code.
        activity.getActivityResultRegistry().dispatchResult(chooser.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * Makes a file of exactly the given size and registers a duration for its path with the shadow
     * metadata retriever, which reads no real media. The short text written at offset 0 overwrites
     * the start without changing the length. For example, 26L * 1048576 gives 27,262,976 bytes,
     * just over the 25 MB that the other test uploads.
     */
    private File video(String name, long bytes, String durationMs) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(bytes);
            out.writeBytes("ftyp" + name);
        }
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        return file;
    }

    /**
     * Logs in with the video flag and grants both media permissions, so each pick goes from Dexter
     * straight to its chooser. Then it opens the video page.
     */
    private UploadQuotes startVideoTab() {
        logIn("1");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES);
        UploadQuotes activity = start();
        activity.findViewById(R.id.tv_tab_video).performClick();
        return activity;
    }

    /** Each check of the picked video, and of the form, shows its own message. */
    @Test
    public void videoChecksShowTheirMessages() throws Exception {
        // With no reachable server, the category spinner stays empty, which is what makes the form
        // fail to build at the end of this test.
        AppConfig.serverUrl = DOWN; // no categories come
        UploadQuotes activity = startVideoTab();
        TextView status = activity.findViewById(R.id.textView_video_upload);
        View upload = activity.findViewById(R.id.button_upload);

        // In order, these picks are refused for the .avi type, for 26 MB (over 25 MB), and for
        // 91,000 ms (over the length limit). Each refusal puts its own string in the status view.
        pick(activity, R.id.select_video_button, video("clip.avi", 1000, "30000"));
        assertEquals(activity.getString(R.string.file_type), status.getText().toString());
        pick(activity, R.id.select_video_button, video("big.mp4", 26L * 1048576, "30000"));
        assertEquals(activity.getString(R.string.file_size), status.getText().toString());
        pick(activity, R.id.select_video_button, video("long.mp4", 1000, "91000"));
        assertEquals(activity.getString(R.string.file_size_duration), status.getText().toString());
        upload.performClick();
        assertEquals("please upload video", ShadowToast.getTextOfLatestToast());

        // At 90,000 ms this clip is accepted, so the length limit lets 90 s through. The status
        // then shows the file's path, and the title is filled in from the file name without its
        // extension.
        File ok = video("short.mp4", 1000, "90000");
        pick(activity, R.id.select_video_button, ok);
        assertEquals(ok.getPath(), status.getText().toString());
        EditText title = activity.findViewById(R.id.video_title);
        assertEquals("short", title.getText().toString());
        // picking it again lets go of the first pick's player
        ExoPlayer first = (ExoPlayer) ((PlayerView) activity.findViewById(R.id.video_player)).getPlayer();
        pick(activity, R.id.select_video_button, ok);
        waitUntil(() -> !first.getPlaybackLooper().getThread().isAlive());
        // A video is picked but no cover image, so the upload is refused with the thumbnail
        // message.
        upload.performClick();
        assertEquals("please upload thumbnail", ShadowToast.getTextOfLatestToast());

        // a picture: asks for the picture permission, not the video one
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        pick(activity, R.id.textView_image_select_upload, png("cover.png"));
        title.setText("");
        upload.performClick();
        assertEquals("Video Title Required", ShadowToast.getTextOfLatestToast());

        // no category to send: the form can't be built, which is said, and the button works again
        title.setText("short");
        // Everything is filled in, but no category was ever loaded, so building the request fails.
        // The error toast starts with "Error : " and upload_text is shown again so the button can
        // be used once more.
        upload.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error : "));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upload_text).getVisibility());
    }

    /** A cancelled upload stores nothing; the next one shows its progress, lands in video_home and resets the form. */
    @Test
    public void videoUploadLandsInVideoHomeAfterACancelledOne() throws Exception {
        UploadQuotes activity = startVideoTab();
        Spinner spinner = activity.findViewById(R.id.spinner_upload_videoCat);
        assertArrayEquals(CATEGORIES_BY_NAME, categories(spinner));
        // Position 5 is Nature, which the server stores as cat_id "6".
        spinner.setSelection(5); // Nature, id 6
        // 25 MB, the largest allowed: big enough that the cancel comes while it is being sent
        File clip = video("Sunset.mp4", 25L * 1048576, "45000");
        File cover = png("cover.png");
        pick(activity, R.id.select_video_button, clip);
        pick(activity, R.id.textView_image_select_upload, cover);
        ((EditText) activity.findViewById(R.id.text_tag)).setText("sky");
        View upload = activity.findViewById(R.id.button_upload);
        View uploadText = activity.findViewById(R.id.upload_text);

        upload.performClick();
        // The click puts up the ProgressDialog at once, and its positive button cancels the upload
        // that is running.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the cancel, the progress dialog is closed and upload_text is back, so the same
        // form can be sent again.
        waitUntil(() -> "Upload Cancelled".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
        assertEquals(View.VISIBLE, uploadText.getVisibility());

        upload.performClick();
        ProgressDialog second = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(second != progress && second.isShowing());
        // The second upload reports 100 progress, closes its dialog and resets the form: empty
        // title, "Choose" on the video button and the image card hidden.
        waitUntil(() -> "uploaded.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(100, second.getProgress());
        assertFalse(second.isShowing());
        assertEquals("", ((EditText) activity.findViewById(R.id.video_title)).getText().toString());
        assertEquals("Choose", ((TextView) activity.findViewById(R.id.select_video_button)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.cardView_imageUpload).getVisibility());
        assertEquals(View.VISIBLE, uploadText.getVisibility());

        // video_home lists the newest first. Since the second entry is not "Sunset", only one
        // Sunset was stored, and the cancelled upload left nothing behind.
        JSONArray videos = api("method_name", "video_home").getJSONArray("res");
        JSONObject video = videos.getJSONObject(0);
        assertFalse("Sunset".equals(videos.getJSONObject(1).getString("video_title")));
        assertEquals("Sunset", video.getString("video_title"));
        assertEquals("6", video.getString("cat_id"));
        assertEquals("sky", video.getString("video_tags"));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), download(video.getString("video_url")));
        assertArrayEquals(Files.readAllBytes(cover.toPath()), download(video.getString("video_thumbnail")));
    }
}
