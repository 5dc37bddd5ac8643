/*
 * Shows the images of a saved collection in a ViewPager, starting at the "pos" extra, with share
 * and delete acting on whatever page is current. The pager reads imageUris directly, and
 * removeImage is the one place that list shrinks after a confirmed delete. A delete is tried
 * through the ContentResolver first. When the system throws RecoverableSecurityException, the
 * user's consent is requested through an IntentSender, with selectedPosition remembering the page,
 * and onActivityResult completes the removal.
 */
package com.CyraRel.quotesdiary;

import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.CyraRel.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import utils.ApiClient;

/**
 * Pages through the saved images of "my collection" ("array", the images' Uris), starting at
 * "pos", with share and delete for the image shown. The screen closes once the last image is
 * deleted.
 */
public class MyCollectionDetail extends AppCompatActivity {

    Toolbar toolbar;
    ViewPager viewPager;
    ImagePagerAdapter adapter;
    LinearLayout shareLayout, deleteLayout;
    ApiClient utils;

    /**
     * The pager's only data source. getCount reads its size live, so every removal must be
     * followed by notifyDataSetChanged or by finishing the screen.
     */
    ArrayList<Uri> imageUris;

    /**
     * Index of the image whose delete is waiting on the system consent dialog. It is set before
     * that dialog starts and read back in onActivityResult.
     */
    int selectedPosition = 0;
    /**
     * Code 11 marks the Android 11 delete request, where the system deletes the file itself. Code
     * 12 marks the Android 10 consent, after which the delete still has to be run again.
     */
    int deleteRequestCode = 11;
    int securityRequestCode = 12;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collection_detail);

        toolbar = findViewById(R.id.tb_my_coll_detail);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.my_quotes));

        utils = new ApiClient(MyCollectionDetail.this);
        utils.setupWindow(getWindow());
        utils.setupWindowFlags(getWindow());

        // A copy of the grid's list: the grid reloads its own when it is shown again.
        imageUris = new ArrayList<>((ArrayList<Uri>) getIntent().getExtras().get("array"));

        viewPager = findViewById(R.id.vp_my_coll_detail);
        shareLayout = findViewById(R.id.ll_my_coll_share);
        deleteLayout = findViewById(R.id.ll_my_coll_delete);

        adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        // false jumps straight to the page without a scroll animation. ViewPager clamps a "pos"
        // past the end to the last page.
        viewPager.setCurrentItem(getIntent().getIntExtra("pos", 0), false);

        // The current item is read at click time, so share follows the page being shown rather
        // than the start position.
        shareLayout.setOnClickListener(v -> utils.shareImage(imageUris.get(viewPager.getCurrentItem()), ""));
        deleteLayout.setOnClickListener(v -> showDeleteDialog(viewPager.getCurrentItem()));
    }

    private void showDeleteDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MyCollectionDetail.this, R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.delete));
        builder.setMessage(getString(R.string.sure_delete));
        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // Only exactly one deleted row counts as success. For example, 0 rows for a
                    // Uri that no longer exists shows the error toast and leaves the list as it
                    // is.
                    int deletedRows = getContentResolver().delete(imageUris.get(position), null, null);
                    if (deletedRows == 1) {
                        removeImage(position);
                    } else {
                        Toast.makeText(MyCollectionDetail.this, getString(R.string.error_delete), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // An image of another app (e.g. one saved before a reinstall) needs the
                    // user's consent, as in MyCollectionFragment.
                    selectedPosition = position;
                    // The Android 11 check has to come first because an Android 11 device also
                    // passes the Android 10 check below. Both branches act only on
                    // RecoverableSecurityException.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            && e instanceof RecoverableSecurityException) {
                        try {
                            ArrayList<Uri> collection = new ArrayList<>();
                            collection.add(imageUris.get(position));
                            // createDeleteRequest takes a collection, so a one-element list asks
                            // about this single image.
                            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), collection);
                            startIntentSenderForResult(pendingIntent.getIntentSender(), deleteRequestCode, null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException sendEx) {
                            sendEx.printStackTrace();
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            && e instanceof RecoverableSecurityException) {
                        try {
                            RecoverableSecurityException securityException = (RecoverableSecurityException) e;
                            // This action only grants access to the file. That is why
                            // onActivityResult has to run the delete again for the
                            // securityRequestCode.
                            startIntentSenderForResult(securityException.getUserAction().getActionIntent().getIntentSender(),
                                    securityRequestCode, null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException sendEx) {
                            sendEx.printStackTrace();
                        }
                    }
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    /**
     * Example: with three images, removing position 1 leaves two. getItemPosition returning
     * POSITION_NONE then rebuilds the pages, so page 1 shows what was the third image.
     */
    private void removeImage(int position) {
        imageUris.remove(position);
        Toast.makeText(MyCollectionDetail.this, getString(R.string.image_deleted), Toast.LENGTH_SHORT).show();
        // Share and delete call imageUris.get on the current page, which would throw on an empty
        // list, so the screen closes instead.
        if (imageUris.isEmpty()) {
            finish();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == deleteRequestCode) {
            if (resultCode == RESULT_OK) {
                // The system has already deleted the file at this point, so only the list and the
                // pages are updated.
                removeImage(selectedPosition);
            }
        } else if (requestCode == securityRequestCode) {
            if (resultCode == RESULT_OK) {
                // Consent was granted for the Uri at selectedPosition, so the same delete is
                // retried. A result other than one row reports an error.
                int deletedRows = getContentResolver().delete(imageUris.get(selectedPosition), null, null);
                if (deletedRows == 1) {
                    removeImage(selectedPosition);
                } else {
                    Toast.makeText(MyCollectionDetail.this, getString(R.string.error_delete), Toast.LENGTH_SHORT).show();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's Up arrow behaves exactly like Back.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt after a delete, so each shows the image now at its position.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return imageUris.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, because instantiateItem returns the ImageView
            // itself.
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is inflated without attaching and then added by hand. The layout's root
            // must be an ImageView, or the cast fails.
            ImageView image = (ImageView) LayoutInflater.from(MyCollectionDetail.this).inflate(R.layout.layout_my_coll_page, container, false);
            // fit waits for the view's measured size before decoding, and centerInside scales the
            // image to fit while keeping all of it visible.
            Picasso.get()
                    .load(imageUris.get(position))
                    .fit()
                    .centerInside()
                    .placeholder(R.drawable.placeholder)
                    .into(image);
            container.addView(image);
            return image;
        }
    }
}
