/*
 * Lists the media in the selected messaging app's status folder and shows it in three tabs:
 * images, videos and saved items. Startup asks for storage permissions and, once they are checked,
 * refreshStatuses reloads: on scoped storage it reads a folder tree whose URI is stored under
 * appKey and lists it on a background thread, otherwise it lists the folder directly with File.
 * When no usable tree is stored, the grant text opens the system folder picker, and its result is
 * saved, made persistable and loaded. mediaItems is shared by the image and video fragments and is
 * cleared before each reload; setupTabs rebuilds the pager around it.
 */
package com.CyraRel.status;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.ViewPager;

import app.quotes.TabPagerAdapter;

import com.CyraRel.R;
import com.google.android.material.tabs.TabLayout;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import common.AppUtils;
import common.PreferenceStore;
import common.StatusItem;
import common.StatusPaths;

import fragment.ImageStatusFragment;
import fragment.SavedStatusFragment;
import fragment.VideoStatusFragment;

import utils.ApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StatusSaver extends AppCompatActivity {
    /**
     * Icons for tabs 0 to 2, in the order setupTabs adds the image, video and saved pages.
     */
    private final int[] tabIcons = {R.drawable.ic_camera, R.drawable.ic_videocam, R.drawable.ic_download_done};
    /**
     * The folder picker's request code; onActivityResult takes the picked folder only from that
     * request.
     */
    final int folderRequestCode = 1011;
    /**
     * Either "wa" or "wab"; it selects the app package and is also the PreferenceStore key holding
     * that app's tree URI, where "0" means no folder has been granted.
     */
    String appKey = "wa";
    String logTag = "debugstatussaver";
    String logTag2 = "debugstatussaver2";

    TabLayout tabLayout;
    ViewPager viewPager;
    TextView grantPermissionText;

    /**
     * The same list instance is passed to every fragment set built by setupTabs; refreshStatuses
     * clears it before refilling.
     */
    List<StatusItem> mediaItems = new ArrayList<>();

    private String treeUri;
    ProgressBar loader;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other request code falls through to a reload of the saved tree.
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == folderRequestCode) {
            try {
                // A cancelled picker can return no intent; the exception is then logged and
                // nothing is saved.
                Uri data = intent.getData();
                // Saving and loading run on the main thread 100 ms after this callback.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    saveTreeUri(data);
                }, 100);
            } catch (Exception e) {
                Log.d(logTag, "onActivityResult: " + e.toString());
            }

        } else {
            try {
                loadStatusesInBackground();
            } catch (Exception e) {

            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status_saver);

        viewPager = findViewById(R.id.vpager);
        grantPermissionText = this.findViewById(R.id.grantPermission);
        loader = findViewById(R.id.statusLoader);
        // The grant text starts visible only on scoped storage, where folder access must come from
        // the picker.
        if (AppUtils.isScopedStorage()) {
            grantPermissionText.setVisibility(View.VISIBLE);
        } else {
            grantPermissionText.setVisibility(View.GONE);
        }
        try {

            // The permission check runs its callback later, so tabs are built now over the
            // still-empty list and the pager has pages before any load completes.
            requestStoragePermission();
            setupTabs(mediaItems);
        } catch (Exception e) {
            Log.d(logTag, "onPermissionsChecked: " + e.toString());
        }

        findViewById(R.id.btn_wa).setOnClickListener(this::onWhatsAppClick);


        AppUtils.prepare();

        ApiClient apiClient = new ApiClient(this);
        LinearLayout layout = findViewById(R.id.banner);
        apiClient.loadBanner(layout);
        findViewById(R.id.tool_back).setOnClickListener(this::onBackClick);
        TextView title = findViewById(R.id.tool_title);

        title.setText("WhatsApp Status Saver");


    }

    /**
     * The loader is hidden again by showStatusTabs on the UI thread when the background listing
     * finishes.
     */
    private void loadStatusesInBackground() {
        loader.setVisibility(View.VISIBLE);

        // Run this in a background thread
        AsyncTask.execute(this::loadDocumentStatuses);
    }

    private void loadDocumentStatuses() {
        try {
            DocumentFile[] allFiles = getStatusDocuments();
            // Collected here and handed to mediaItems on the UI thread, which alone touches it.
            List<StatusItem> found = new ArrayList<>();
            // The extension test uses the lowercased URI string, so "X.MP4" counts as video and
            // "X.PNG" as an image; every other file is skipped.
            for (DocumentFile file : allFiles) {
                String lowerName = file.getUri().toString().toLowerCase();
                String name = file.getName();
                String path = file.getUri().toString();

                if (lowerName.endsWith(".mp4") || lowerName.endsWith(".jpg") || lowerName.endsWith(".png")) {
                    if (lowerName.endsWith(".mp4")) {
                        found.add(new StatusItem("video", name, path));
                    } else {
                        found.add(new StatusItem("image", name, path));
                    }
                }
            }

           runOnUiThread(() -> {
               mediaItems.addAll(found);
               showStatusTabs();
           });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the tree's children only when the stored URI resolves to an existing folder that is
     * both readable and writable; otherwise null, which checkTreeUriAndLoad treats as needing a
     * new grant.
     */
    private DocumentFile[] getStatusDocuments() {
        DocumentFile documentFile = DocumentFile.fromTreeUri(this, Uri.parse(PreferenceStore.getValue(appKey, this)));
        Log.d(logTag2, "uri : " + documentFile);
        if (documentFile != null && documentFile.exists()) {
            if (documentFile.canRead() && documentFile.canWrite()) {
                return documentFile.listFiles();
            }

        }
        return null;
    }

    private void showStatusTabs() {

        viewPager.setVisibility(View.VISIBLE);
        grantPermissionText.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);


        // Rebuilds the pager so fresh fragments read the now-filled list.
        setupTabs(mediaItems);

    }


    /**
     * Switches to the "wa" key; a tree URI stored there that mentions "business" belongs to the
     * other app, so it is reset to "0" and a new grant is asked for. The permission flow then
     * reloads under the new key.
     */
    private void onWhatsAppSelected(Dialog dialog, View view) {
        String key = "wa";
        appKey = key;
        if (PreferenceStore.getValue(key, this).toLowerCase().contains("business")) {
            PreferenceStore.setValue("0", appKey, this);
        }
        requestStoragePermission();
        dialog.dismiss();
    }

    private void onBusinessSelected(Dialog dialog, View view) {
        String key = "wab";
        appKey = key;
        // The reverse test: a "wab" URI without "business" in it is reset to "0".
        if (!PreferenceStore.getValue(key, this).toLowerCase().contains("business")) {
            PreferenceStore.setValue("0", appKey, this);
        }
        requestStoragePermission();
        dialog.dismiss();
    }


    private void refreshStatuses() {
        // Cleared first so a reload does not append duplicates.
        mediaItems.clear();


        if (AppUtils.isScopedStorage()) {
            checkTreeUriAndLoad();
        } else {
            loadLegacyStatuses();
        }

    }

    private void loadLegacyStatuses() {
        loader.setVisibility(View.VISIBLE);

        String businessPath = StatusPaths.waBusinessBasePath + StatusPaths.statusFolder;
        String whatsAppPath = StatusPaths.waBasePath + StatusPaths.statusFolder;
        // Both folders are built from StatusPaths; the business folder replaces the default one
        // when appKey contains "wab".
        File[] statusFiles = new File(whatsAppPath).listFiles();
        if (appKey.contains("wab")) {
            statusFiles = new File(businessPath).listFiles();
        }

        // A null listing means the folder is missing or unreadable; the user is told and the
        // existing tabs are left as they are.
        if (statusFiles!=null){
            for (File file : statusFiles) {
                String lowerName = file.getName().toLowerCase();
                String name = file.getName();
                String path = file.getAbsolutePath();
                Log.d(logTag, "loadWa: " + path);

                if (lowerName.endsWith(".mp4") || lowerName.endsWith(".jpg") || lowerName.endsWith(".png")) {
                    if (lowerName.endsWith(".mp4")) {
                        mediaItems.add(new StatusItem("video", name, path));
                    } else {
                        mediaItems.add(new StatusItem("image", name, path));
                    }

                }
            }
            loader.setVisibility(View.GONE);
            setupTabs(mediaItems);
        }else {
            Toast.makeText(this, "No any status found..!", Toast.LENGTH_SHORT).show();
            loader.setVisibility(View.GONE);

        }


    }

    /**
     * Hides the pager and grant text, then shows exactly one outcome: the grant text when no URI
     * is stored ("0") or the tree is unusable, otherwise a background load.
     */
    private void checkTreeUriAndLoad() {
        treeUri = PreferenceStore.getValue(appKey, this);
        viewPager.setVisibility(View.GONE);
        grantPermissionText.setVisibility(View.GONE);
        if (treeUri.equals("0")) {
            grantPermissionText.setVisibility(View.VISIBLE);
        } else {
            // load statuses

            if (getStatusDocuments() != null) {
                loadStatusesInBackground();
                Log.d(logTag2, "loadWa11: ");
            } else {
                grantPermissionText.setVisibility(View.VISIBLE);
                Log.d(logTag2, "loadWa11: null");

            }

        }

        // The grant text opens the picker for the current appKey whenever it is shown.
        grantPermissionText.setOnClickListener(this::onGrantClick);
    }


    private void setupTabs(List<StatusItem> mediaItems) {
        tabLayout = findViewById(R.id.main_tabbed);
        // Both colours are white, so the icon filters tint every tab icon white whether it is
        // selected or not.
        int selectedColor = getResources().getColor(R.color.white);
        int unselectedColor = getResources().getColor(R.color.white);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Linked before the adapter is set; setAdapter then rebuilds the tabs from the adapter's
        // three pages, which is why icons are assigned afterwards.
        tabLayout.setupWithViewPager(viewPager);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), 0);
        adapter.addFragment(new ImageStatusFragment(mediaItems), "");
        adapter.addFragment(new VideoStatusFragment(mediaItems), "");
        adapter.addFragment(new SavedStatusFragment(AppUtils.saveDir), "");
        viewPager.setAdapter(adapter);
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.getTabAt(1).setIcon(tabIcons[1]);
        tabLayout.getTabAt(2).setIcon(tabIcons[2]);
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                try {

                    tab.getIcon().setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                } catch (Exception e) {
                    Log.d(logTag, "onTabSelected: " + e.toString());
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                tab.getIcon().setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
            }
        });


        // Starting tint: tab 0 is treated as selected, the others as unselected.
        tabLayout.getTabAt(0).getIcon().setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(1).getIcon().setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(2).getIcon().setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
    }

    private void showWhatsAppPopup() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.popup_lay);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        RelativeLayout whatsAppButton = dialog.findViewById(R.id.btn_wapp);
        RelativeLayout businessButton = dialog.findViewById(R.id.btn_wapp_bus);

        // Highlights the option matching the current appKey.
        if (appKey.contains("wab")) {
            businessButton.setBackgroundResource(R.drawable.input_bg);
        } else {
            whatsAppButton.setBackgroundResource(R.drawable.input_bg);
        }


        whatsAppButton.setOnClickListener(
                v -> onWhatsAppSelected(dialog, v));

        businessButton.setOnClickListener(
                v -> onBusinessSelected(dialog, v));
        dialog.show();
    }


    private void requestStoragePermission() {

        // The chosen package is stored under "defaultWa"; when it is not installed the user only
        // gets a toast and nothing reloads.
        String packageName = appKey.contains("wab") ? "com.whatsapp.w4b" : "com.whatsapp";
        PreferenceStore.setValue(packageName, "defaultWa", this);
        if (AppUtils.isAppInstalled(this, packageName)) {
            // API 33 and later request media permissions; older versions request external storage
            // read and write.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Dexter.withContext(this).withPermissions("android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_VIDEO").withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {

                        // Reloads after the check whatever the report says; the scoped path
                        // depends on the folder grant, not on these permissions.
                        refreshStatuses();

                    }
                }).check();
            } else {
                Dexter.withContext(this).withPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE").withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {

                        refreshStatuses();

                    }
                }).check();
            }
        } else {
            Toast.makeText(this, "Not Installed..", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Stores the picked tree under the current appKey and asks for a persistable read grant so
     * access survives restarts; if that request fails, the load still runs.
     */
    private void saveTreeUri(Uri uri) {
        treeUri = uri.toString();

        PreferenceStore.setValue(treeUri, appKey, this);
        try {
            getContentResolver().takePersistableUriPermission(Uri.parse(treeUri), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadStatusesInBackground();
    }

    public String getStatusFolderPath(String appKey) {
        String folder = StatusPaths.waFolder;
        if (appKey.equals("wab")) {
            folder = StatusPaths.waBusinessFolder;
        }

        // Built from the external storage root, this folder decides which encoded relative path is
        // returned below.
        File appFolder = new File(Environment.getExternalStorageDirectory() + File.separator + folder + File.separator + "Media" + File.separator + ".Statuses");


        // Encoded relative path used as the folder picker's starting location
        if (appKey.equals("wab")) {
            // "%2F" is the encoded "/" used in document IDs; the Android/media path is returned
            // unless the built folder is neither absolute nor a directory.
            if (appFolder.isAbsolute() || appFolder.isDirectory()) {
                folder = "Android%2Fmedia%2Fcom.whatsapp.w4b%2FWhatsApp Business%2FMedia%2F.Statuses";
            } else {
                folder = "WhatsApp Business%2FMedia%2F.Statuses";

            }
        } else if (!appFolder.isAbsolute() && !appFolder.isDirectory()) {
            folder = "WhatsApp%2FMedia%2F.Statuses";

        } else {
            folder = "Android%2Fmedia%2Fcom.whatsapp%2FWhatsApp%2FMedia%2F.Statuses";
        }
        return folder;

    }

    /**
     * Opens the system folder picker near the app's status folder, with its result delivered to
     * onActivityResult under folderRequestCode.
     */
    public void openDocumentTree(String appKey) {

        String packageName = appKey.contains("wab") ? "com.whatsapp.w4b" : "com.whatsapp";
        if (AppUtils.isAppInstalled(this, packageName)) {
            StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);

            String folder = getStatusFolderPath(appKey);
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                StorageVolume primaryStorageVolume = storageManager.getPrimaryStorageVolume();
                intent = primaryStorageVolume.createOpenDocumentTreeIntent();
                // The volume's default start URI points at the root; swapping "/root/" for
                // "/document/" and appending "%3A" (an encoded ":") plus the folder gives a
                // document URI, e.g. ".../root/primary" becomes
                // ".../document/primary%3AAndroid%2Fmedia%2F...".
                Uri initialUri = Uri.parse((intent.getParcelableExtra("android.provider.extra.INITIAL_URI").toString().replace("/root/", "/document/")) + "%3A" + folder);
                intent.putExtra("android.provider.extra.INITIAL_URI", initialUri);
            } else {
                intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                // Below API 29 the encoded relative path alone is given as the starting location.
                intent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse(folder));
            }
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Asks for grants that can be persisted and that cover everything under the picked
            // folder, which saveTreeUri relies on.
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            startActivityForResult(intent, folderRequestCode);
        } else Toast.makeText(this, "Please Install WhatsApp For Download Status!!!!!", Toast.LENGTH_SHORT).show();
    }

    private void onGrantClick(View view) {
        openDocumentTree(appKey);
    }

    private void onWhatsAppClick(View view) {
        showWhatsAppPopup();
    }


    private void onBackClick(View view) {
        finish();
    }

}
