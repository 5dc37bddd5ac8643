/*
 * Provides a form that uploads an image quote with a category and tags. On view creation it
 * fetches categories and fills a spinner, keeping the ids in a parallel list in the same order.
 * The system content picker fills selectedImageUri, and the spinner fills selectedCategoryId.
 * Submitting needs a logged-in user, a network and a picked image, and then sends both values with
 * the tags and user id as an "upload_image_quote" request. A single progress dialog covers both
 * the category fetch and the upload, and a successful upload resets the form.
 */
package app.category;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.CyraRel.R;

import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.util.ArrayList;

import asynctasks.CategoriesTask;
import asynctasks.UploadTask;
import utils.ApiClient;
import utils.UserSession;
import listeners.CategoriesListener;
import listeners.LikeResultListener;
import items.Category;

public class UploadQuoteFragment extends Fragment {
    private ApiClient apiClient;
    private Uri selectedImageUri = null;
    private UserSession userSession;
    private ProgressDialog loadingDialog, progressDialog;
    private AppCompatButton browseButton, submitButton;
    private ImageView previewImage;
    /**
     * Parallel lists: the entry at one index in categoryNames is the spinner label for the id at
     * the same index in categoryIds.
     */
    private ArrayList<String> categoryIds, categoryNames;
    private AppCompatEditText tagsInput;
    private Spinner categorySpinner;
    /**
     * Null until categories load; once they do, it is preset to the first id and then follows the
     * spinner selection.
     */
    private String selectedCategoryId;

    /**
     * Sends "get_category_users" and, on success "1" with code "1", adds each category's name and
     * id in step and attaches the names to the spinner. Code -2 shows the server message, and -1
     * shows an unauthorized-access dialog. Other codes or statuses only dismiss the dialog. The
     * lists are appended to, not cleared, and each onCreateView creates new ones.
     */
    private void loadCategories() {
        new CategoriesTask(new CategoriesListener() {
            @Override
            public void onEnd(String success, String errCode, String msg, ArrayList<Category> categories) {
                if (getActivity() != null) {
                    progressDialog.dismiss();
                    if (success.equals("1")) {
                        switch (errCode) {
                            case "-2":
                                apiClient.showMessage(msg);
                                break;
                            case "-1":
                                apiClient.showErrorDialog(getString(R.string.error_unauth_access), msg);
                                break;
                            case "1":
                                //Adding Categories to Spinner
                                for (int i = 0; i < categories.size(); i++) {
                                    categoryNames.add(categories.get(i).getName());
                                    categoryIds.add(categories.get(i).getId());
                                }
                                ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(getActivity(), R.layout.layout_spinner, categoryNames);
                                categorySpinner.setAdapter(categoryAdapter);

                                // Presets the first id so that an upload made before any selection
                                // callback still has a category; with no categories it stays null.
                                if (categoryIds.size() > 0) {
                                    selectedCategoryId = categoryIds.get(0);
                                }
                                break;
                        }
                    }
                }
            }

            @Override
            public void onStart() {
                progressDialog.show();
            }
        }, apiClient.getApiRequest("get_category_users", 0, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null)).execute();
    }

    private void openImagePicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        imagePickerLauncher.launch(intent);
    }

    /**
     * Registering in a field initializer meets the rule that activity-result launchers are
     * registered before the fragment is created. A cancelled pick, or one without a Uri, keeps the
     * previous selection and preview.
     */
    private final ActivityResultLauncher<Intent> imagePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null && data.getData() != null) {
                            try {
                                selectedImageUri = data.getData();
                                previewImage.setImageURI(selectedImageUri);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
    );

    /**
     * Confirms a successful upload; the OK button only closes the dialog.
     */
    private void showUploadSuccess() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        alertDialogBuilder.setTitle(getString(R.string.upload_success));
        alertDialogBuilder.setMessage(getString(R.string.upload_success_message));
        alertDialogBuilder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Resolves the picked Uri to a file path through the ApiClient. If that throws, file stays
     * null and the request is still sent without a file. On success "1" with code "1", the
     * preview, Uri and tags are reset. Another code toasts the server message, and another status
     * toasts the generic server error. The dialog is dismissed only if the fragment is still
     * attached.
     */
    private void uploadQuote() {
        File file = null;

        try {
            if (selectedImageUri != null) {
                file = new File(apiClient.getPathFromUri(selectedImageUri));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        new UploadTask(new LikeResultListener() {
            @Override
            public void onLikeResult(String success, String errCode, String msg) {
                if (getActivity() != null) {
                    if (success.equals("1")) {
                        if (errCode.equals("1")) {
                            previewImage.setImageResource(R.drawable.placeholder_upload);
                            selectedImageUri = null;
                            tagsInput.setText("");
                            showUploadSuccess();
                        } else {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.err_server), Toast.LENGTH_LONG).show();
                    }
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onStart() {
                progressDialog.show();
            }
        }, apiClient.getApiRequest("upload_image_quote", 0, "", "", "", selectedCategoryId, "", tagsInput.getText().toString(), "", "", "", "", "", "", "", userSession.getUserId(), "", file)).execute();
    }


    /**
     * Called on an existing instance, it returns a new fragment, with the "image" argument set
     * only when url is non-null.
     */
    public UploadQuoteFragment newInstance(String url) {
        UploadQuoteFragment fragment = new UploadQuoteFragment();
        Bundle args = new Bundle();
        if (url != null) {
            args.putString("image", url);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_uploads, container, false);
        apiClient = new ApiClient(getActivity());
        userSession = new UserSession(getActivity());

        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setMessage(getActivity().getResources().getString(R.string.loading));
        loadingDialog.setCancelable(false);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);

        browseButton = rootView.findViewById(R.id.button_upload_wall_browse);
        submitButton = rootView.findViewById(R.id.button_upload_wall_submit);

        tagsInput = rootView.findViewById(R.id.et_upload_tags);
        previewImage = rootView.findViewById(R.id.iv_upload_wall_submit);

        categoryNames = new ArrayList<>();
        categoryIds = new ArrayList<>();
        categorySpinner = rootView.findViewById(R.id.spinner_upload_wallcat);

        if (apiClient.isNetworkAvailable()) {
            loadCategories();
        } else {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }

        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the browse button and the preview image open the picker, and only when
                // ApiClient.checkPermission() returns true.
                if (apiClient.checkPermission()) {
                        openImagePicker();
                }
            }
        });

        previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (apiClient.checkPermission()) {
                    openImagePicker();
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: login, then network, then a picked image; only when all
                // pass does the upload run.
                if (userSession.isLoggedIn()) {
                    if (apiClient.isNetworkAvailable()) {
                        if (selectedImageUri == null) {
                            apiClient.showToast(getResources().getString(R.string.select_wallpaper));
                        } else {
                            uploadQuote();
                        }
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    apiClient.showLoginPrompt();
                }
            }
        });


        categorySpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // The position indexes categoryIds directly, which works because both lists were
                // filled in the same order that the spinner shows the names.
                selectedCategoryId = categoryIds.get(position);
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        return rootView;

    }
}
