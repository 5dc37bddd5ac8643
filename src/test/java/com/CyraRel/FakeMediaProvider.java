/*
 * Keeps media rows as ContentValues in a list that tests read directly, giving each inserted row
 * the next id from a counter. insert ends RELATIVE_PATH with a "/" and takes BUCKET_DISPLAY_NAME
 * from it. query, delete and openFile all pick rows through matching(), which filters by the id at
 * the end of an item Uri and by selects() for a selection. An image's bytes live in the cache file
 * "media_<id>", which a write-mode open creates. update changes nothing and getType returns null.
 */
package com.CyraRel;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Test stand-in for the system's media provider (authority "media"), which Robolectric lacks:
 * images kept in memory with the columns the app uses, their bytes in files of the cache folder.
 * A selection is "column like? " or "column=? " with one argument; BUCKET_DISPLAY_NAME is the
 * last folder of RELATIVE_PATH, as MediaStore derives it.
 */
public class FakeMediaProvider extends ContentProvider {

    final List<ContentValues> rows = new ArrayList<>();
    /**
     * Starts at 0, so the first row gets id 1. Ids are never handed out again after a delete.
     */
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Gives a path without a closing slash one, e.g. "Pictures/Quotes Diary" becomes
        // "Pictures/Quotes Diary/".
        String path = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).replaceAll("/*$", "/");
        // split drops the trailing empty string, so the last element is the last folder:
        // "Pictures/Quotes Diary/My Quotes/" gives "My Quotes".
        String[] folders = path.split("/");
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folders[folders.length - 1]);
        row.put(MediaStore.MediaColumns._ID, ++lastId);
        rows.add(row);
        // The Uri ends in the new id, which matching() reads back to find this row.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lastId);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : matching(uri, selection, args)) {
            Object[] values = new Object[projection.length];
            // A projected column the row lacks comes out as null.
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<ContentValues> gone = matching(uri, selection, args);
        // Removes exactly the rows matching() picked and returns how many there were.
        rows.removeAll(gone);
        return gone.size();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // An id with no row is refused whatever the mode.
        if (matching(uri, null, null).isEmpty()) throw new FileNotFoundException(uri.toString());
        File file = new File(getContext().getCacheDir(), "media_" + ContentUris.parseId(uri));
        // Only a read of a file not yet written fails here. A write mode opens the file with
        // create, so a new file is made.
        if (mode.equals("r") && !file.exists()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    /** The rows an item Uri names, or that the selection picks from the collection. */
    private List<ContentValues> matching(Uri uri, String selection, String[] args) {
        List<ContentValues> found = new ArrayList<>();
        // An item Uri ends in digits, e.g. ".../3" names the row with _ID 3; a collection Uri ends
        // in a name and keeps all rows.
        boolean item = uri.getLastPathSegment().matches("\\d+");
        for (ContentValues row : rows) {
            if (item && !row.getAsString(MediaStore.MediaColumns._ID).equals(uri.getLastPathSegment())) continue;
            // Only the first argument is used, as a selection has one placeholder.
            if (selection != null && !selects(row, selection, args[0])) continue;
            found.add(row);
        }
        return found;
    }

    private static boolean selects(ContentValues row, String selection, String arg) {
        // The column is the text before the first space or "=": "bucket_display_name like ? "
        // gives "bucket_display_name".
        String column = selection.split("[ =]")[0];
        // String.valueOf turns a long _ID into text for comparison, and a missing column into
        // "null".
        String value = String.valueOf(row.get(column));
        if (!selection.toLowerCase().contains("like")) return value.equals(arg);
        // The argument is quoted literally except for LIKE's wildcards: % becomes .* and _ becomes
        // a single dot. For example "%Diary%" turns into \Q\E.*\QDiary\E.*\Q\E.
        String regex = ("\\Q" + arg + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }
}
