/*
 * Builds the home screen of a quotes app. One request fetches the featured, latest, popular,
 * top-liked, quote-of-the-day and text quote lists, which then fill a featured ViewPager, section
 * counts, a text list and a quote-of-the-day card. onCreateView binds the views, creates the six
 * lists and creates an ApiClient with a click listener that branches on a section title string,
 * then calls loadHomeData; swipe-to-refresh empties the lists and loads again. Tap handlers pass
 * quoteHelper.onQuoteAction a position and one of the title strings that listener compares, whose
 * branches fill the QuoteCache singleton and open the detail screen, share, or toggle a like. Like
 * toggles send a request and patch the like count and liked flag of the in-memory Quote.
 */
package app.category;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.quotes.QuoteTextAdapter;

import com.CyraRel.R;
import com.CyraRel.fragments.main.MoreQuotesActivity;
import com.CyraRel.quotesdiary.LoginActivity;
import com.CyraRel.quotesdiary.MainActivity;
import com.CyraRel.quotesdiary.QuoteDetailsImage;
import com.CyraRel.quotesdiary.SearchQuotes;
import com.CyraRel.utils.SwipeToRefresh;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import listeners.HomeDataListener;
import listeners.LikeResultListener;
import listeners.OnCategoryClickListener;

import models.Quote;

import tasks.HomeDataTask;
import tasks.LikeTask;

import utils.ApiClient;
import utils.QuoteCache;
import utils.RecyclerItemClickListener;
import utils.UserSession;

/**
 * Holds all list and view state for the screen. The six quote lists are created in onCreateView,
 * so every method that reads them, including the pager adapter and the like callbacks, must run
 * after it.
 */
public class HomeFragment extends Fragment {

    private LinearLayout latestLayout, popularLayout, topLayout, textLayout;
    private TextView latestCountText, popularCountText, topCountText, textCountText;
    private RecyclerView latestRecycler, popularRecycler, topRecycler, textRecycler;
    private LinearLayout homeLayout; // Main content container
    /**
     * Each list is filled by appending in onHomeDataResult and is emptied only by refreshHome.
     * quoteOfDayQuotes is indexed only at 0 in this class.
     */
    private ArrayList<Quote> latestQuotes, popularQuotes, featuredQuotes, topLikedQuotes, textQuotes, quoteOfDayQuotes; // Quote lists
    private QuoteTextAdapter quoteAdapter; // Adapter for text quotes

    private AppCompatButton allLatestButton, allPopularButton, allTopButton, allTextButton; // "View all" buttons
    private ImageView quoteOfDayShare, quoteOfDayLike; // Quote of the day share and like buttons
    private ImageView quoteOfDayImage; // Quote of the day image
    private CardView quoteOfDayCard; // Quote of the day container
    private ViewPager featuredPager; // Pager of the featured quotes
    /**
     * Taken from getFragmentManager() in onCreateView. The view-all buttons use it to stack
     * category fragments over this one in R.id.frame_layout.
     */
    private androidx.fragment.app.FragmentManager fragmentManager; // Fragment manager
    private QuotePagerAdapter pagerAdapter; // QuotePagerAdapter instance
    private ApiClient quoteHelper; // Utility helper reference
    private UserSession session; // Session manager reference
    private ProgressBar progressBar;
    private FrameLayout emptyLayout;
    private String errorMessage;
    SwipeToRefresh swipeRefresh; // Swipe refresh layout reference

