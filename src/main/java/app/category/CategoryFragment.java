/*
 * Shows categories on three swipeable pages (video, image, text) under a row of three tab views.
 * onCreateView wires the views and the pager, then loadCategories fetches the category list
 * through CategoryLoadTask. Its listener switches between the progress bar, the pager and an empty
 * panel whose retry button calls loadCategories again. Results are appended to the three lists
 * that CategoryPagerAdapter passes to each CategoryListFragment page. Tab clicks and swipes both
 * go through selectTab, which restyles the tabs and writes the static
 * CategoryListFragment.selectedType that the pages read when an item is tapped.
 */
package app.category;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.CyraRel.R;

import java.util.ArrayList;

import items.Category;
import listeners.CategoryLoadListener;
import tasks.CategoryLoadTask;
import utils.ApiClient;

public class CategoryFragment extends Fragment
{
	private ApiClient apiClient;
	private ViewPager viewPager;
	private LinearLayout emptyLayout;
	private TextView emptyText;
	AppCompatButton retryButton;
	private ProgressBar progressBar;
	private CategoryPagerAdapter pagerAdapter;
	private TextView videoTab, imageTab, textTab;
	/**
	 * Created empty in onCreateView and filled in onLoaded. getItem hands these lists to the
	 * pages, so they must exist before the adapter builds any page.
	 */
	private ArrayList<Category> videoCategories, imageCategories, textCategories;
	private String errorMessage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_category, container, false);
		apiClient = new ApiClient(getActivity());
		videoCategories = new ArrayList<>();
		imageCategories = new ArrayList<>();
		textCategories = new ArrayList<>();

		viewPager =  view.findViewById(R.id.viewpager);
		videoTab = view.findViewById(R.id.tv_tab_video);
		imageTab = view.findViewById(R.id.tv_tab_image);
		textTab = view.findViewById(R.id.tv_tab_text);
		progressBar = view.findViewById(R.id.loader);
		emptyLayout = view.findViewById(R.id.ll_empty);
		emptyText = view.findViewById(R.id.tv_empty);
		retryButton = view.findViewById(R.id.btn_empty_try);
		retryButton.setOnClickListener(this::onRetryClick);

		pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// Keeps the tab row in step with swipes. Selecting page 1, for example, restyles the tabs
		// through selectTab(1) and leaves selectedType as "other".
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				selectTab(position);
				if (position == 0)
					CategoryListFragment.selectedType = "video";
				else
					CategoryListFragment.selectedType = "other";
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});

		videoTab.setOnClickListener(this::onVideoTabClick);
		imageTab.setOnClickListener(this::onImageTabClick);
		textTab.setOnClickListener(this::onTextTabClick);
		videoTab.setVisibility(View.VISIBLE);

		loadCategories();

		return view;
	}

	private void onRetryClick(View view)
	{
		loadCategories();
	}

	private void onVideoTabClick(View view)
	{
		// Restyles first, then moves the pager. When the page actually changes, onPageSelected
		// runs selectTab again with the same index.
		selectTab(0);
		viewPager.setCurrentItem(0);
	}

	private void onImageTabClick(View view)
	{
		selectTab(1);
		viewPager.setCurrentItem(1);
	}

	private void onTextTabClick(View view)
	{
		selectTab(2);
		viewPager.setCurrentItem(2);
	}

	/**
	 * Does nothing when apiClient reports no network, so the views keep whatever state they had.
	 */
	private void loadCategories()
	{
		if (apiClient.isNetworkAvailable())
			new CategoryLoadTask(new CategoryLoadListener()
			{
				@Override
				public void onStart()
				{
					emptyLayout.setVisibility(View.GONE);
					viewPager.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoaded(String status, String code, String message, ArrayList<Category> imageListResponse, ArrayList<Category> videoListResponse)
				{
					// The callback can arrive after the fragment has detached. getActivity() is null then,
					// and getString would fail.
					if (getActivity() == null) return;
					// Status "1" means the request succeeded. Within it, code "-1" takes the
					// unauthorized path, which only shows a dialog and leaves both the pager and
					// the empty panel hidden after onStart.
					if (status.equals("1"))
					{
						if (!code.equals("-1"))
						{
							errorMessage = getString(R.string.err_no_cat_found);
							imageCategories.addAll(imageListResponse);
							textCategories.addAll(videoListResponse);

							videoCategories.addAll(videoListResponse);

							// Tells the pager the lists have content, then resets to page 0 with
							// matching tab styles before the pager is made visible.
							progressBar.setVisibility(View.INVISIBLE);
							pagerAdapter.notifyDataSetChanged();
							selectTab(0);
							viewPager.setCurrentItem(0);

							showContent(true);
						}
						else
						{
							apiClient.showErrorDialog(getString(R.string.error_unauth_access), message);
						}
					}
					else
					{
						// Any status other than "1" shows the empty panel with the server error,
						// and its retry button calls loadCategories again.
						errorMessage = getString(R.string.err_server);
						showContent(false);
						apiClient.showMessage(getString(R.string.err_server));
					}
					// Runs on every branch, including the unauthorized one, so the loader is
					// hidden after any response that reaches an attached fragment.
					progressBar.setVisibility(View.GONE);
				}
			}, apiClient.getApiRequest("get_cat_list", 0, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null)).execute();
	}

	/**
	 * true shows the pager and hides the empty panel. false puts errorMessage into the empty panel
	 * and hides the pager.
	 */
	private void showContent(Boolean show)
	{
		if (show)
		{
			emptyLayout.setVisibility(View.GONE);
			viewPager.setVisibility(View.VISIBLE);
		}
		else
		{
			emptyText.setText(errorMessage);
			emptyLayout.setVisibility(View.VISIBLE);
			viewPager.setVisibility(View.GONE);
		}
	}

	/**
	 * Index 0 highlights the video tab and sets selectedType to "video". Index 1 highlights the
	 * image tab, and any other index highlights the text tab, both setting "other". Highlighting
	 * means gradient_color_1 text on the selected background, while the rest get white text on the
	 * unselected one. Returns early when detached, because the colors need the activity as
	 * context.
	 */
	private void selectTab(int index)
	{
		if (getActivity() == null) return;
		if (index == 0)
		{
			CategoryListFragment.selectedType = "video";
			videoTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.gradient_color_1));
			imageTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
			textTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
			videoTab.setBackgroundResource(R.drawable.bg_tab_cat_selected);
			imageTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);
			textTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);
		}
		else if (index == 1)
		{
			CategoryListFragment.selectedType = "other";
			videoTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
			imageTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.gradient_color_1));
			textTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
			videoTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);
			imageTab.setBackgroundResource(R.drawable.bg_tab_cat_selected);
			textTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);
		}
		else
		{
			CategoryListFragment.selectedType = "other";
			videoTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
			imageTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
			textTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.gradient_color_1));
			videoTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);
			imageTab.setBackgroundResource(R.drawable.bg_tab_cat_unselected);
			textTab.setBackgroundResource(R.drawable.bg_tab_cat_selected);
		}
	}

	/**
	 * Builds each page through getItem and lets FragmentPagerAdapter reuse it afterwards from the
	 * child fragment manager. Positions 0, 1 and 2 map to the video, image and text lists.
	 */
	public class CategoryPagerAdapter extends FragmentPagerAdapter
	{

		CategoryPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			switch (position)
			{
				case 0:
					return CategoryListFragment.newInstance(position, videoCategories);
				case 1:
					return CategoryListFragment.newInstance(position, imageCategories);
				case 2:
					return CategoryListFragment.newInstance(position, textCategories);
				// getCount limits the pager to positions 0 to 2, so the pager does not reach this
				// branch.
				default:
					return CategoryListFragment.newInstance(position, imageCategories);
			}
		}

		@Override
		public int getCount()
		{
			return 3;    //As there are only 3 Tabs
		}
	}
}
