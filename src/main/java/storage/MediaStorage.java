package storage;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;

/**
 * The folder below Movies that downloaded videos go to.
 */
public class MediaStorage {

    /** Appended to the Movies folder's path, so it starts with a separator. */
    public static final String folder = File.separator + "QuotesDiary";

    /** Creates the download folder. */
    public static void init() {
        // mkdirs also creates any missing parent folder, and leaves an existing folder as it is.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + folder).mkdirs();
    }

    /** Lets the gallery apps list a new file. */
    public static void scanFile(Context context, String path) {
        // With no MIME types, the scanner goes by the file's extension. With no callback, nothing
        // is told when the scan ends.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