    /**
     * Opens SearchQuotes with the submitted text as the "search" extra and position 0. Returning
     * true marks the submit as handled, so SearchView skips its default action; returning false on
     * text change leaves typing to the default behaviour.
     */
    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // user has submitted a search query
            Intent searchIntent = new Intent(getActivity(), SearchQuotes.class);
            searchIntent.putExtra("search", query);
            searchIntent.putExtra("pos", 0);
            startActivity(searchIntent);

            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }
    };

    /**
     * Fetches every home section in one "get_home" request that carries the session's user id. The
     * lists are only appended to, so a reload must clear them first, as refreshHome does. Without
     * a network it shows the error frame instead and sends nothing.
     */
    private void loadHomeData() {
        // Check network connectivity
        if (quoteHelper.isNetworkAvailable()) {
            HomeDataTask homeTask = new HomeDataTask(new HomeDataListener() {
                @Override
                public void onStart() {
                    // Content and error views are both hidden while loading, so only the progress
                    // bar shows; the result callback makes homeLayout visible again.
                    emptyLayout.setVisibility(View.GONE); // hide error view
                    homeLayout.setVisibility(View.GONE);  // hide main layout
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onHomeDataResult(String status, String message, ArrayList<Quote> featuredList, ArrayList<Quote> latestList, ArrayList<Quote> popularList, ArrayList<Quote> topLikedList, ArrayList<Quote> quoteOfDayList, ArrayList<Quote> textList) {
                    // The callback may arrive after the fragment has left its activity. getString
                    // and the adapters need a context, so the whole update is skipped when
                    // getActivity() is null.
                    if (getActivity() != null) {
                        // Stop refreshing animation
                        try {
                            // Wrapped so that a failure to stop the refresh indicator cannot keep
                            // the lists from being filled.
                            swipeRefresh.setRefreshing(false);
                        } catch (Exception ignored) {
                        }

                        // Only status "1" fills the lists and views. Status "-2" shows the server
                        // message, and any other status leaves the lists untouched. In every case
                        // the sections are re-evaluated and the home layout is shown below.
                        if (status.equals("1")) {
                            try {
                                // Load response data into quote lists
                                featuredQuotes.addAll(featuredList);
                                // Latest quotes are shuffled after the append, so later lookups by
                                // position in latestQuotes, including the detail screen extras,
                                // use the shuffled order.
                                latestQuotes.addAll(latestList);
                                popularQuotes.addAll(popularList);
                                topLikedQuotes.addAll(topLikedList);
                                textQuotes.addAll(textList);
                                quoteOfDayQuotes.addAll(quoteOfDayList);

                                // Shuffle latest quotes for randomness
                                Collections.shuffle(latestQuotes);

                                // Update quote counts in UI
                                latestCountText.setText(latestQuotes.size() + " " + getString(R.string.quotes));
                                // Each count label is the list size plus the localized word. For
                                // example, 12 popular quotes gives "12 " followed by
                                // R.string.quotes.
                                popularCountText.setText(popularQuotes.size() + " " + getString(R.string.quotes));
                                topCountText.setText(topLikedQuotes.size() + " " + getString(R.string.quotes));
                                textCountText.setText(textQuotes.size() + " " + getString(R.string.quotes));

                                // Attach text quote list adapter
                                quoteAdapter = new QuoteTextAdapter(getActivity(), textQuotes);
                                // A new adapter is built on every successful load, replacing the
                                // one that refreshHome notified before clearing.
                                textRecycler.setAdapter(quoteAdapter);

                                // Load and display quote of the day image
                                if (quoteOfDayQuotes.size() > 0) {
                                    // Only the first quote-of-the-day entry is shown. Its liked
                                    // flag picks the filled or outline heart, so the icon matches
                                    // the flag toggleQuoteOfDayLike will invert.
                                    Picasso.get()
                                            .load(quoteOfDayQuotes.get(0).getImageUrl())
                                            .into(quoteOfDayImage);

                                    // Set like button drawable based on status
                                    if (quoteOfDayQuotes.get(0).isLiked()) {
                                        quoteOfDayLike.setImageResource(R.drawable.ic_like_hover);
                                    } else {
                                        quoteOfDayLike.setImageResource(R.drawable.ic_like);
                                    }
                                } else {
                                    // Hide quote of the day card if list is empty
                                    quoteOfDayCard.setVisibility(View.GONE);
                                }

                                // Initialize view pager adapter
                                pagerAdapter = new QuotePagerAdapter();
                                // The pager adapter is also recreated on each load. Its count
                                // reads featuredQuotes directly, so pages reflect the list as it
                                // stands when the pager lays them out.
                                featuredPager.setAdapter(pagerAdapter);
                            } catch (Exception e) {
                                // An exception in the fill steps is only printed. The visibility
                                // updates after the try still run, so the progress bar does not
                                // stay up.
                                e.printStackTrace();
                            }
                        } else if (status.equals("-2")) {
                            // Show the message returned by the server
                            quoteHelper.showMessage(message);
                        }

                        // Runs for every status, even when the fill steps threw.
                        updateSectionVisibility();
                        homeLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        // Set to the server error text after each result; in the no-network branch
                        // below it holds the connectivity text instead.
                        errorMessage = getString(R.string.err_server);
                    }
                }
            }, quoteHelper.getApiRequest("get_home", 0, "", "", "", "", "", "", "", "", "", "", "", "", "", session.getUserId(), "", null));
            // Results come back only through the listener passed above.
            homeTask.execute();
        } else {
            // No internet connection — show internet error screen
            errorMessage = getString(R.string.err_internet_not_conn);
            // The error frame holds the layout_err_internet view added in onCreateView, whose
            // retry button calls loadHomeData again.
            emptyLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the full latest list as CategoryFragment2 (constructed with true), stacked over the
     * current fragment, and sets the action bar title to match.
     */
    private void openLatestFragment(View v) {
        CategoryFragment2 categoryFragment = new CategoryFragment2(true);
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The fragment at index getBackStackEntryCount() of the manager's list is hidden rather than removed, so it
        // keeps its state when the back stack is popped.
        transaction.hide(fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount()));
        // The fragment is added rather than replaced into R.id.frame_layout and recorded on the
        // back stack under the latest title, so Back reverses the transaction and shows the hidden
        // fragment again.
        transaction.add(R.id.frame_layout, categoryFragment, getString(R.string.text));
        transaction.addToBackStack(getString(R.string.latest));
        transaction.commit();
        // requireActivity() throws if the fragment is detached, and the cast requires the host to
        // be MainActivity. requireNonNull fails fast when there is no action bar.
        Objects.requireNonNull(((MainActivity) requireActivity()).getSupportActionBar()).setTitle(getString(R.string.latest));
    }

    /**
     * Called by swipe-to-refresh. Emptying the lists before reloading keeps loadHomeData's appends
     * from doubling entries; for example, 10 latest quotes would otherwise become 20.
     */
    private void refreshHome() {
        // Clear existing text quotes
        textQuotes.clear();
        // The other lists are reloaded too, so they are emptied as well.
        featuredQuotes.clear();
        latestQuotes.clear();
        popularQuotes.clear();
        topLikedQuotes.clear();
        quoteOfDayQuotes.clear();
        try {
            // The adapters are null until the first successful load, so the notifications are
            // guarded and any failure is ignored. Notifying here keeps the views from reading the
            // now-empty lists with stale counts.
            quoteAdapter.notifyDataSetChanged();
            pagerAdapter.notifyDataSetChanged();
        } catch (Exception ignored) {
        }
        // The reload goes through the same path as the first load, including the network check.
        loadHomeData();
    }

    /**
     * Decides section visibility from list sizes after each load result. The text section is shown
     * exactly when textQuotes has entries, so 0 text quotes hides it.
     */
    private void updateSectionVisibility() {
        // Hide all sections initially
        popularLayout.setVisibility(View.GONE);
        latestLayout.setVisibility(View.GONE);
        topLayout.setVisibility(View.GONE);

        if (latestQuotes.size() == 0) {
            latestLayout.setVisibility(View.GONE);
        }
        if (popularQuotes.size() == 0) {
            popularLayout.setVisibility(View.GONE);
        }
        if (topLikedQuotes.size() == 0) {
            topLayout.setVisibility(View.GONE);
        }
        // Text section is shown only when it has quotes
        if (textQuotes.size() == 0) {
            textLayout.setVisibility(View.GONE);
        } else {
            textLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs because onCreateView calls setHasOptionsMenu(true). The search item collapses to an
     * icon when not in use and, when expanded, sends submitted queries to searchListener.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // The action view is cast to the androidx SearchView, so menu_search must declare that
        // class for the search item.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(searchListener);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Order matters here. session and quoteHelper are created and the lists allocated before
     * loadHomeData is called near the end, since that method and its callback use all of them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // Initialize UI component references
        swipeRefresh = rootView.findViewById(R.id.refresh);

        // Initialize session manager and utility helper
        session = new UserSession(getActivity());
        // This listener picks its action by comparing the title with localized strings. Every tap
        // handler below passes the same getString values, so both sides stay in step when a string
        // resource changes.
        quoteHelper = new ApiClient(getActivity(), new OnCategoryClickListener() {
            @Override
            public void onCategoryClick(int position, String title) {
                Log.d("cfxjmglfghbhjr", "onClick: click accesss    :  " + title);
                // For the latest, popular, top-liked and featured titles, the matching list
                // replaces the QuoteCache contents. It is also sent as the "arr" extra, with the
                // tapped index as "pos", before QuoteDetailsImage opens.
                if (title.equals(getString(R.string.latest))) {
                    QuoteCache.getInstance().getQuotes().clear();
                    QuoteCache.getInstance().getQuotes().addAll(latestQuotes);
                    Intent intent = new Intent(getActivity(), QuoteDetailsImage.class);
                    intent.putExtra("pos", position);
                    intent.putExtra("arr", latestQuotes);
                    startActivity(intent);
                } else if (title.equals(getString(R.string.popular))) {
                    QuoteCache.getInstance().getQuotes().clear();
                    QuoteCache.getInstance().getQuotes().addAll(popularQuotes);
                    Intent intent = new Intent(getActivity(), QuoteDetailsImage.class);
                    intent.putExtra("pos", position);
                    intent.putExtra("arr", popularQuotes);
                    startActivity(intent);
                } else if (title.equals(getString(R.string.topliked))) {
                    QuoteCache.getInstance().getQuotes().clear();
                    QuoteCache.getInstance().getQuotes().addAll(topLikedQuotes);
                    Intent intent = new Intent(getActivity(), QuoteDetailsImage.class);
                    intent.putExtra("pos", position);
                    intent.putExtra("arr", topLikedQuotes);
                    startActivity(intent);
                } else if (title.equals(getString(R.string.share))) {
                    // The share title is sent only from pager pages, so the position indexes
                    // featuredQuotes.
                    quoteHelper.shareQuote("share", featuredQuotes.get(position).getImageUrl(), featuredQuotes.get(position).getId());
                } else if (title.equals(getString(R.string.featured))) {
                    QuoteCache.getInstance().getQuotes().clear();
                    QuoteCache.getInstance().getQuotes().addAll(featuredQuotes);
                    Intent intent = new Intent(getActivity(), QuoteDetailsImage.class);
                    intent.putExtra("pos", position);
                    intent.putExtra("arr", featuredQuotes);
                    startActivity(intent);
                } else if (title.equals(getString(R.string.quote_of_day))) {
                    // Quote-of-the-day sharing always uses entry 0, so it depends on the list
                    // being non-empty; the card is hidden when the list is empty.
                    quoteHelper.shareQuote("share", quoteOfDayQuotes.get(0).getImageUrl(), quoteOfDayQuotes.get(0).getId());
                } else if (title.equals(getString(R.string.liked))) {
                    // The current liked state is passed in so the request asks for the opposite
                    // state. As for the featured quotes, a like needs a logged-in session.
                    if (session.isLoggedIn()) {
                        // Passes position 0 and the current flag; for example, an unliked quote
                        // sends like status "1".
                        toggleQuoteOfDayLike(quoteOfDayQuotes.get(0).getId(), 0, quoteOfDayQuotes.get(0).isLiked());
                    } else {
                        // Without a login, the tap opens LoginActivity with "from" set to "app"
                        // instead of sending a request.
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.putExtra("from", "app");
                        startActivity(intent);
                    }
                }
            }
        });

        // Initialize fragment manager and quote lists
        fragmentManager = getFragmentManager();
        // The lists are created once per view. refreshHome clears them rather than replacing them,
        // so the adapters built on them keep the same references.
        latestQuotes = new ArrayList<>();
        popularQuotes = new ArrayList<>();
        featuredQuotes = new ArrayList<>();
        topLikedQuotes = new ArrayList<>();
        textQuotes = new ArrayList<>();
        quoteOfDayQuotes = new ArrayList<>();

        // Bind UI components from the layout
        quoteOfDayCard = rootView.findViewById(R.id.cv_qotd);
        featuredPager = rootView.findViewById(R.id.vp_home);
        homeLayout = rootView.findViewById(R.id.ll_home);
        latestLayout = rootView.findViewById(R.id.ll_home_latest);
        popularLayout = rootView.findViewById(R.id.ll_home_pop);
        textLayout = rootView.findViewById(R.id.ll_home_text);
        topLayout = rootView.findViewById(R.id.ll_home_top);
        // emptyLayout starts empty; the connectivity error view is added into it further down.
        emptyLayout = rootView.findViewById(R.id.fl_empty);
        progressBar = rootView.findViewById(R.id.loader);

        latestCountText = rootView.findViewById(R.id.tv_no_latest);
        popularCountText = rootView.findViewById(R.id.tv_no_pop);
        topCountText = rootView.findViewById(R.id.tv_no_top);
        textCountText = rootView.findViewById(R.id.tv_no_text);

        // "View all" buttons
        allLatestButton = rootView.findViewById(R.id.button_all_latest);
        allPopularButton = rootView.findViewById(R.id.button_all_popular);
        allTopButton = rootView.findViewById(R.id.button_all_top);
        allTextButton = rootView.findViewById(R.id.button_all_text);

        quoteOfDayImage = rootView.findViewById(R.id.iv_home_quote_of_day);
        quoteOfDayShare = rootView.findViewById(R.id.iv_home_qotd_share);
        quoteOfDayLike = rootView.findViewById(R.id.iv_home_qotd_like);

        // RecyclerView for latest quotes (horizontal scroll)
        latestRecycler = rootView.findViewById(R.id.rv_home_latest);
        latestRecycler.setNestedScrollingEnabled(false);
        // The three image sections scroll horizontally without reversal, while the text section
        // below uses the default vertical LinearLayoutManager.
        LinearLayoutManager latestLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        latestRecycler.setLayoutManager(latestLayoutManager);

        // RecyclerView for popular quotes (horizontal scroll)
        popularRecycler = rootView.findViewById(R.id.rv_home_popular);
        popularRecycler.setNestedScrollingEnabled(false);
        LinearLayoutManager popularLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        popularRecycler.setLayoutManager(popularLayoutManager);

        // RecyclerView for top liked quotes (horizontal scroll)
        topRecycler = rootView.findViewById(R.id.rv_home_top);
        topRecycler.setNestedScrollingEnabled(false);
        LinearLayoutManager topLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        topRecycler.setLayoutManager(topLayoutManager);

        // RecyclerView for text quotes (vertical scroll)
        textRecycler = rootView.findViewById(R.id.rv_home_text);
        textRecycler.setNestedScrollingEnabled(false);
        LinearLayoutManager textLayoutManager = new LinearLayoutManager(getActivity());
        textRecycler.setLayoutManager(textLayoutManager);


        // Inflate empty/error layout for no internet case
        LayoutInflater contextInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root layout attributes of layout_err_internet are
        // not applied before it is added to emptyLayout.
        View errorView = contextInflater.inflate(R.layout.layout_err_internet, null);
        emptyLayout.addView(errorView);

        // Retry button listener to reload home data
        errorView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reuses loadHomeData, which runs its network check again.
                loadHomeData();
            }
        });

        // Item click listeners for the horizontal lists
        latestRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            // Each horizontal list reports a tap as an adapter position plus its section title,
            // and that title selects the branch in the ApiClient listener.
            @Override
            public void onItemClick(View view, int position) {
                quoteHelper.onQuoteAction(position, getString(R.string.latest));
            }
        }));
        popularRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                quoteHelper.onQuoteAction(position, getString(R.string.popular));
            }
        }));
        topRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                quoteHelper.onQuoteAction(position, getString(R.string.topliked));
            }
        }));

        // Button click listeners to open the full lists
        allLatestButton.setOnClickListener(view -> openLatestFragment(view));

        // Text quotes open in a separate MoreQuotesActivity rather than a stacked fragment.
        allTextButton.setOnClickListener(view -> openMoreQuotes(rootView, view));

        // Top-liked opens CategoryFragment5 with the same hide, add and back-stack steps as
        // openLatestFragment.
        allTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryFragment5 categoryFragment = new CategoryFragment5();
                androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.hide(fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount()));
                transaction.add(R.id.frame_layout, categoryFragment, getString(R.string.topliked));
                transaction.addToBackStack(getString(R.string.topliked));
                transaction.commit();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.topliked));
            }
        });

        // Popular opens CategoryFragment4 with the same stacking steps and sets the action bar
        // title to popular.
        allPopularButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryFragment4 categoryFragment = new CategoryFragment4();
                androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.hide(fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount()));
                transaction.add(R.id.frame_layout, categoryFragment, getString(R.string.topliked));
                transaction.addToBackStack(getString(R.string.topliked));
                transaction.commit();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.popular));
            }
        });

        // Quote of the day image click listener
        quoteOfDayImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image opens the detail screen at index 0, with the quote-of-the-day list in
                // QuoteCache and in the "arr" extra.
                QuoteCache.getInstance().getQuotes().clear();
                QuoteCache.getInstance().getQuotes().addAll(quoteOfDayQuotes);
                Intent intent = new Intent(getActivity(), QuoteDetailsImage.class);
                intent.putExtra("pos", 0);
                intent.putExtra("arr", quoteOfDayQuotes);
                startActivity(intent);
            }
        });

        // Quote of the day like click listener
        quoteOfDayLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like and share on the card pass index 0; the like branch also checks the login
                // before sending.
                quoteHelper.onQuoteAction(0, getString(R.string.liked));
            }
        });

        // Quote of the day share click listener
        quoteOfDayShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quoteHelper.onQuoteAction(0, getString(R.string.quote_of_day));
            }
        });

        // Load home data
        loadHomeData();

        // Set swipe refresh listener to refresh home data
        swipeRefresh.setOnRefreshListener(() -> refreshHome());

        // Enable options menu
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Toggles the like of the featured pager quote at position. The request asks for the opposite
     * of liked: false sends "1" and true sends "0". The Boolean is unboxed, so a null flag would
     * throw.
     */
    private void toggleFeaturedLike(String imageId, int position, Boolean liked) {
        if (quoteHelper.isNetworkAvailable()) {
            String likeStatus;
            if (!liked) {
                likeStatus = "1";
            } else {
                likeStatus = "0";
            }
            LikeTask likeTask = new LikeTask(new LikeResultListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onLikeResult(String status, String likeStatus, String message) {
                    // Applied only while attached. The callback's likeStatus parameter shadows the
                    // one sent, so the count change follows the server's reply: "1" adds one and
                    // anything else subtracts one. For example, "41" becomes "42" and the quote is
                    // marked liked.
                    if (getActivity() != null) {
                        if (status.equals("1")) {
                            String newLikeCount;
                            if (likeStatus.equals("1")) {
                                // getLikeCount must hold an integer string here, because
                                // Integer.parseInt throws otherwise.
                                int incrementedCount = Integer.parseInt(featuredQuotes.get(position).getLikeCount()) + 1;
                                newLikeCount = String.valueOf(incrementedCount);
                                featuredQuotes.get(position).setLiked(true);
                            } else {
                                int decrementedCount = Integer.parseInt(featuredQuotes.get(position).getLikeCount()) - 1;
                                newLikeCount = String.valueOf(decrementedCount);
                                featuredQuotes.get(position).setLiked(false);
                            }
                            // Update like count and status in the data list
                            featuredQuotes.get(position).setLikeCount(newLikeCount);
                            // Because getItemPosition() returns POSITION_NONE, notifying the pager rebuilds
                            // every page, so the new count and heart icon are shown.
                            pagerAdapter.notifyDataSetChanged();
                            // The server message is shown only on status "1"; other statuses
                            // change nothing.
                            quoteHelper.showToast(message);
                        }
                    }
                }
            }, quoteHelper.getApiRequest("get_image_like", 0, imageId, "", likeStatus, "", "", "", "", "", "", "", "", "", "", session.getUserId(), "", null));
            likeTask.execute();
        } else {
            // Offline, only a toast is shown and the liked flag stays as it was.
            quoteHelper.showToast(getString(R.string.err_internet_not_conn));
        }
    }

    /**
     * Follows the same request and count rules as toggleFeaturedLike, but works on
     * quoteOfDayQuotes and sets the card's heart icon directly instead of rebuilding pages. Its
     * only caller passes position 0.
     */
    private void toggleQuoteOfDayLike(String imageId, int position, Boolean liked) {
        if (quoteHelper.isNetworkAvailable()) {
            String likeStatus;
            if (!liked) {
                likeStatus = "1";
            } else {
                likeStatus = "0";
            }
            LikeTask likeTask = new LikeTask(new LikeResultListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onLikeResult(String status, String likeStatus, String message) {
                    if (status.equals("1")) {
                        String newLikeCount;
                        if (likeStatus.equals("1")) {
                            int incrementedCount = Integer.parseInt(quoteOfDayQuotes.get(position).getLikeCount()) + 1;
                            newLikeCount = String.valueOf(incrementedCount);
                            quoteOfDayQuotes.get(position).setLiked(true);
                            // The icon and the liked flag change together, so the next tap sends
                            // the opposite status.
                            quoteOfDayLike.setImageResource(R.drawable.ic_like_hover);
                        } else {
                            int decrementedCount = Integer.parseInt(quoteOfDayQuotes.get(position).getLikeCount()) - 1;
                            newLikeCount = String.valueOf(decrementedCount);
                            quoteOfDayQuotes.get(position).setLiked(false);
                            quoteOfDayLike.setImageResource(R.drawable.ic_like);
                        }
                        // update like count and status in the data list
                        quoteOfDayQuotes.get(position).setLikeCount(newLikeCount);
                        quoteHelper.showToast(message);
                    }
                }
            }, quoteHelper.getApiRequest("get_image_like", 0, imageId, "", likeStatus, "", "", "", "", "", "", "", "", "", "", session.getUserId(), "", null));
            likeTask.execute();
        } else {
            quoteHelper.showToast(getString(R.string.err_internet_not_conn));
        }
    }

    // Helper method to launch the "More Quotes" activity
    private void openMoreQuotes(View rootView, View tappedView) {
        // Only the root view's context is used to start the activity.
        startActivity(new Intent(rootView.getContext(), MoreQuotesActivity.class));
    }

    /**
     * Supplies one page per featured quote, inflated fresh each time. Every page wires its share,
     * like and open taps by its position.
     */
    private class QuotePagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        // Object that will be used for instantiating a layout for each item in the ViewPager
        private LayoutInflater inflater;

        /**
         * Captures the fragment's layout inflater once. The adapter is created inside the load
         * callback, after the view exists.
         */
        QuotePagerAdapter() {
            // Initializing the object
            this.inflater = HomeFragment.this.getLayoutInflater();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE: pages are always recreated
            return POSITION_NONE;
        }

        /**
         * Pages are the views themselves, so removal only detaches the view; isViewFromObject
         * matches by equality for the same reason.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // This method removes the view from the `container` at the specified `position`.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * Reads the live field, so clearing featuredQuotes in refreshHome before
         * notifyDataSetChanged drops all pages.
         */
        @Override
        public int getCount() {
            // Size of the `featuredQuotes`
            return featuredQuotes.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // This method creates the Views to be shown on the screen.
            // `container` represents the ViewPager of our activity.
            View itemView = inflater.inflate(R.layout.layout_viewpager_home, container, false);

            ImageView imageView = itemView.findViewById(R.id.iv_vp_home);
            LinearLayout likeLayout = itemView.findViewById(R.id.ll_vp_home_like);
            LinearLayout shareLayout = itemView.findViewById(R.id.ll_vp_home_share);
            ImageView heartIcon = itemView.findViewById(R.id.iv_vp_home_like);
            TextView likeCount = itemView.findViewById(R.id.tv_home_vp_like);

            // The count string is parsed as a Double before formatting, so it must be numeric. For
            // example, "1500" becomes 1500.0 before it reaches formatCount.
            String likesText = quoteHelper.formatCount(Double.valueOf(featuredQuotes.get(position).getLikeCount()));
            likeCount.setText(likesText);
            // The placeholder drawable shows until Picasso delivers the image.
            Picasso.get()
                    .load(featuredQuotes.get(position).getImageUrl())
                    .placeholder(R.drawable.placeholder)
                    .into(imageView);

            // The grey heart variant follows the quote's liked flag, which toggleFeaturedLike
            // updates before rebuilding pages.
            if (featuredQuotes.get(position).isLiked()) {
                heartIcon.setImageResource(R.mipmap.ic_like_grey_hover);
            } else {
                heartIcon.setImageResource(R.mipmap.ic_like_grey);
            }

            // The position is captured when the page is created. Because every page is recreated
            // on notify, it stays aligned with featuredQuotes.
            shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    quoteHelper.onQuoteAction(position, HomeFragment.this.getString(R.string.share));
                }
            });

            // Click listener for the like button of each ImageView in the ViewPager
            likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Liking needs a session; otherwise LoginActivity opens with "from" set to
                    // "app".
                    if (session.isLoggedIn()) {
                        toggleFeaturedLike(featuredQuotes.get(position).getId(), position, featuredQuotes.get(position).isLiked());
                    } else {
                        Intent intent = new Intent(HomeFragment.this.getActivity(), LoginActivity.class);
                        intent.putExtra("from", "app");
                        HomeFragment.this.startActivity(intent);
                    }
                }
            });
            // Tapping the image opens the featured list at this position through the featured
            // title branch.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    quoteHelper.onQuoteAction(position, HomeFragment.this.getString(R.string.featured));
                }
            });

            // Adding the View
            container.addView(itemView);

            // The page view is both added to the container and returned as the key object that
            // destroyItem and isViewFromObject receive.
            return itemView;
        }
    }
}
