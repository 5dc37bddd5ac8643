package app.quotes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.CyraRel.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import items.Category;

import java.util.ArrayList;

/**
 * Grid of categories, each cell with the category's picture and name. getFilter() narrows the
 * cells to the names holding a text; positions index the cells shown. Taps are handled by the
 * screen that holds the grid.
 */
public class CategoryGridAdapter extends RecyclerView.Adapter<CategoryGridAdapter.CategoryHolder> implements Filterable {

    public Context context;

    /**
     * categories is the list passed in, held by reference (the screen sorts it in place after
     * creating the adapter); filteredCategories is what the grid shows, the whole list until a
     * filter is applied.
     */
    private ArrayList<Category> categories;
    private ArrayList<Category> filteredCategories;
    private NameFilter nameFilter;

    public CategoryGridAdapter(Context context, ArrayList<Category> categories) {
        this.context = context;
        this.categories = categories;
        this.filteredCategories = categories;
    }

    class CategoryHolder extends RecyclerView.ViewHolder {

        RoundedImageView image;
        TextView name;

        CategoryHolder(View v) {
            super(v);
            image = v.findViewById(R.id.iv_category_grid);
            name = v.findViewById(R.id.tv_category_grid);
        }
    }

    @NonNull
    @Override
    public CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the cell itself; parent only
        // supplies layout params.
        return new CategoryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_category_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryHolder holder, int position) {
        // position indexes filteredCategories, which is the filtered list once a filter has run,
        // not categories.
        holder.name.setText(filteredCategories.get(position).getName());
        // The placeholder shows until the picture loads, and also on a reused cell until its new
        // picture arrives.
        Picasso.get()
                .load(filteredCategories.get(position).getImage())
                .placeholder(R.drawable.placeholder)
                .into(holder.image);
    }

    @Override
    public int getItemCount() {
        return filteredCategories.size();
    }

    /**
     * The numeric category id, so a cell keeps its id when a filter moves it.
     */
    @Override
    public long getItemId(int position) {
        // The id must be a whole number that fits a long, e.g. "42"; any other text throws
        // NumberFormatException.
        return Long.parseLong(filteredCategories.get(position).getId());
    }

    /**
     * The id of the category in the cell at position, among the cells shown.
     */
    public String getCategoryId(int position) {
        return filteredCategories.get(position).getId();
    }

    @Override
    public Filter getFilter() {
        // Created on first use; the same filter then serves every later query on this adapter.
        if (nameFilter == null) {
            nameFilter = new NameFilter();
        }
        return nameFilter;
    }

    /**
     * Keeps the categories whose name holds the text, in any case; an empty text shows them all.
     */
    private class NameFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint == null || constraint.length() == 0) {
                // The list passed in, not a copy, so later in-place sorting still shows through.
                results.values = categories;
                results.count = categories.size();
            } else {
                // Both sides are lower-cased with the default locale, so "LOVE" matches "love".
                String query = constraint.toString().toLowerCase();
                ArrayList<Category> matches = new ArrayList<>();
                for (int i = 0; i < categories.size(); i++) {
                    if (categories.get(i).getName().toLowerCase().contains(query)) {
                        matches.add(categories.get(i));
                    }
                }
                results.values = matches;
                results.count = matches.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // From here, positions index the new list; notifyDataSetChanged redraws every cell.
            filteredCategories = (ArrayList<Category>) results.values;
            notifyDataSetChanged();
        }
    }
}
