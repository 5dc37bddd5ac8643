/*
 * Robolectric tests of the status saver, opened as MainActivity opens it, and of its viewer.
 * Statuses reach the app in two ways. With SDK_INT forced to 29, files are read straight from the
 * status folder. Otherwise they come through a document-tree Uri stored in PreferenceStore, served
 * by the Documents provider below from real files under external storage. Tests set up state in a
 * fixed order: install packages, grant permissions, register the provider and write files, all
 * before open(). Each test starts with emptied status and save folders, and the real SDK level is
 * put back afterwards. Further tests cover Dexter's permission request, switching packages from a
 * popup, and the viewer's save, share, repost and delete.
 */
package com.CyraRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.CyraRel.quotesdiary.MainActivity;
import com.CyraRel.status.StatusSaver;
import com.CyraRel.status.VideoPlayerActivity;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.tabs.TabLayout;
import com.karumi.dexter.DexterActivity;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import common.AppUtils;
import common.PreferenceStore;
import common.StatusPaths;

public class StatusSaverTest extends AppTestBase {
    /**
     * Documents is registered under this authority, and tree() builds Uris with it, so the content
     * resolver routes those Uris to the provider.
     */
    static final String AUTHORITY = "com.CyraRel.test.documents";
    /**
     * Captured before any test changes the static field, so restoreSdk can put back the runner's
     * own SDK level.
     */
    final int sdk = Build.VERSION.SDK_INT;
    /**
     * The status folder read directly on the legacy path.
     */
    final File waStatuses = new File(StatusPaths.waBasePath + StatusPaths.statusFolder);
    /**
     * The folder that saved statuses are copied to and listed from.
     */
    final File saved = new File(AppUtils.saveDir);

    @Before
    public void clearFolders() throws Exception {
        // Files left by an earlier test would change the tab counts, so both folders are removed
        // first.
        FileUtils.deleteDirectory(waStatuses);
        FileUtils.deleteDirectory(saved);
        saved.mkdirs(); // as StatusSaver does on start, before any viewer opens
    }

    @After
    public void restoreSdk() {
        // Without this, SDK_INT 29 would leak into later tests running in the same JVM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** Android 10: statuses are read from their folder directly (no scoped storage). */
    static void legacySdk() {
        // Overwrites the static field through reflection. The matching reset is restoreSdk.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
    }

    void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registers the package with the shadow PackageManager, so the app's installed-package
        // checks see it.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    void grantStorage() {
        // The media permission is given as a plain string alongside the two classic storage
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_VIDEO");
    }

    static File file(File dir, String name, String content) throws Exception {
        File f = new File(dir, name);
        FileUtils.writeStringToFile(f, content, "UTF-8");
        return f;
    }

    /** Opens the status saver the way the app does: MainActivity's status button. */
    StatusSaver open() {
        // Goes through MainActivity's button and replays the intent it started, so the saver
        // receives exactly the extras the app sends.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_nav_status).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        StatusSaver saver = Robolectric.buildActivity(StatusSaver.class, intent).setup().get();
        // Runs work the saver posted to the main looper during setup, such as loading the first
        // lists.
        shadowOf(Looper.getMainLooper()).idle();
        return saver;
    }

