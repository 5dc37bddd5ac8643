/*
 * Hosts a two-page ViewPager whose pages come from MyCollectionFragment, with two TextViews above
 * it acting as tabs. A tab tap calls selectTab and then setCurrentItem. A swipe reaches selectTab
 * through onPageSelected, so the tab styling follows the pager from either direction. The loader
 * and empty layout are hidden and the pager is shown once, in onCreateView. selectTab reads
 * getContext for colours, so it should only run while the fragment is attached.
 */
package app.category;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.CyraRel.R;

import utils.ApiClient;

public class CategoryFragment3 extends Fragment {
    ViewPager viewPager;
    CategoryPagerAdapter pagerAdapter;

    ProgressBar progressBar;
    LinearLayout emptyLayout;

    TextView myQuotesTab, savedTab;

    ApiClient apiClient;

    /**
     * Built on the child fragment manager, so the page fragments are tied to this fragment's
     * lifecycle rather than to the activity's.
     */
    public class CategoryPagerAdapter extends FragmentPagerAdapter {
        CategoryPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Fixed at two pages: position 0 pairs with myQuotesTab and position 1 with savedTab,
            // matching the two branches of selectTab.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // The page position is passed to newInstance so each page fragment knows which
            // collection it shows; FragmentPagerAdapter calls getItem only when it holds no
            // fragment yet for that position.
            return new MyCollectionFragment().newInstance(position);
        }
    }

    /**
     * Position 0 styles myQuotesTab as selected, and any other position styles savedTab as
     * selected; each branch sets both tabs so the two styles always swap together.
     */
    private void selectTab(int position) {
        if (position == 0) {
            myQuotesTab.setTextColor(ContextCompat.getColor(getContext(), R.color.gradient_color_1));
            savedTab.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            myQuotesTab.setBackgroundResource(R.drawable.bg_tab_cat_selected);
            savedTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);
        } else {
            savedTab.setTextColor(ContextCompat.getColor(getContext(), R.color.gradient_color_1));
            myQuotesTab.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            savedTab.setBackgroundResource(R.drawable.bg_tab_cat_selected);
            myQuotesTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_category, container, false);

        apiClient = new ApiClient(getContext());

        viewPager = rootView.findViewById(R.id.viewpager);
        // With only two pages, any limit of one or more keeps both page fragments alive while this
        // view exists.
        viewPager.setOffscreenPageLimit(3);

        myQuotesTab = rootView.findViewById(R.id.tv_tab_image);
        savedTab = rootView.findViewById(R.id.tv_tab_text);
        progressBar = rootView.findViewById(R.id.loader);
        emptyLayout = rootView.findViewById(R.id.ll_empty);

        myQuotesTab.setText(getString(R.string.my_quotes));
        savedTab.setText(getString(R.string.saved));

        emptyLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);

        // Swipes restyle the tabs here; the scroll-state and scrolled callbacks do nothing.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // The click restyles at once; setCurrentItem then fires onPageSelected only if the page
        // actually changes, which applies the same style again.
        myQuotesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
                viewPager.setCurrentItem(0);
            }
        });
        savedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
                viewPager.setCurrentItem(1);
            }
        });

        return rootView;
    }
}
