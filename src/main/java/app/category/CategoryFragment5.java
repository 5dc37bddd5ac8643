/*
 * Shows two swipeable pages under two tab labels, image first and text second, and keeps the
 * labels and pages in step. Swiping reaches selectTab through the page listener. Tapping a label
 * calls selectTab directly and then moves the pager, so both routes give the same styling. Each
 * page is a child fragment that the nested adapter builds from its position.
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
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.CyraRel.R;

import utils.ApiClient;

public class CategoryFragment5 extends Fragment {

    ApiClient apiClient;
    ViewPager viewPager;
    CategoryPagerAdapter pagerAdapter;
    TextView imageTab, textTab;
    ProgressBar loader;
    LinearLayout emptyLayout;

    /**
     * Position 0 marks the image label as selected and the text label as unselected. Any other
     * position does the reverse, so only 0 and 1 give distinct looks.
     */
    private void selectTab(int pos) {
        if (pos == 0) {
            imageTab.setTextColor(ContextCompat.getColor(getContext(), R.color.gradient_color_1));
            textTab.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            imageTab.setBackgroundResource(R.drawable.bg_tab_cat_selected);
            textTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);

        } else {
            textTab.setTextColor(ContextCompat.getColor(getContext(), R.color.gradient_color_1));
            imageTab.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            textTab.setBackgroundResource(R.drawable.bg_tab_cat_selected);
            imageTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_category, container, false);
        apiClient = new ApiClient(getContext());

        viewPager = rootView.findViewById(R.id.viewpager);
        // A limit of 3 is more than the two pages, so both pages stay created while swiping
        // between them.
        viewPager.setOffscreenPageLimit(3);
        imageTab = rootView.findViewById(R.id.tv_tab_image);
        textTab = rootView.findViewById(R.id.tv_tab_text);
        loader = rootView.findViewById(R.id.loader);
        emptyLayout = rootView.findViewById(R.id.ll_empty);
        // The empty view and the loader are hidden here, and nothing in this class shows them
        // again.
        emptyLayout.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);

        viewPager.setVisibility(View.VISIBLE);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int pos) {
                selectTab(pos);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        imageTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Styling is applied directly because setCurrentItem reports no page change when
                // that page is already current.
                selectTab(0);
                viewPager.setCurrentItem(0);
            }
        });

        textTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(1);
                viewPager.setCurrentItem(1);
            }
        });

        return rootView;
    }

    /**
     * FragmentPagerAdapter calls getItem only when its fragment manager holds no fragment for that
     * position; the position is passed to newInstance.
     */
    public class CategoryPagerAdapter extends FragmentPagerAdapter {

        CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            return new LatestQuotesFragment().newInstance(position);
        }
    }

}
