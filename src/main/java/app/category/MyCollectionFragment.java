/*
 * Lists images saved by the app in a two-column grid and deletes one when the user taps it and
 * confirms. The mode argument, read in onCreateView, picks either the my_quotes subfolder or the
 * whole app folder. LoadImagesTask runs loadImages off the main thread, using MediaStore queries
 * on Android Q and later or a folder walk before Q. It then refills imageUris on the main thread.
 * Deletion starts in showDeleteDialog; when the system needs user consent, it finishes in
 * onActivityResult using selectedPosition, which is stored before the consent screen opens.
 */
package app.category;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.CyraRel.R;

import java.io.File;
import java.util.ArrayList;

import utils.ApiClient;
import app.quotes.ImageGridAdapter;
import listeners.OnItemClickListener;
import org.apache.commons.io.FileUtils;

public class MyCollectionFragment extends Fragment {

    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    ImageGridAdapter adapter;

    /**
     * The same list object is handed to ImageGridAdapter, so it is only cleared and refilled,
     * never reassigned; that keeps the grid and the delete calls indexing the same entries.
     */
    ArrayList<Uri> imageUris;

    /**
     * Display names gathered by loadImages; nothing in this class reads them.
     */
    ArrayList<String> imageNames;
    TextView emptyView;

    // 0 - images of the my_quotes folder, otherwise all images of the app folder
    int mode;

    /**
     * Grid position of the image waiting for a system delete consent. It is set before the consent
     * screen starts and read back in onActivityResult.
     */
    int selectedPosition = 0;
    /**
     * These request codes tell onActivityResult which consent flow returned: 11 is the MediaStore
     * delete request and 12 is the security-exception recovery.
     */
    int deleteRequestCode = 11;
    int securityRequestCode = 12;

    ApiClient apiClient;

