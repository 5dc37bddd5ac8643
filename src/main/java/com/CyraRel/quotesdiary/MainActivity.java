/*
 * Each nav button calls showTab, which clears the back stack and removes any upload pages. It then
 * either swaps a new fragment into frame_layout, or hides that frame and builds a fresh two-page
 * pager. It records the tab in selectedTab and AppConfig.selectedTab and sets the toolbar title.
 * onCreate reads the tab back from AppConfig.selectedTab. The login button's text follows
 * UserSession, refreshed on every onResume and right after logout. Back pops a pushed screen
 * before it leaves the activity.
 */
package com.CyraRel.quotesdiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.CyraRel.R;
import com.CyraRel.status.StatusSaver;
import com.google.android.material.tabs.TabLayout;

import utils.ApiClient;
import utils.AppConfig;
import utils.UserSession;

import app.category.CategoryFragment;
import app.category.CategoryFragment3;
import app.category.HomeFragment;
import app.category.LatestQuotesFragment2;
import app.category.TabbedCategoryFragment;
import app.quotes.TabPagerAdapter;
import app.video.VideoListFragment;

/**
 * The launcher. A bar of buttons at the bottom switches what the screen shows: home, categories,
 * videos, favourites, my collection (fragments in frame_layout) and my uploads (image and text
 * pages in their own pager), or starts the upload, status saver and login screens. Login turns
 * into logout while a user is signed in. The tab shown at start is the one AppConfig.selectedTab
 * names, by its index in the bar ("0" = home).
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Tab indexes, shared by showTab, getTabTitle and the string kept in AppConfig.selectedTab.
     */
    static final int TAB_HOME = 0;
    static final int TAB_CATEGORIES = 1;
    static final int TAB_VIDEOS = 2;
    static final int TAB_FAVOURITES = 3;
    static final int TAB_COLLECTION = 4;
    static final int TAB_MY_UPLOADS = 5;

    Toolbar toolbar;
    FrameLayout frameLayout;
    LinearLayout uploadsLayout;
    TabLayout uploadsTabs;
    ViewPager uploadsPager;
    Button homeButton, categoriesButton, videosButton, favouritesButton, collectionButton, myUploadsButton;
    Button uploadButton, statusButton, loginButton;
    ApiClient utils;
    UserSession session;

    /**
     * Set only while the my-uploads pager is shown; removeUploadPages nulls them.
     */
    LatestQuotesFragment2 imageUploads, textUploads;
    /**
     * The tab last shown, used by onBackPressed to restore the title.
     */
    int selectedTab = TAB_HOME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        utils = new ApiClient(MainActivity.this);
        utils.setupWindowFlags(getWindow());
        utils.setupWindow(getWindow());
        session = new UserSession(MainActivity.this);

        frameLayout = findViewById(R.id.frame_layout);
        uploadsLayout = findViewById(R.id.ll_my_uploads);
        uploadsTabs = findViewById(R.id.tabs_my_uploads);
        uploadsPager = findViewById(R.id.vp_my_uploads);

        homeButton = findViewById(R.id.button_nav_home);
        categoriesButton = findViewById(R.id.button_nav_categories);
        videosButton = findViewById(R.id.button_nav_videos);
        favouritesButton = findViewById(R.id.button_nav_favourites);
        collectionButton = findViewById(R.id.button_nav_collection);
        myUploadsButton = findViewById(R.id.button_nav_my_uploads);
        uploadButton = findViewById(R.id.button_nav_upload);
        statusButton = findViewById(R.id.button_nav_status);
        loginButton = findViewById(R.id.button_nav_login);

        homeButton.setOnClickListener(v -> showTab(TAB_HOME));
        categoriesButton.setOnClickListener(v -> showTab(TAB_CATEGORIES));
        videosButton.setOnClickListener(v -> showTab(TAB_VIDEOS));
        favouritesButton.setOnClickListener(v -> showTab(TAB_FAVOURITES));
        collectionButton.setOnClickListener(v -> showTab(TAB_COLLECTION));
        myUploadsButton.setOnClickListener(v -> showTab(TAB_MY_UPLOADS));

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, UploadQuotes.class));
            }
        });

        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, StatusSaver.class));
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.isLoggedIn()) {
                    // onResume will not run for this click, so the button text is updated here.
                    session.logout();
                    updateLoginButton();
                } else {
                    // "from" = "app" makes the login screen return here.
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    intent.putExtra("from", "app");
                    startActivity(intent);
                }
            }
        });

        // Falls back to home when the saved value is not a number, null included, since
        // Integer.parseInt throws NumberFormatException for both. A number with no tab, such as
        // "9", reaches showTab's default and also shows home.
        int tab = TAB_HOME;
        try {
            tab = Integer.parseInt(AppConfig.selectedTab);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Shows the restored tab, which also writes it back to AppConfig.selectedTab.
        showTab(tab);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The session may have changed on the login screen.
        updateLoginButton();
    }

    private void updateLoginButton() {
        // Reads the session each time, so the text matches whatever the login screen stored.
        if (session.isLoggedIn()) {
            loginButton.setText(getString(R.string.logout));
        } else {
            loginButton.setText(getString(R.string.login));
        }
    }

    /**
     * Drops the screens HomeFragment opened on the back stack, then shows the tab: a fragment in
     * frame_layout, or the my-uploads pager in its place. An unknown index shows home.
     */
    private void showTab(int tab) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops every back stack entry at once, so the tab starts from a bare frame.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Runs before the new tab is built, so pages from an earlier my-uploads visit are gone
        // first.
        removeUploadPages();

        if (tab == TAB_MY_UPLOADS) {
            // The frame's fragment is removed, not just hidden with the frame, so it leaves the
            // fragment manager.
            Fragment current = fragmentManager.findFragmentById(R.id.frame_layout);
            if (current != null) {
                fragmentManager.beginTransaction().remove(current).commitNow();
            }
            // The pager's layout takes the frame's place on screen.
            frameLayout.setVisibility(View.GONE);
            uploadsLayout.setVisibility(View.VISIBLE);

            // LatestQuotesFragment2 loads its text page from setUserVisibleHint, hence behavior 0.
            TabPagerAdapter pagerAdapter = new TabPagerAdapter(fragmentManager, 0);
            // Page 0 is the image uploads and page 1 the text uploads, matching the tab titles
            // added next.
            imageUploads = new LatestQuotesFragment2().newInstance(0);
            textUploads = new LatestQuotesFragment2().newInstance(1);
            pagerAdapter.addFragment(imageUploads, getString(R.string.image));
            pagerAdapter.addFragment(textUploads, getString(R.string.text));
            uploadsPager.setAdapter(pagerAdapter);
            // The tab row is tied to the pager, so tapping a tab turns the page.
            uploadsTabs.setupWithViewPager(uploadsPager);
        } else {
            Fragment fragment;
            switch (tab) {
                case TAB_CATEGORIES:
                    fragment = new CategoryFragment();
                    break;
                case TAB_VIDEOS:
                    fragment = new VideoListFragment();
                    break;
                case TAB_FAVOURITES:
                    fragment = new TabbedCategoryFragment();
                    break;
                case TAB_COLLECTION:
                    fragment = new CategoryFragment3();
                    break;
                default:
                    // Rewriting tab keeps selectedTab, AppConfig.selectedTab and the title in step
                    // with what is shown, e.g. 9 becomes 0.
                    tab = TAB_HOME;
                    fragment = new HomeFragment();
                    break;
            }
            // Hides the pager layout, whose pages were already removed above.
            uploadsLayout.setVisibility(View.GONE);
            frameLayout.setVisibility(View.VISIBLE);
            // commitNow finishes the swap before this method returns, so a later findFragmentById
            // sees it.
            fragmentManager.beginTransaction().replace(R.id.frame_layout, fragment).commitNow();
        }

        selectedTab = tab;
        // Stored as a string, the form onCreate parses back.
        AppConfig.selectedTab = String.valueOf(tab);
        // The action bar exists because onCreate set the toolbar as it.
        getSupportActionBar().setTitle(getTabTitle(tab));
    }

    /**
     * The pager's pages live in this activity's fragment manager, where HomeFragment counts the
     * fragments, so they are removed whenever another tab is shown.
     */
    private void removeUploadPages() {
        // No adapter means no pages are up, and imageUploads and textUploads may be null.
        if (uploadsPager.getAdapter() == null) {
            return;
        }
        // The adapter is detached before its fragments are removed.
        uploadsPager.setAdapter(null);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // A page the pager never created is not in the fragment manager.
        if (imageUploads.isAdded() || imageUploads.isDetached()) {
            transaction.remove(imageUploads);
        }
        if (textUploads.isAdded() || textUploads.isDetached()) {
            transaction.remove(textUploads);
        }
        // commitNow removes them before showTab adds the next fragment.
        transaction.commitNow();
        imageUploads = null;
        textUploads = null;
    }

    /**
     * Home and any unknown index get the app name.
     */
    private String getTabTitle(int tab) {
        switch (tab) {
            case TAB_CATEGORIES:
                return getString(R.string.nav_categories);
            case TAB_VIDEOS:
                return getString(R.string.nav_videos);
            case TAB_FAVOURITES:
                return getString(R.string.nav_favourites);
            case TAB_COLLECTION:
                return getString(R.string.nav_my_collection);
            case TAB_MY_UPLOADS:
                return getString(R.string.nav_my_uploads);
            default:
                return getString(R.string.app_name);
        }
    }

    @Override
    public void onBackPressed() {
        // A screen HomeFragment opened goes back to home, whose title comes back with it.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // popBackStack is asynchronous, but the title is set from selectedTab rather than from
            // the fragment, so it need not wait.
            getSupportFragmentManager().popBackStack();
            getSupportActionBar().setTitle(getTabTitle(selectedTab));
        } else {
            // With nothing pushed, Back leaves the activity as usual.
            super.onBackPressed();
        }
    }
}
