package fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.CyraRel.R;

import common.StatusItem;

import java.io.File;
import java.util.List;

/**
 * Grid of the statuses saved into folder. The folder is read again on each onResume, so a save or
 * delete made in the status viewer shows when coming back.
 */
public class SavedStatusFragment extends StatusGridFragment {

    String folder;

    public SavedStatusFragment(String folder) {
        this.folder = folder;
    }

    @Override
    void collect(List<StatusItem> into) {
        // listFiles returns null when the folder is missing; that shows as the empty state.
        File[] files = new File(folder).listFiles();
        if (files != null) {
            // listFiles has no set order, so the grid shows the files in whatever order the system
            // returns them.
            for (File file : files) {
                // Lower-cased only for the extension test; the item keeps the file's real name and
                // path.
                String type = file.getName().toLowerCase();

                // Any other file, such as .jpeg or .gif, is skipped.
                if (type.endsWith(".mp4") || type.endsWith(".jpg") || type.endsWith(".png")) {
                    if (type.endsWith(".mp4")) {
                        into.add(new StatusItem("video", file.getName(), file.getAbsolutePath()));
                    } else {
                        into.add(new StatusItem("image", file.getName(), file.getAbsolutePath()));
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView has already filled the grid, so the folder is read twice when the tab first
        // shows.
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Must come after super.onCreateView, which is where emptyView is found; before that it is
        // null.
        emptyView.setText(getString(R.string.no_saved_status));
        return view;
    }
}
