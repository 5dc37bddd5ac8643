/*
 * Hosts the upload screen: a pager of upload pages (image, text, and video when the user is
 * allowed video) driven by three text-view tabs. Tab clicks and page swipes both go through
 * selectTab, so the tab styling follows the pager whichever way the page changes. The same pair of
 * session flags decides both whether the video tab is visible and whether the adapter reports a
 * third page. The image path read from the launching intent is handed to the image page when the
 * adapter builds it.
 */
package com.CyraRel.quotesdiary;

import app.videoupload.VideoUploadFragment;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.CyraRel.R;

import utils.ApiClient;
import utils.UserSession;

import category.TextUploadFragment;
import app.category.UploadQuoteFragment;

public class UploadQuotes extends AppCompatActivity {

    Toolbar toolbar;
    ViewPager viewPager;
    UserSession prefs;
    ApiClient apiClient;
    TextView videoTab;
    TextView imageTab;
    TextView textTab;
    UploadPagerAdapter pagerAdapter;
    /**
     * Read from the "image" extra at the end of onCreate; getItem passes it to the image page when
     * it creates page 0.
     */
    private String imagePath;


    /**
     * Gives the chosen tab the selected background and accent text colour and resets the other
     * two; 0 is image, 1 text, 2 video, the same order as the adapter's pages, and any other index
     * leaves all three unchanged.
     */
    private void selectTab(int tabIndex) {
        if (tabIndex == 0) {
            imageTab.setTextColor(ContextCompat.getColor(this, R.color.gradient_color_1));
            textTab.setTextColor(ContextCompat.getColor(this, R.color.white));
            videoTab.setTextColor(ContextCompat.getColor(this, R.color.white));
            imageTab.setBackgroundResource(R.drawable.bg_tab_cat_selected);
            textTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);
            videoTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);
        } else if (tabIndex == 1) {
            imageTab.setTextColor(ContextCompat.getColor(this, R.color.white));
            textTab.setTextColor(ContextCompat.getColor(this, R.color.gradient_color_1));
            videoTab.setTextColor(ContextCompat.getColor(this, R.color.white));
            imageTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);
            textTab.setBackgroundResource(R.drawable.bg_tab_cat_selected);
            videoTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);
        } else if (tabIndex == 2) {
            imageTab.setTextColor(ContextCompat.getColor(this, R.color.white));
            textTab.setTextColor(ContextCompat.getColor(this, R.color.white));
            videoTab.setTextColor(ContextCompat.getColor(this, R.color.gradient_color_1));
            imageTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);
            textTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);
            videoTab.setBackgroundResource(R.drawable.bg_tab_cat_selected);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_quotes);
        toolbar = findViewById(R.id.toolbar_upload);
        toolbar.setTitle(getResources().getString(R.string.upload));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = new UserSession(this);

        apiClient = new ApiClient(this);
        apiClient.setupWindowFlags(getWindow());
        apiClient.setupWindow(getWindow());

        viewPager = findViewById(R.id.viewpager_uploads);
        videoTab = findViewById(R.id.tv_tab_video);
        imageTab = findViewById(R.id.tv_tab_image);
        textTab = this.findViewById(R.id.tv_tab_text);
        pagerAdapter = new UploadPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With two or three pages, this limit keeps every page alive, so switching tabs does not
        // rebuild a page's fragment.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab styling in step when the user swipes instead of tapping a tab.
                UploadQuotes.this.selectTab(position);
            }
        });

        // Each tab restyles itself first and then moves the pager, which also fires
        // onPageSelected; selecting the same index twice is harmless.
        imageTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadQuotes.this.selectTab(0);
                viewPager.setCurrentItem(0);
            }
        });
        textTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadQuotes.this.selectTab(1);
                viewPager.setCurrentItem(1);
            }
        });
        videoTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadQuotes.this.selectTab(2);
                viewPager.setCurrentItem(2);
            }
        });
        // Same condition as getCount, so the video tab is visible exactly when the adapter has a
        // third page; change both together.
        if (prefs.getVideoUploadFlag().equals("1") || prefs.getVideoUploadAllFlag().equals("1")) {
            videoTab.setVisibility(View.VISIBLE);
        } else {
            videoTab.setVisibility(View.GONE);
        }
        try {
            // Leaves imagePath null when the extra is absent; the image page then gets null.
            imagePath = getIntent().getStringExtra("image");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button; the superclass result is still
        // returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    class UploadPagerAdapter extends FragmentStatePagerAdapter {
        UploadPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public int getCount() {
            // Either flag equal to "1" gives 3 pages (image, text, video); otherwise 2, so
            // position 2 is never requested.
            if (prefs.getVideoUploadFlag().equals("1") || prefs.getVideoUploadAllFlag().equals("1")) {
                return 3;
            } else {
                return 2;
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Positions match selectTab's indices; any unexpected position falls back to a text
            // page.
            switch (position) {
                case 0:
                    return new UploadQuoteFragment().newInstance(imagePath);
                case 1:
                    return new TextUploadFragment().newInstance();
                case 2:
                    return new VideoUploadFragment();
            }
            return new TextUploadFragment().newInstance();
        }


        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.image);
                case 1:
                    return getResources().getString(R.string.text);
                case 2:
                    return getResources().getString(R.string.video);
            }
            // Unknown positions fall back to the image title.
            return getResources().getString(R.string.image);
        }
    }
}
