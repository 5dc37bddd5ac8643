/*
 * Shows a two-page swipeable pager under two text tabs and keeps the tab highlight in step with
 * the visible page. onCreateView finds the views, attaches a page-change listener and then the
 * nested adapter. Tapping a tab recolors the tabs and switches the page. Swiping reaches the same
 * recoloring through onPageSelected. The adapter builds each page with
 * QuotesListFragment.newInstance, passing the page position.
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
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.CyraRel.R;

import utils.ApiClient;

public class CategoryFragment4 extends Fragment {

    ViewPager viewPager;
    CategoryPagerAdapter pagerAdapter;
    TextView imageTab;
    TextView textTab;
    ProgressBar loader;
    LinearLayout emptyLayout;

    ApiClient apiClient;

    /**
     * Position 0 highlights imageTab and any other position highlights textTab. Each call sets
     * both tabs' text color and background, so only one tab looks selected. It uses getActivity(),
     * so it needs the fragment to be attached.
     */
    private void updateTabColors(int pagerPosition) {
        if (pagerPosition == 0) {
            imageTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.gradient_color_1));
            textTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

            imageTab.setBackgroundResource(R.drawable.bg_tab_cat_selected);
            textTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);
        } else {
            textTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.gradient_color_1));
            imageTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

            textTab.setBackgroundResource(R.drawable.bg_tab_cat_selected);
            imageTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_category, container, false);

        apiClient = new ApiClient(getActivity());

        viewPager = view.findViewById(R.id.viewpager);
        // Keeps up to three pages on each side alive, so with only two pages both stay in memory
        // once created.
        viewPager.setOffscreenPageLimit(3);
        imageTab = view.findViewById(R.id.tv_tab_image);
        textTab = view.findViewById(R.id.tv_tab_text);

        loader = view.findViewById(R.id.loader);
        emptyLayout = view.findViewById(R.id.ll_empty);
        // The pager starts visible and the loader and empty layout start hidden; nothing in this
        // class changes their visibility again.
        emptyLayout.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Handles swipes; after a tab tap, setCurrentItem may also call this with the
                // position already applied, which only repeats the same colors.
                updateTabColors(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        imageTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateTabColors(0);
                viewPager.setCurrentItem(0);
            }
        });

        textTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateTabColors(1);
                viewPager.setCurrentItem(1);
            }
        });

        return view;
    }

    /**
     * Supplies exactly two pages. FragmentPagerAdapter calls getItem only when no fragment is
     * already held for that position.
     */
    public class CategoryPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 matches imageTab and position 1 matches textTab, the same indexes the
            // click handlers pass to setCurrentItem.
            return new QuotesListFragment().newInstance(position);
        }

    }

}
