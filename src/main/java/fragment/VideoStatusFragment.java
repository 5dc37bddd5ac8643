package fragment;

import common.StatusItem;

import java.util.List;

/**
 * Grid of the video statuses of the status saver's shared list. The list grows after the tabs are
 * first built, so it is filtered each time the grid's view is made.
 */
public class VideoStatusFragment extends StatusGridFragment {

    List<StatusItem> mediaItems;

    /**
     * The list is kept by reference, so statuses added to it later show on the next refresh.
     */
    public VideoStatusFragment(List<StatusItem> mediaItems) {
        this.mediaItems = mediaItems;
    }

    @Override
    void collect(List<StatusItem> into) {
        // Only reads mediaItems; the matches go into the grid's own list.
        ofType(mediaItems, "video", into);
    }
}