    /**
     * Confirms first, then deletes the Uri at position through the ContentResolver. Exactly one
     * deleted row counts as success and removes the grid item; any other count shows an error. If
     * the delete throws, a RecoverableSecurityException on Q or later starts a consent flow. Any
     * other exception, or an older Android version, shows the error toast.
     */
    private void showDeleteDialog(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.delete));
        builder.setMessage(getString(R.string.sure_delete));

        // delete option
        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                try {

                    int deletedRows = getActivity().getContentResolver().delete(imageUris.get(position), null, null);

                    if (deletedRows == 1) {
                        adapter.removeItem(position);
                        Toast.makeText(getActivity(), getResources().getString(R.string.image_deleted), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_delete), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    // the image belongs to another app: ask the user for permission to delete it
                    selectedPosition = position;
                    // The R check comes first because both branches need the same exception type.
                    // On R and later the system delete request removes the file itself once the
                    // user agrees, so onActivityResult only updates the grid.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            && e instanceof RecoverableSecurityException) {

                        try {
                            ArrayList<Uri> collection = new ArrayList<>();
                            collection.add(imageUris.get(position));
                            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getActivity().getContentResolver(), collection);

                            startIntentSenderForResult(pendingIntent.getIntentSender(), deleteRequestCode, null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException e1) {
                            e1.printStackTrace();
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            && e instanceof RecoverableSecurityException) {
                        // On Q the user action only grants access, so onActivityResult repeats the
                        // delete for selectedPosition after the user agrees.
                        try {
                            RecoverableSecurityException securityException = (RecoverableSecurityException) e;
                            startIntentSenderForResult(securityException.getUserAction().getActionIntent().getIntentSender(),
                                    securityRequestCode, null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException sendEx) {
                            sendEx.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_delete), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // cancel option
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.show();

    }

    /**
     * doInBackground only builds a fresh list. Every change to imageUris, the adapter and the
     * views happens in onPostExecute on the main thread.
     */
    public class LoadImagesTask extends AsyncTask<String, String, ArrayList<Uri>> {

        @Override
        protected ArrayList<Uri> doInBackground(String... strings) {

            return loadImages();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ArrayList<Uri> uris) {

            // The list the grid shows changes here, on the main thread only.
            imageUris.clear();
            imageUris.addAll(uris);
            if (adapter == null) {
                adapter = new ImageGridAdapter(getActivity(), imageUris, new OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        showDeleteDialog(position);
                    }
                });

                // Only the first load creates the adapter, and it is attached 500 ms later; later
                // loads only notify the existing adapter of the refilled list.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.setAdapter(adapter);
                    }
                }, 500);
            } else {
                adapter.notifyDataSetChanged();
            }

            // Shows the grid when at least one Uri was found, otherwise the empty text.
            updateEmptyState();

            super.onPostExecute(uris);
        }
    }

    @Override
    public void onResume() {
        // On first display this runs after the load started in onCreateView, so two tasks can be
        // running. Each one refills imageUris completely, so the last to finish decides the
        // contents.
        if (getActivity() != null) {
            new LoadImagesTask().execute();
        }
        super.onResume();
    }

    /**
     * Finds the MediaStore row whose DATA column equals the file's absolute path and builds a
     * content Uri from its _ID; for example, id 42 appends "42" to EXTERNAL_CONTENT_URI. Only the
     * first matching row is used. It returns null when the cursor is null or has no rows, and it
     * closes a non-null cursor on both paths.
     */
    @SuppressLint("Range")
    public Uri getImageUri(File file) {
        String path = file.getAbsolutePath();

        Cursor cursor = getActivity().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{path}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null) cursor.close();
            return null;
        }

    }

    @SuppressLint("Range")
    public ArrayList<Uri> loadImages() {
        // Each load fills a new list, which onPostExecute puts in place. imageNames is not
        // cleared, so it keeps growing across reloads, and it is filled only on the Q branch.
        ArrayList<Uri> found = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Cursor cursor = null;
            // Mode 0 matches any RELATIVE_PATH containing "<app_name>/<my_quotes>", because the %
            // wildcards sit on both sides. Other modes match BUCKET_DISPLAY_NAME against app_name
            // with no wildcards, so only a folder with that name matches.
            if (mode == 0) {
                cursor = getActivity().getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME},
                        MediaStore.Images.Media.RELATIVE_PATH + " like? ",
                        new String[]{"%" + getString(R.string.app_name) + "/" + getString(R.string.my_quotes) + "%"}, null);
            } else {
                cursor = getActivity().getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME},
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " like? ",
                        new String[]{getString(R.string.app_name)}, null);
            }

            if (cursor != null && cursor.moveToFirst()) {
                // After moveToFirst, the loop runs getCount times and advances once per row, so
                // each row is read once. Each _ID string is appended to the external images Uri.
                for (int i = 0; i < cursor.getCount(); i++) {
                    String id = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));

                    imageNames.add(displayName);
                    found.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));

                    cursor.moveToNext();
                }

                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        } else {

            File directory = null;

            // Before Q, both modes look under the public Pictures directory in the app-named
            // folder; mode 0 adds the my_quotes subfolder.
            if (mode == 0) {
                directory = new File(Environment.getExternalStorageDirectory()
                        + File.separator + Environment.DIRECTORY_PICTURES
                        + File.separator + getResources().getString(R.string.app_name)
                        + File.separator + getString(R.string.my_quotes));
            } else {
                directory = new File(Environment.getExternalStorageDirectory()
                        + File.separator + Environment.DIRECTORY_PICTURES
                        + File.separator + getResources().getString(R.string.app_name));
            }


            // A missing folder leaves the list empty, which onPostExecute turns into the empty
            // view.
            if (directory.exists()) {

                // Collects jpg, jpeg and png files; the true argument is passed to FileUtils.listFiles. Files
                // that MediaStore does not know get a null Uri from getImageUri and are left out.
                for (File file : FileUtils.listFiles(directory, new String[]{"jpg", "jpeg", "png"}, true)) {
                    Uri uri = getImageUri(file);
                    if (uri != null) found.add(uri);
                }

            }

        }

        return found;
    }

    /**
     * Called on an existing instance but returns a new fragment. someInt becomes the mode read in
     * onCreateView, where 0 selects the my_quotes folder.
     */
    public MyCollectionFragment newInstance(int someInt) {
        MyCollectionFragment myFragment = new MyCollectionFragment();

        Bundle args = new Bundle();
        args.putInt("someInt", someInt);
        myFragment.setArguments(args);

        return myFragment;
    }

    public void updateEmptyState() {
        if (imageUris.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 11 means the system has already deleted the file, so only the grid item at
        // selectedPosition is removed. Code 12 means access was granted, so the delete is retried
        // and judged by the same one-row rule as the dialog. A result other than RESULT_OK changes
        // nothing.
        if (requestCode == deleteRequestCode) {

            if (resultCode == Activity.RESULT_OK) {
                adapter.removeItem(selectedPosition);
                Toast.makeText(getActivity(), getResources().getString(R.string.image_deleted), Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == securityRequestCode) {

            if (resultCode == Activity.RESULT_OK) {

                int deletedRows = getActivity().getContentResolver().delete(imageUris.get(selectedPosition), null, null);

                if (deletedRows == 1) {
                    adapter.removeItem(selectedPosition);
                    Toast.makeText(getActivity(), getResources().getString(R.string.image_deleted), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_delete), Toast.LENGTH_SHORT).show();
                }

            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes the items already in the passed menu, so this fragment shows no options of its
        // own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_coll, container, false);
        // Both lists are created before the first task starts, because loadImages and
        // onPostExecute write into them.
        imageUris = new ArrayList<>();
        imageNames = new ArrayList<>();

        // Needs the arguments bundle that newInstance sets; if the key is absent, the mode falls
        // back to 0.
        mode = getArguments().getInt("someInt", 0);

        apiClient = new ApiClient(getActivity());

        emptyView = view.findViewById(R.id.tv_mycoll_empty);

        layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView = view.findViewById(R.id.recyclerView_myCollection);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // Starts the first load; onResume starts another one right after.
        new LoadImagesTask().execute();

        setHasOptionsMenu(true);
        return view;
    }
}
