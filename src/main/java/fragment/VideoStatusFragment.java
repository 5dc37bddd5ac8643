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
 * Grid of the video statuses of the status saver's shared list.
 */
public class VideoStatusFragment extends Fragment {

    RecyclerView recyclerView;
    TextView emptyView;

    List<StatusItem> mediaItems;

    public VideoStatusFragment(List<StatusItem> mediaItems) {
        this.mediaItems = mediaItems;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_status, container, false);

        emptyView = view.findViewById(R.id.tv_status_empty);
        recyclerView = view.findViewById(R.id.rv_status);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        // The shared list grows after the tabs are first built, so it is filtered here.
        List<StatusItem> videos = new ArrayList<>();
        for (StatusItem item : mediaItems) {
            if (item.getType().equals("video")) {
                videos.add(item);
            }
        }
        recyclerView.setAdapter(new StatusAdapter(getActivity(), videos));

        if (videos.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
