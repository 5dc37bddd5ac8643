/*
 * Shows one page of categories as a two-column grid sorted by name, or an empty message when the
 * list has none. The page reads its tab position and category list from the arguments set in
 * newInstance, so it must be created through that method. A tap is forwarded to
 * apiClient.onQuoteAction. The callback given to ApiClient turns a grid position into a category
 * id, finds that category in the list, and opens either the video view or the quotes list
 * depending on the shared static selectedType. A search action in the options menu filters the
 * grid adapter as the query changes.
 */
package app.category;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.quotes.CategoryGridAdapter;
import com.CyraRel.R;
import com.CyraRel.fragments.video.VideoCategoryViewActivity;
import com.CyraRel.quotesdiary.QuotesByCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import items.Category;
import models.CategoryType;
import utils.ApiClient;
import utils.RecyclerItemClickListener;

public class CategoryListFragment extends Fragment
{
	/**
	 * Static and shared by every page, and CategoryFragment rewrites it on each tab change. So the
	 * current tab, not this page's own position, decides which screen a tap opens. Starts as
	 * "other".
	 */
	public static String selectedType = "other";
	private LinearLayout emptyLayout;
	private TextView emptyText;
	private AppCompatButton retryButton;

	private RecyclerView categoryList;
	private CategoryGridAdapter adapter;

	private SearchView searchView;

	private ApiClient apiClient;
	private ArrayList<Category> categories;

	private int categoryPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_cat_by_type, container, false);
		// getArguments() is null unless the fragment came from newInstance, and this line would
		// then throw.
		categoryPosition = getArguments().getInt("someInt", 0);
		categories = (ArrayList<Category>) getArguments().getSerializable("array");
		// Maps a grid position to an id through the adapter, then back to an index in categories
		// with findPositionById. The opened category is therefore found by id rather than by grid
		// position, and ids must parse as integers.
		apiClient = new ApiClient(getActivity(), (catPosition, value) ->
		{
			if (selectedType.contains("video"))
			{
				Intent intent = new Intent(getActivity(), VideoCategoryViewActivity.class);
				int catId = Integer.parseInt(adapter.getCategoryId(catPosition));
				int posById = findPositionById(catId);
				CategoryType.current = new CategoryType(String.valueOf(catId), categories.get(posById).getName(), null);
				startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(getActivity(), QuotesByCategory.class);
				int catId = Integer.parseInt(adapter.getCategoryId(catPosition));
				int posById = findPositionById(catId);
				intent.putExtra("cid", categories.get(posById).getId());
				intent.putExtra("cname", categories.get(posById).getName());
				// Carries this page's tab index from the arguments, for example 2 for the third
				// tab.
				intent.putExtra("pos", categoryPosition);
				startActivity(intent);
			}
		});
		categoryList = view.findViewById(R.id.rv_category);
		adapter = new CategoryGridAdapter(getActivity(), categories);
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
		categoryList.setLayoutManager(layoutManager);
		categoryList.setItemAnimator(new DefaultItemAnimator());
		categoryList.setHasFixedSize(true);
		// RecyclerView.Adapter rejects setHasStableIds once it has observers, so this must stay
		// before setAdapter in sortAndShow.
		adapter.setHasStableIds(true);
		emptyLayout = view.findViewById(R.id.ll_empty);
		emptyText = view.findViewById(R.id.tv_empty);
		retryButton = view.findViewById(R.id.btn_empty_try);

		categoryList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener()
		{
			@Override
			public void onItemClick(View view, int pos)
			{
				apiClient.onQuoteAction(pos, "");
			}
		}));
		sortAndShow();
		setHasOptionsMenu(true);
		return view;
	}

	/**
	 * Sorts the list in place by name, ignoring case, so "apple", "Banana", "cherry" keep that
	 * order. The adapter was built on this same list, and sorting before setAdapter means the
	 * first bind already shows the sorted order.
	 */
	private void sortAndShow()
	{
		Collections.sort(categories, new Comparator<Category>()
		{
			@Override
			public int compare(Category first, Category second)
			{
				return first.getName().compareToIgnoreCase(second.getName());
			}
		});
		categoryList.setAdapter(adapter);
		updateEmptyState();
	}

	public static CategoryListFragment newInstance(int position, ArrayList<Category> categories)
	{
		CategoryListFragment fragment = new CategoryListFragment();
		Bundle args = new Bundle();
		args.putInt("someInt", position);
		args.putSerializable("array", categories);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	private void updateEmptyState()
	{
		if (categories.size() == 0)
		{
			// This page cannot reload, so the retry button is hidden and only the message shows.
			retryButton.setVisibility(View.GONE);
			emptyText.setText(getString(R.string.err_no_cat_found));
			emptyLayout.setVisibility(View.VISIBLE);
			categoryList.setVisibility(View.GONE);
		}
		else
		{
			emptyLayout.setVisibility(View.GONE);
			categoryList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Scans the list in order, comparing each category's id, parsed as an integer, with id. It
	 * returns the first match, or 0 when nothing matches. With ids "4", "9", "12", id 9 gives 1,
	 * while id 7 gives 0 and so selects the first category.
	 */
	public int findPositionById(int id)
	{
		int pos = 0;
		for (int i = 0; i < categories.size(); i++)
		{
			if (id == Integer.parseInt(categories.get(i).getId()))
			{
				pos = i;
				break;
			}
		}
		return pos;
	}

	SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener()
	{
		@Override
		public boolean onQueryTextChange(String query)
		{
			// this is your adapter that will be filtered
			if (!searchView.isIconified())
			{
				// searchView is set in onCreateOptionsMenu, where this listener is attached. While
				// the view is collapsed, text changes are ignored.
				adapter.getFilter().filter(query);
				adapter.notifyDataSetChanged();
			}
			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String query)
		{
			// Returning false leaves submit handling to the SearchView, since filtering already
			// happens on each change.
			return false;
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Removes any items already in the menu before inflating the search menu, so only this
		// menu's items remain.
		menu.clear();
		inflater.inflate(R.menu.menu_search, menu);
		MenuItem searchItem = menu.findItem(R.id.search);
		MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		searchView.setOnQueryTextListener(queryListener);
	}
}