    /** The grid the pager shows on a page (FragmentPagerAdapter tags its pages by position). */
    static RecyclerView grid(StatusSaver saver, int page) {
        ((ViewPager) saver.findViewById(R.id.vpager)).setCurrentItem(page);
        // Idling one second lets the pager attach the page's fragment and run any delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Finds the page's fragment by its pager tag, "android:switcher:" plus the pager id and
        // the position.
        return saver.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpager + ":" + page)
                .getView().findViewById(R.id.rv_status);
    }

    static int count(StatusSaver saver, int page) {
        return grid(saver, page).getAdapter().getItemCount();
    }

    @Test
    public void legacyLoadFillsTheThreeTabs() throws Exception {
        // A legacy run with storage granted, so the prompt stays hidden and files are read from
        // waStatuses directly.
        legacySdk();
        install("com.whatsapp");
        grantStorage();
        file(waStatuses, "a.jpg", "A");
        file(waStatuses, "b.png", "B");
        file(waStatuses, "c.mp4", "C");
        // A non-media file, which is expected to appear in no tab.
        file(waStatuses, "notes.txt", "N");
        file(saved, "s.jpg", "S");
        StatusSaver saver = open();

        assertEquals(View.GONE, saver.findViewById(R.id.grantPermission).getVisibility());
        TabLayout tabs = saver.findViewById(R.id.main_tabbed);
        assertEquals(3, tabs.getTabCount());
        int[] icons = {R.drawable.ic_camera, R.drawable.ic_videocam, R.drawable.ic_download_done};
        int white = saver.getResources().getColor(R.color.white);
        for (int i = 0; i < 3; i++) {
            assertEquals(icons[i], shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId());
            // Every tab icon is tinted white with SRC_IN.
            assertEquals(new PorterDuffColorFilter(white, PorterDuff.Mode.SRC_IN), tabs.getTabAt(i).getIcon().getColorFilter());
        }
        // The images tab holds two items, a.jpg and b.png, because notes.txt is skipped. The
        // videos tab holds c.mp4 and the saved tab holds s.jpg.
        assertEquals(2, count(saver, 0));
        assertEquals(1, count(saver, 1));
        assertEquals(1, count(saver, 2));

        // Tapping the first video thumbnail opens VideoPlayerActivity with the file path and type
        // "video".
        grid(saver, 1).getChildAt(0).findViewById(R.id.iv_status).performClick();
        Intent viewer = shadowOf(saver).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(new File(waStatuses, "c.mp4").getPath(), viewer.getStringExtra("path"));
        assertEquals("video", viewer.getStringExtra("type"));
    }

    /** The tree Uri a folder picker returns for a folder below the external storage. */
    static Uri tree(String relativePath) {
        // The document id is "primary:" plus a path relative to external storage, which is the
        // form Documents.file strips back off.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + relativePath);
    }

    void registerDocuments() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        // Creating the provider with this ProviderInfo makes the authority resolvable for the rest
        // of the test.
        Robolectric.buildContentProvider(Documents.class).create(info);
        // The device's primary storage, where the folder picker starts.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume.Builder("primary",
                Environment.getExternalStorageDirectory(), "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setPrimary(true).setEmulated(true).build());
    }

    @Test
    public void scopedGrantPromptPicksFolderAndLoadsThroughIt() throws Exception {
        // SDK_INT is left at the runner's level here, so the saver takes the scoped path and needs
        // a folder grant.
        install("com.whatsapp");
        grantStorage();
        registerDocuments();
        File folder = new File(Environment.getExternalStorageDirectory(),
                "Android/media/com.whatsapp/WhatsApp/Media/.Statuses");
        file(folder, "a.jpg", "A");
        file(folder, "c.mp4", "C");
        StatusSaver saver = open();

        TextView prompt = saver.findViewById(R.id.grantPermission);
        // Nothing is stored under "wa" yet, so the grant prompt is shown instead of the lists.
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(saver.getString(R.string.grant_permission), prompt.getText().toString());
        prompt.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker =
                shadowOf(saver).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The picker is started for a result with request code 1011.
        assertEquals(1011, picker.requestCode);

        Uri granted = tree("Android/media/com.whatsapp/WhatsApp/Media/.Statuses");
        // Delivers the picker's answer as a tree Uri for the status folder, as the system picker
        // would return it.
        shadowOf(saver).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(granted));
        // Loading through the provider finishes later, so this polls until the prompt hides and
        // the image tab is filled.
        waitUntil(() -> saver.findViewById(R.id.grantPermission).getVisibility() == View.GONE
                && count(saver, 0) == 1);
        // The granted tree is stored under "wa", which is what lets a later open skip the prompt.
        assertEquals(granted.toString(), PreferenceStore.getValue("wa", app));
        assertEquals(1, count(saver, 1));

        // Next time the stored grant loads at once, without the prompt.
        StatusSaver again = open();
        // This second saver is a fresh activity, so it can only load through the stored grant.
        waitUntil(() -> count(again, 1) == 1);
        assertEquals(View.GONE, again.findViewById(R.id.grantPermission).getVisibility());
    }

    @Test
    public void dexterAsksForStorageThenLoads() throws Exception {
        // Storage is not granted at first, so the first grid is empty and a Dexter request
        // activity is started.
        legacySdk();
        install("com.whatsapp");
        file(waStatuses, "a.jpg", "A");
        StatusSaver saver = open();
        assertEquals(0, count(saver, 0));

        // Dexter starts its activity from the application context, so the intent is read from the
        // app's shadow.
        Intent request = shadowOf(app).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(asked));
        grantStorage();
        // Reports both permissions as granted. Dexter's listener then lets the saver load, and the
        // file appears in the images tab.
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> count(saver, 0) == 1);
        assertTrue(dexter.isFinishing());
    }

    @Test
    public void legacyMissingFolderSaysNoStatus() {
        legacySdk();
        install("com.whatsapp");
        grantStorage();
        open();
        // On the legacy path with no status folder present, only this toast is shown.
        assertEquals("No any status found..!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupSwitchesAppAndResetsTheOtherAppsGrant() throws Exception {
        install("com.whatsapp");
        install("com.whatsapp.w4b");
        grantStorage();
        registerDocuments();
        String waPath = "Android/media/com.whatsapp/WhatsApp/Media/.Statuses";
        file(new File(Environment.getExternalStorageDirectory(), waPath), "a.jpg", "A");
        // Both keys start with plain WhatsApp's tree, so the Business choice finds a folder that
        // belongs to the other app.
        PreferenceStore.setValue(tree(waPath).toString(), "wab", app);
        PreferenceStore.setValue(tree(waPath).toString(), "wa", app);
        StatusSaver saver = open();
        waitUntil(() -> count(saver, 0) == 1);

        // A Business choice whose stored folder is plain WhatsApp's is reset to "0": the prompt shows.
        Dialog popup = choose(saver, R.id.btn_wapp_bus);
        // A choice dismisses the popup.
        assertFalse(popup.isShowing());
        // The Business key is reset to "0" and the default package switches, which brings back the
        // prompt.
        assertEquals("0", PreferenceStore.getValue("wab", app));
        assertEquals("com.whatsapp.w4b", PreferenceStore.getValue("defaultWa", app));
        assertEquals(View.VISIBLE, saver.findViewById(R.id.grantPermission).getVisibility());
        saver.findViewById(R.id.grantPermission).performClick();
        // The picker for Business starts at the Business status folder, which is checked through
        // the encoded tail of its initial Uri.
        Uri start = shadowOf(saver).getNextStartedActivityForResult().intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
        assertTrue(start.toString(), start.toString().endsWith("com.whatsapp.w4b%2FWhatsApp Business%2FMedia%2F.Statuses"));

        // Back to WhatsApp: its own stored folder is kept and loads.
        choose(saver, R.id.btn_wapp);
        // Switching back keeps the "wa" tree unchanged, so WhatsApp loads again without the
        // prompt.
        assertEquals(tree(waPath).toString(), PreferenceStore.getValue("wa", app));
        assertEquals("com.whatsapp", PreferenceStore.getValue("defaultWa", app));
        waitUntil(() -> saver.findViewById(R.id.grantPermission).getVisibility() == View.GONE);
    }

    @Test
    public void businessNotInstalled() {
        install("com.whatsapp");
        grantStorage();
        StatusSaver saver = open();
        choose(saver, R.id.btn_wapp_bus);
        // Choosing Business while only WhatsApp is installed only shows this toast.
        assertEquals("Not Installed..", ShadowToast.getTextOfLatestToast());
    }

    Dialog choose(StatusSaver saver, int button) {
        // The btn_wa button opens the popup. After the chosen button is clicked, the main looper
        // is idled so the switch and any reload run.
        saver.findViewById(R.id.btn_wa).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return popup;
    }

    VideoPlayerActivity view(String path, String type) {
        // Starts the viewer directly with the path and type extras that the grid's click puts in.
        Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("path", path).putExtra("type", type);
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    @Test
    public void viewerShowsImageAndSavesIt() throws Exception {
        legacySdk();
        File status = file(waStatuses, "a.jpg", "A");
        VideoPlayerActivity viewer = view(status.getPath(), "image");
        // An image shows in the image view, and the player stays hidden.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.wa_detail_image).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.status_player).getVisibility());
        // For a file outside the save folder, the action button reads "Save", and img_btn_delete
        // performs the save.
        assertEquals("Save", ((TextView) viewer.findViewById(R.id.saver_player_sd)).getText().toString());
        viewer.findViewById(R.id.img_btn_delete).performClick();
        assertEquals("Saved...", ShadowToast.getTextOfLatestToast());
        // The copy keeps the status's file name and contents.
        assertEquals("A", FileUtils.readFileToString(new File(saved, "a.jpg"), "UTF-8"));
        // The saved copy is the file handed to the media scanner.
        assertEquals(Collections.singleton(new File(saved, "a.jpg").getPath()), ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void viewerPlaysVideoFromTheGrantedFolderAndSavesIt() throws Exception {
        registerDocuments();
        String waPath = "Android/media/com.whatsapp/WhatsApp/Media/.Statuses";
        file(new File(Environment.getExternalStorageDirectory(), waPath), "c.mp4", "C");
        // A document Uri inside the granted tree, with id "primary:" plus the folder path and
        // "/c.mp4", as the scoped grid would pass it.
        String path = DocumentsContract.buildDocumentUriUsingTree(tree(waPath), "primary:" + waPath + "/c.mp4").toString();
        VideoPlayerActivity viewer = view(path, "video");
        PlayerView player = viewer.findViewById(R.id.status_player);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.wa_detail_image).getVisibility());
        // The player is handed the content Uri itself rather than a file path.
        assertEquals(Uri.parse(path), player.getPlayer().getCurrentMediaItem().playbackProperties.uri);
        viewer.findViewById(R.id.img_btn_delete).performClick();
        assertEquals("Saved...", ShadowToast.getTextOfLatestToast());
        // Saved under the status's own name, as the legacy path saves it.
        assertEquals("C", FileUtils.readFileToString(new File(saved, "c.mp4"), "UTF-8"));
        // Only the saved copy is handed to the media scanner.
        assertEquals(Collections.singleton(new File(saved, "c.mp4").getPath()), ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void viewerSharesAndRepostsToTheChosenWhatsApp() throws Exception {
        legacySdk();
        File status = file(waStatuses, "a.jpg", "A");
        // The stored default package decides which app the repost targets.
        PreferenceStore.setValue("com.whatsapp.w4b", "defaultWa", app);
        VideoPlayerActivity viewer = view(status.getPath(), "image");

        viewer.findViewById(R.id.img_btn_share).performClick();
        // Share starts a chooser, so the send intent is read from its EXTRA_INTENT.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpg", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream Uri must open through the content resolver and give back the file's contents.
        assertEquals("A", IOUtils.toString(app.getContentResolver().openInputStream(stream), "UTF-8"));

        viewer.findViewById(R.id.img_re_post).performClick();
        Intent repost = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp.w4b", repost.getPackage());
        assertEquals("image/jpg", repost.getType());
        // Repost sends the same stream Uri as share, with the package set.
        assertEquals(stream, repost.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void viewerDeletesASavedStatusAfterConfirming() throws Exception {
        File kept = file(saved, "s.jpg", "S");
        VideoPlayerActivity viewer = view(kept.getPath(), "image");
        // A file inside the save folder turns the action button into "Delete", which asks for
        // confirmation first.
        assertEquals("Delete", ((TextView) viewer.findViewById(R.id.saver_player_sd)).getText().toString());

        viewer.findViewById(R.id.img_btn_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure want to delete...?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Cancelling leaves the file in place and the viewer open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(kept.exists());
        assertFalse(viewer.isFinishing());

        viewer.findViewById(R.id.img_btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming removes the file, shows the toast and finishes the viewer.
        assertFalse(kept.exists());
        assertEquals("Deleted...", ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.isFinishing());
    }

    /**
     * The documents contract (tree, document and children Uris, "primary:" + path) over the external
     * storage, as the system's storage provider answers it. A plain provider, since Robolectric's
     * resolver calls the query form that DocumentsProvider refuses.
     */
    public static class Documents extends ContentProvider {
        /**
         * Turns an id such as "primary:Android/media/x" into that path under external storage. An
         * id without the prefix would be cut wrongly.
         */
        static File file(String id) {
            return new File(Environment.getExternalStorageDirectory(), id.substring("primary:".length()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // For a children Uri this is the parent's id, and for a document Uri it is the
            // document's own id.
            String id = DocumentsContract.getDocumentId(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            // A children query lists the folder's names. A document query gives one row for the
            // document itself, marked by a null name, or no row if the file is missing.
            String[] names = uri.getLastPathSegment().equals("children") ? file(id).list()
                    : file(id).exists() ? new String[]{null} : new String[0];
            // File.list returns null when the id is not a folder, which here yields an empty
            // cursor.
            for (String name : names != null ? names : new String[0]) {
                // For example, the id "primary:A" with name "c.mp4" becomes "primary:A/c.mp4", and
                // a null name keeps "primary:A".
                String child = name == null ? id : id + "/" + name;
                File f = file(child);
                // Folders are reported with the directory type, ".mp4" files as video/mp4 and
                // every other file as image/jpeg. All rows claim write and create support.
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, child).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR
                                : f.getName().endsWith(".mp4") ? "video/mp4" : "image/jpeg")
                        .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the real file with the mode the caller asked for, for example "r" for reading.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up, because every answer is read from the files on each call.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports a null type, so callers rely on the MIME column from query.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
