package models;

/**
 * One video of the video protocol's "res" list. Counts stay decimal integer strings.
 */
public class VideoItem {

    /** A blank video, the selection before any video was picked. */
    public static final VideoItem EMPTY = new VideoItem("", "", "", "", "", "", "", "0", "0", "0");

    /** The video picked last in a list; the player screen plays it when it opens. */
    public static VideoItem selectedVideo = EMPTY;

    private final String id;
    private final String categoryId;
    private final String title;
    private final String url;
    private final String tags;
    private final String layout;
    private final String image;
    private final String likes;
    private final String views;
    private final String downloads;

    /**
     * All ten arguments are Strings, so swapped arguments still compile; keep the fields' order.
     * EMPTY passes "0" for the three counts so they still parse as numbers.
     */
    public VideoItem(String id, String categoryId, String title, String url, String tags,
                     String layout, String image, String likes, String views, String downloads) {
        this.id = id;
        this.categoryId = categoryId;
        this.title = title;
        this.url = url;
        this.tags = tags;
        this.layout = layout;
        this.image = image;
        this.likes = likes;
        this.views = views;
        this.downloads = downloads;
    }

    public String getId() {
        return id;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getTitle() {
        return title;
    }

    /** The video file's URL. */
    public String getUrl() {
        return url;
    }

    /** The thumbnail's URL. */
    public String getImage() {
        return image;
    }

    public String getViews() {
        return views;
    }

    public String getDownloads() {
        return downloads;
    }
}
