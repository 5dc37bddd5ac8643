/*
 * Shows image quotes in a ViewPager over details.quotes, the list QuoteDetailsHelper reads from
 * the "arr" extra. Like and delete are handed to that helper, which updates QuoteCache and posts
 * events for the list screens. showActions refreshes the title and like state on each page change
 * and, through the callback given to the helper, after each stored like. Saving loads the image
 * through Picasso into a held Target, then writes a PNG either through MediaStore or, on older
 * devices, as a file after a Dexter storage-permission check.
 */
package com.CyraRel.quotesdiary;

import android.Manifest;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.CyraRel.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import models.Quote;
import storage.MediaStorage;
import utils.ApiClient;

/**
 * Pages through the image quotes of "arr", starting at "pos". The bar acts on the quote shown:
 * like, share, save into the app's My Quotes pictures folder, and delete when the list is the
 * user's own uploads ("user").
 */
public class QuoteDetailsImage extends AppCompatActivity {

    Toolbar toolbar;
    ViewPager viewPager;
    LinearLayout likeLayout, shareLayout, saveLayout, deleteLayout;
    ImageView likeIcon;
    TextView likeCount;
    ApiClient utils;
    /**
     * Shared with the text screen. It owns the quote list that every page, title and action on
     * this screen reads by position.
     */
    QuoteDetailsHelper details;

    /** Picasso keeps its targets weakly, so the image being saved is held here. */
    Target saveTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote_details_image);

        toolbar = findViewById(R.id.tb_quote_details);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        utils = new ApiClient(QuoteDetailsImage.this);
        utils.setupWindow(getWindow());
        utils.setupWindowFlags(getWindow());

        // Has to exist before the adapter is set, because getCount and currentQuote read
        // details.quotes. The this::showActions callback lets a stored like redraw the bar for the
        // current page.
        details = new QuoteDetailsHelper(this, "image", this::showActions);

        viewPager = findViewById(R.id.vp_quote_details);
        likeLayout = findViewById(R.id.ll_details_like);
        likeIcon = findViewById(R.id.iv_details_like);
        likeCount = findViewById(R.id.tv_details_like);
        shareLayout = findViewById(R.id.ll_details_share);
        saveLayout = findViewById(R.id.ll_details_save);
        deleteLayout = findViewById(R.id.ll_details_delete);

        // The delete action stays hidden unless the "user" extra is true.
        if (getIntent().getBooleanExtra("user", false)) {
            deleteLayout.setVisibility(View.VISIBLE);
        }

        viewPager.setAdapter(new ImagePagerAdapter());
        // Redraws the bar whenever the user swipes to another page. A start position equal to the
        // current item, such as pos 0, reports no selection, which is why showActions is also
        // called directly below.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showActions();
            }
        });
        viewPager.setCurrentItem(getIntent().getIntExtra("pos", 0), false);
        showActions();

        // The position is read at click time, and the helper uses it to index the same list the
        // pager shows.
        likeLayout.setOnClickListener(v -> details.toggleLike(viewPager.getCurrentItem()));
        // Both the image URL and the id come from the quote on the current page at the moment of
        // the click.
        shareLayout.setOnClickListener(v -> utils.shareQuote("share", currentQuote().getImageUrl(), currentQuote().getId()));
        saveLayout.setOnClickListener(v -> requestSave(currentQuote()));
        deleteLayout.setOnClickListener(v -> details.confirmDelete(viewPager.getCurrentItem()));
    }

    /**
     * Requires a non-empty list. The helper removes a quote only just before it finishes the
     * activity.
     */
    private Quote currentQuote() {
        return details.quotes.get(viewPager.getCurrentItem());
    }

    private void showActions() {
        Quote quote = currentQuote();
        getSupportActionBar().setTitle(quote.getCatName());
        likeIcon.setImageResource(details.likeIcon(quote));
        likeCount.setText(details.likeCount(quote));
    }

    /**
     * Below Android 10 the file goes straight into the pictures folder, which needs the storage
     * permission first.
     */
    private void requestSave(final Quote quote) {
        // From Android 10 the PNG goes in through MediaStore with a relative path, so no storage
        // permission is requested on that path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveImage(quote);
        } else {
            Dexter.withContext(this)
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            saveImage(quote);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            utils.showToast(getString(R.string.details_error_save));
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continues straight to the system permission dialog without showing a
                            // rationale of its own.
                            token.continuePermissionRequest();
                        }
                    }).check();
        }
    }

    private void saveImage(final Quote quote) {
        // Each save replaces the held target with a new one that is bound to this quote.
        saveTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The file name comes from the quote id. For example, id 42 is saved as
                // quote_42.png.
                if (writeImage(bitmap, "quote_" + quote.getId() + ".png")) {
                    utils.showToast(getString(R.string.details_image_saved));
                } else {
                    utils.showToast(getString(R.string.details_error_save));
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                utils.showToast(getString(R.string.details_error_save));
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Picasso delivers Target callbacks on the main thread, so the toasts can be shown
        // directly from there.
        Picasso.get().load(quote.getImageUrl()).into(saveTarget);
    }

    /**
     * Writes the picture as a PNG into Pictures/<app name>/<my_quotes>, the folder that
     * MyCollectionFragment lists: through MediaStore from Android 10, else as a file that is then
     * scanned into MediaStore.
     */
    private boolean writeImage(Bitmap bitmap, String name) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES
                        + "/" + getString(R.string.app_name) + "/" + getString(R.string.my_quotes));
                // insert returns null when no row could be created, and that is reported as a
                // failed save.
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    // For PNG the quality argument of 100 is ignored, because the format is
                    // lossless.
                    return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } else {
                File directory = new File(Environment.getExternalStorageDirectory()
                        + File.separator + Environment.DIRECTORY_PICTURES
                        + File.separator + getString(R.string.app_name)
                        + File.separator + getString(R.string.my_quotes));
                // The result of mkdirs is not checked. If the folder is missing, FileOutputStream
                // throws an IOException, which the catch below turns into false.
                directory.mkdirs();
                File file = new File(directory, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        return false;
                    }
                }
                // Scanning adds the finished file to MediaStore, so screens that query MediaStore
                // can find it.
                MediaStorage.scanFile(this, file.getAbsolutePath());
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private class ImagePagerAdapter extends PagerAdapter {

        /**
         * The count follows the helper's list. No notifyDataSetChanged call is needed, because a
         * successful delete finishes the screen.
         */
        @Override
        public int getCount() {
            return details.quotes.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = LayoutInflater.from(QuoteDetailsImage.this).inflate(R.layout.layout_details_image_page, container, false);
            ImageView image = itemView.findViewById(R.id.iv_details_image);
            TextView views = itemView.findViewById(R.id.tv_details_views);
            TextView downloads = itemView.findViewById(R.id.tv_details_downloads);

            // views and downloads arrive as strings. They must hold numbers, or Double.parseDouble
            // throws while the page is being built.
            Quote quote = details.quotes.get(position);
            // Unlike the collection pager, there is no fit or centerInside here, so the image is
            // handed to the view at its loaded size.
            Picasso.get()
                    .load(quote.getImageUrl())
                    .placeholder(R.drawable.placeholder)
                    .into(image);
            views.setText(getString(R.string.details_views, utils.formatCount(Double.parseDouble(quote.getViews()))));
            downloads.setText(getString(R.string.details_downloads, utils.formatCount(Double.parseDouble(quote.getDownloads()))));

            container.addView(itemView);
            return itemView;
        }
    }
}
