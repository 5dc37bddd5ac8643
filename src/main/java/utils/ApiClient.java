package utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.CyraRel.R;
import com.CyraRel.quotesdiary.LoginActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import app.video.UiUtils;
import listeners.OnCategoryClickListener;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * The screens' shared helpers: the quote request form, the server's refusal dialogs, taps that
 * go through an interstitial ad, sharing, and the banner ad.
 */
public class ApiClient {

    /**
     * The Activity's onRequestPermissionsResult receives this code with the answer.
     */
    private static final int PERMISSION_REQUEST_CODE = 101;

    private final Context context;
    private final OnCategoryClickListener listener;

    /** Picasso keeps its targets weakly, so the image being shared is held here. */
    private Target shareTarget;

    public ApiClient(Context context) {
        // No listener, so onQuoteAction must not be used on an instance built this way.
        this(context, null);
    }

    /**
     * listener receives the taps passed to onQuoteAction, after the interstitial ad.
     */
    public ApiClient(Context context, OnCategoryClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public boolean isNetworkAvailable() {
        // True only with an active, connected network. It says nothing about whether the server
        // can be reached.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null when there is no default network.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The multipart form of a quote-protocol request (stubs/server/README.md): every text field is
     * sent (a null one as ""), the image part only when a file is given.
     */
    public RequestBody getApiRequest(String method, int page, String quoteId, String search, String like,
                                     String catId, String type, String tags, String quoteText, String bgColor,
                                     String textColor, String email, String password, String name, String phone,
                                     String userId, String font, File image) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        addField(builder, "method", method);
        // page is always sent, whatever the caller passes.
        addField(builder, "page", String.valueOf(page));
        addField(builder, "quote_id", quoteId);
        addField(builder, "search", search);
        addField(builder, "like", like);
        addField(builder, "cat_id", catId);
        addField(builder, "type", type);
        addField(builder, "tags", tags);
        addField(builder, "quote_text", quoteText);
        addField(builder, "bg_color", bgColor);
        addField(builder, "text_color", textColor);
        addField(builder, "email", email);
        addField(builder, "password", password);
        addField(builder, "name", name);
        addField(builder, "phone", phone);
        addField(builder, "user_id", userId);
        addField(builder, "font", font);
        if (image != null) {
            // Guessed from the extension, e.g. "a.png" gives "image/png".
            String contentType = URLConnection.guessContentTypeFromName(image.getName());
            if (contentType == null) {
                // An unknown extension is still sent, as generic binary.
                contentType = "application/octet-stream";
            }
            // A file body is read when the request is sent, so the file must still exist at that
            // point.
            builder.addFormDataPart("image", image.getName(), RequestBody.create(MediaType.parse(contentType), image));
        }
        return builder.build();
    }

    private static void addField(MultipartBody.Builder builder, String field, String value) {
        // null is sent as "", so every field is always present and the server can't tell null from
        // empty.
        builder.addFormDataPart(field, value == null ? "" : value);
    }

    /**
     * The server's "-1" (the stored user is unknown): OK signs the user out and opens the login
     * screen, which returns here after a login.
     */
    public void showErrorDialog(String title, String message) {
        // Not cancelable: back can't dismiss it, so OK, and with it the sign-out, always happens.
        new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Signs out before opening the login screen, so that screen starts signed out.
                    new UserSession(context).logout();
                    openLogin();
                })
                .show();
    }

    /**
     * The server's "-2" (blocked account) or any other message: shown until OK.
     */
    public void showMessage(String message) {
        new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A tap: passed on to the constructor's listener after the interstitial ad.
     */
    public void onQuoteAction(int position, String value) {
        showInterstitial(position, value, listener);
    }

    /**
     * Loads and shows an interstitial ad; l.onCategoryClick(position, value) runs once after it is
     * closed, or at once when it can't be loaded.
     */
    public void showInterstitial(int position, String value, OnCategoryClickListener l) {
        // A new ad is loaded for every tap, so the tap waits until the load succeeds or fails.
        InterstitialAd.load(context, AppConfig.interstitialAdUnitId, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // Showing an ad needs an Activity. With any other context the tap goes on
                        // at once, without the ad.
                        if (!(context instanceof Activity)) {
                            l.onCategoryClick(position, value);
                            return;
                        }
                        // Set before show, so the dismissal is caught.
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                l.onCategoryClick(position, value);
                            }
                        });
                        interstitialAd.show((Activity) context);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // A failed load doesn't block the tap; it goes on at once.
                        l.onCategoryClick(position, value);
                    }
                });
    }

    /**
     * A count shortened for a label, e.g. 2500 as "2.5k".
     */
    public String formatCount(double count) {
        // The fraction is cut off before formatting, e.g. 2500.9 becomes 2500.
        return UiUtils.formatCount(String.valueOf((long) count));
    }

    /**
     * The URL to load for a list's thumbnail (section names the list). The server serves one size
     * of each image, so it is the image's own URL.
     */
    public String getImageUrl(String url, String section) {
        return url;
    }

    /**
     * Shares an image quote: the image is loaded, written to the cache folder and shared through
     * the app's FileProvider with a link to the app. action is "share", the one action callers
     * send.
     */
    public void shareQuote(String action, String imageUrl, String quoteId) {
        shareTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // One file per quote id, so sharing the same quote again overwrites its earlier
                // file.
                File file = new File(context.getCacheDir(), "quote_" + quoteId + ".png");
                try (OutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality value of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    showToast(context.getString(R.string.err_server));
                    // On a write error nothing is shared.
                    return;
                }
                // The authority must match the manifest's provider (package name plus
                // ".fileprovider"), and that provider must expose the cache folder, or this
                // throws.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                // The text carries the app's name and the link to its store page.
                shareImage(uri, context.getString(R.string.app_name)
                        + " - https://play.google.com/store/apps/details?id=" + context.getPackageName());
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                showToast(context.getString(R.string.err_server));
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Loads asynchronously. The share happens later, in onBitmapLoaded on the main thread.
        Picasso.get().load(imageUrl).into(shareTarget);
    }

    /**
     * Shares an image (a content Uri) with an accompanying text through the chooser.
     */
    public void shareImage(Uri uri, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Gives the receiving app read access to the content Uri; without it the receiver can't
        // open the image.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_via)));
    }

    /**
     * A file path for a picked Uri: a file Uri's own path, or for a content Uri a copy in the cache
     * folder. Null when the content can't be read.
     */
    public String getPathFromUri(Uri uri) {
        // Any other scheme, file or none, gives the Uri's own path unchanged.
        if (!"content".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Named after the picked file, so two picks with the same name overwrite the same copy.
        File file = new File(context.getCacheDir(), "upload_" + displayName(uri));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * The name for the copy: the provider's display name, or else the last segment of the Uri's
     * path.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                // getName keeps only what follows the last separator, so the copy always lands
                // directly in the cache folder.
                return new File(cursor.getString(0)).getName();
            }
        }
        // Used when the provider gives no name. The last segment may then be an id rather than a
        // file name.
        return new File(uri.getPath()).getName();
    }

    /**
     * Whether the app may read the user's images; if not, asks for it and returns false.
     */
    public boolean checkPermission() {
        // From API 33 on, images are read under READ_MEDIA_IMAGES, which takes over from
        // READ_EXTERNAL_STORAGE there.
        String permission = Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Only an Activity can show the request. With any other context, false comes back and
        // nothing is asked.
        if (context instanceof Activity) {
            // The answer arrives later in onRequestPermissionsResult; this call still returns
            // false.
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, PERMISSION_REQUEST_CODE);
        }
        return false;
    }

    /**
     * Tells a signed-out user that the action needs a login, with a way to the login screen.
     */
    public void showLoginPrompt() {
        new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setMessage(R.string.login_required)
                .setPositiveButton(R.string.login, (dialog, which) -> openLogin())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void openLogin() {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("from", "app");
        context.startActivity(intent);
    }

    public boolean isLoggedIn() {
        // Reads the session afresh on every call.
        return new UserSession(context).isLoggedIn();
    }

    /**
     * Lets the window draw the status bar's background itself (needed for setupWindow's colour).
     */
    public void setupWindowFlags(Window window) {
        // The translucent flag has to be cleared, or the colour set in setupWindow is not drawn.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    /**
     * Colours the status bar with the theme's colorPrimaryDark.
     */
    public void setupWindow(Window window) {
        TypedValue value = new TypedValue();
        // When the theme lacks the attribute, the status bar keeps its colour. Resolving
        // references turns a colour resource into its value.
        if (context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimaryDark, value, true)) {
            window.setStatusBarColor(value.data);
        }
    }

    /**
     * Puts a new banner ad into the container, in place of what it held.
     */
    public void loadBanner(LinearLayout container) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AppConfig.bannerAdUnitId);
        // Any earlier banner is removed first, so repeated calls leave just one.
        container.removeAllViews();
        container.addView(adView);
        // Loaded only after the view is in the container.
        adView.loadAd(new AdRequest.Builder().build());
    }
}
