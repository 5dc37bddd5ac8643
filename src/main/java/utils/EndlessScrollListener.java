package utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore when the list is scrolled to within a few rows of its end, once per growth of
 * the list: after a call it waits until the list has more items before it calls again.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private final LinearLayoutManager layoutManager;
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    /** Works for a LinearLayoutManager or a GridLayoutManager (the threshold counts rows). */
    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        if (layoutManager instanceof GridLayoutManager) {
            // The threshold counts rows, so it is multiplied by the span count. With 3 columns, 5
            // rows become 15 items.
            visibleThreshold *= ((GridLayoutManager) layoutManager).getSpanCount();
        }
    }

    @Override
    public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();

        // The list was emptied (e.g. a refresh): start over.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            // Only an empty list waits again for new items. A list that shrinks but is not empty
            // keeps its loading state, and its next growth counts as the arrival.
            if (totalItemCount == 0) {
                loading = true;
            }
        }

        // Since loading starts as true, the first fill (0 to n items) counts as an arrival. A
        // request can then fire in the same pass.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // This fires when the last visible position is within the threshold of the end. With
        // position 16, threshold 5 and 20 items, 21 > 20 fires. The first call gets page 1.
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            // Nothing fires again until the item count grows. A load that adds nothing stops
            // further calls until the list changes.
            loading = true;
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
