/*
 * Builds a category screen with a ViewPager and two TextView tab headers, image and text, that
 * switch its pages when tapped. showFavourites is fixed at construction and decides two things:
 * whether favLayout is visible, and whether the adapter has two pages or only one. The "from"
 * argument is read once in onCreateView; the value "text" opens the screen on the second page.
 * Header styling changes only through selectTab, which every tab switch in this class calls.
 */
package app.category;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.CyraRel.R;

import utils.ApiClient;

public class CategoryFragment2 extends Fragment {

    ViewPager pager;
    CategoryPagerAdapter pagerAdapter;
    TextView imageTab, textTab;

    ProgressBar loader;
    LinearLayout emptyLayout, favLayout;
    ApiClient api;
    String from = "";
    /**
     * Read only in onCreateView: false hides favLayout and gives the pager adapter a count of 1.
     */
    public boolean showFavourites;

    /**
     * The framework recreates the fragment through this constructor; every caller shows both tabs.
     */
    public CategoryFragment2() {
        this(true);
    }

    public CategoryFragment2(boolean showFav) {
        this.showFavourites = showFav;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);

        api = new ApiClient(getActivity());
        // getArguments() returns null when no arguments were set, and the resulting exception
        // leaves from at "". When arguments exist without a "from" key, getString yields null,
        // which the check further down handles.
        try {
            from = getArguments().getString("from");
        } catch (Exception e){
            e.printStackTrace();
        }

        pager = view.findViewById(R.id.viewpager);
        // A limit of 3 pages on each side of the current page is more than the adapter's at most
        // two pages, so every page stays created once built.
        pager.setOffscreenPageLimit(3);

        imageTab = view.findViewById(R.id.tv_tab_image);
        textTab = view.findViewById(R.id.tv_tab_text);

        loader = view.findViewById(R.id.loader);
        emptyLayout = view.findViewById(R.id.ll_empty);
        favLayout = view.findViewById(R.id.ll_fav);

        emptyLayout.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
        pager.setVisibility(View.VISIBLE);

        if (!showFavourites){
            favLayout.setVisibility(View.GONE);
        }

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });

        pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager(), showFavourites);
        pager.setAdapter(pagerAdapter);

        if (from != null) {
            if (from.equals("text")) {
                // The header style and the pager position are set together here, as in both click
                // handlers, because changing the page does not restyle the headers.
                selectTab(1);
                pager.setCurrentItem(1);
            }
        }

        imageTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(0);
                pager.setCurrentItem(0);
            }
        });

        textTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(1);
                pager.setCurrentItem(1);
            }
        });

        return view;
    }

    /**
     * Supplies the pages, each built by calling newInstance with its position on a fresh
     * LatestFragment, so page 0 and page 1 receive different types.
     */
    public static class CategoryPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        boolean showFav;

        CategoryPagerAdapter(androidx.fragment.app.FragmentManager fm, boolean showFav) {
            super(fm);
            this.showFav = showFav;
        }

        @Override
        public int getCount() {
            // With showFav false only position 0 exists; ViewPager clamps a setCurrentItem(1) from
            // the text tab down to 0.
            if (showFav){
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public Fragment getItem(int position) {
            return new LatestFragment().newInstance(position);
        }
    }

    /**
     * Position 0 highlights the image tab and any other value highlights the text tab.
     * requireActivity() throws if the fragment is not attached, so this must run only while it is.
     */
    private void selectTab(int position){
        if (position == 0){
            imageTab.setTextColor(ContextCompat.getColor(requireActivity(), R.color.gradient_color_1));
            textTab.setTextColor(ContextCompat.getColor(requireActivity(), R.color.white));

            imageTab.setBackgroundResource(R.drawable.bg_tab_cat_selected);
            textTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);
        } else {
            textTab.setTextColor(ContextCompat.getColor(requireActivity(), R.color.gradient_color_1));
            imageTab.setTextColor(ContextCompat.getColor(requireActivity(), R.color.white));

            textTab.setBackgroundResource(R.drawable.bg_tab_cat_selected);
            imageTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);
        }
    }
}
