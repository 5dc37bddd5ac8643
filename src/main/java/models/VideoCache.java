package models;

import java.util.ArrayList;
import java.util.List;

/**
 * The related videos the player screen has listed so far, so a later page does not list one
 * again.
 */
public class VideoCache {

    /**
     * Static and never cleared here, so it lasts as long as the process.
     */
    public static List<VideoItem> entries = new ArrayList<>();

    /** Whether a video with the same id is listed already. */
    public static boolean contains(VideoItem item) {
        for (VideoItem entry : entries) {
            // Matched by id alone, in a linear scan over every entry.
            if (entry.getId().equals(item.getId())) {
                return true;
            }
        }
        return false;
    }
}
