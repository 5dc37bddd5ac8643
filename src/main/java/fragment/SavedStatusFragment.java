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

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of the statuses saved into folder. The folder is read again on each onResume, so a save or
 * delete made in the status viewer shows when coming back.
 */
public class SavedStatusFragment extends Fragment {

    RecyclerView recyclerView;
    TextView emptyView;
    StatusAdapter adapter;

    ArrayList<StatusItem> savedItems = new ArrayList<>();

    String folder;

    public SavedStatusFragment(String folder) {
        this.folder = folder;
    }

    private void loadSaved() {
        savedItems.clear();

        // listFiles returns null when the folder is missing; that shows as the empty state.
        File[] files = new File(folder).listFiles();
        if (files != null) {
            for (File file : files) {
                String type = file.getName().toLowerCase();

                if (type.endsWith(".mp4") || type.endsWith(".jpg") || type.endsWith(".png")) {
                    if (type.endsWith(".mp4")) {
                        savedItems.add(new StatusItem("video", file.getName(), file.getAbsolutePath()));
                    } else {
                        savedItems.add(new StatusItem("image", file.getName(), file.getAbsolutePath()));
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();

        if (savedItems.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadSaved();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_status, container, false);

        emptyView = view.findViewById(R.id.tv_status_empty);
        emptyView.setText(getString(R.string.no_saved_status));

        recyclerView = view.findViewById(R.id.rv_status);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        adapter = new StatusAdapter(getActivity(), savedItems);
        recyclerView.setAdapter(adapter);

        return view;
    }
}
