package fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.CyraRel.R;

import common.StatusItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of statuses, or its empty text, shared by the status saver's three tabs. Each tab says
 * which statuses it shows.
 */
abstract class StatusGridFragment extends Fragment {

    RecyclerView recyclerView;
    TextView emptyView;

    /**
     * The adapter holds this list. refresh clears and refills it in place, so it is never
     * replaced.
     */
    final ArrayList<StatusItem> shown = new ArrayList<>();

    /**
     * Adds the statuses this grid shows to into.
     */
    abstract void collect(List<StatusItem> into);

    /**
     * Adds the items of items whose type is type to into.
     */
    static void ofType(List<StatusItem> items, String type, List<StatusItem> into) {
        for (StatusItem item : items) {
            // The match is exact and case-sensitive. A null item type throws here.
            if (item.getType().equals(type)) {
                into.add(item);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_status, container, false);

        emptyView = view.findViewById(R.id.tv_status_empty);
        recyclerView = view.findViewById(R.id.rv_status);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        // The adapter gets shown itself, so refresh's notifyDataSetChanged reaches it.
        recyclerView.setAdapter(new StatusAdapter(getActivity(), shown));

        // Refilled each time the view is made, so a tab built again after its source changed shows
        // the change.
        refresh();

        return view;
    }

    /**
     * Clears and refills shown, then shows either the grid or the empty text. Needs onCreateView
     * first: both views are null before it.
     */
    void refresh() {
        shown.clear();
        collect(shown);
        // A whole-list notify, since the new contents may share nothing with the old.
        recyclerView.getAdapter().notifyDataSetChanged();

        if (shown.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
