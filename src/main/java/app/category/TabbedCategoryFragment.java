/*
 * Shows two swipeable quote pages under the image and text tab views of the shared category
 * layout. Nothing is loaded here, so the loader and the empty panel are hidden and the pager is
 * shown at once. Each page is a QuoteListFragment made from its position. Tab clicks and swipes
 * both restyle the tabs through selectTab.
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

public class TabbedCategoryFragment extends Fragment
{
	ApiClient apiClient;
	TextView imageTab, textTab;
	ViewPager viewPager;
	ProgressBar progressBar;
	LinearLayout emptyLayout;
	TabbedPagerAdapter pagerAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_category, container, false);
		apiClient = new ApiClient(getActivity());
		viewPager = view.findViewById(R.id.viewpager);
		// A limit of 3 is above the two pages, so both pages stay created while the user swipes
		// between them.
		viewPager.setOffscreenPageLimit(3);
		imageTab = view.findViewById(R.id.tv_tab_image);
		textTab = view.findViewById(R.id.tv_tab_text);
		progressBar = view.findViewById(R.id.loader);
		emptyLayout = view.findViewById(R.id.ll_empty);
		emptyLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		viewPager.setVisibility(View.VISIBLE);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				selectTab(position);
			}
		});

		pagerAdapter = new TabbedPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		imageTab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectTab(0);
				viewPager.setCurrentItem(0);
			}
		});

		textTab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectTab(1);
				viewPager.setCurrentItem(1);
			}
		});
		return view;
	}

	public class TabbedPagerAdapter extends FragmentPagerAdapter
	{
		TabbedPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			// Two pages at positions 0 and 1, matching the image and text tabs.
			return 2;
		}

		@Override
		public Fragment getItem(int position)
		{
			// The position is the page's only input. FragmentPagerAdapter keeps the returned
			// fragment and reuses it for that position.
			return new QuoteListFragment().newInstance(position);
		}
	}

	/**
	 * Index 0 gives the image tab gradient_color_1 text on the selected background, and any other
	 * index does the same for the text tab. The other tab gets white text on the unselected
	 * background.
	 */
	private void selectTab(int index)
	{
		if (index == 0)
		{
			imageTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.gradient_color_1));
			textTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
			imageTab.setBackgroundResource(R.drawable.bg_tab_cat_selected);
			textTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);
		}
		else
		{
			textTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.gradient_color_1));
			imageTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
			textTab.setBackgroundResource(R.drawable.bg_tab_cat_selected);
			imageTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);
		}
	}
}
