/*
 * Builds an upload form whose preview mirrors the typed text and the chosen colours and font.
 * onCreateView fills the colour and font spinners from a string-array resource and the quote font
 * assets, sets the first selections, then loads categories from the server when online. Each
 * spinner's listener writes its choice into a selected field and, for the look, calls
 * updatePreview; uploadQuote reads those fields and the typed text once the submit button's checks
 * pass. Both server calls share one non-cancelable progress dialog, shown by the task's onStart
 * and dismissed by its result callback.
 */
package category;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.CyraRel.R;

import java.util.ArrayList;
import java.util.Arrays;

import asynctasks.CategoriesTask;
import asynctasks.UploadTask;
import utils.ApiClient;
import utils.UserSession;
import listeners.CategoriesListener;
import listeners.LikeResultListener;
import items.Category;

/**
 * Lets a logged-in user write a text quote, choose its category, background colour, text colour
 * and font (from the choices the app ships), and upload it.
 */
public class TextUploadFragment extends Fragment {
    private ApiClient apiClient;
    private UserSession userSession;
    private ProgressDialog progressDialog;
    private AppCompatButton submitButton;
    private TextView previewText;
    /**
     * Parallel lists: categoryNames.get(i) and categoryIds.get(i) describe the same category, and
     * both are filled together in loadCategories.
     */
    private ArrayList<String> categoryIds, categoryNames;
    /** The colour choices ("#RRGGBB") and the font files under assets/fonts/quotes. */
    private ArrayList<String> colours, fonts;
    private AppCompatEditText quoteInput;
    private Spinner categorySpinner, backgroundSpinner, textColourSpinner, fontSpinner;
    /**
     * Stays null until the first category loads or is picked in the spinner.
     */
    private String selectedCategoryId;
    /**
     * Only selectedFont starts as ""; the two colours start null and are set in onCreateView
     * before the first updatePreview, which parses them.
     */
    private String selectedBackground, selectedTextColour, selectedFont = "";

    private void loadCategories() {
        // Asks the server for "get_category_users" with every text field blank; the reply fills
        // the category spinner.
        new CategoriesTask(new CategoriesListener() {
            @Override
            public void onEnd(String success, String errCode, String msg, ArrayList<Category> categories) {
                // The reply can arrive after the fragment has left its activity; then nothing is
                // touched, not even the progress dialog.
                if (getActivity() != null) {
                    progressDialog.dismiss();
                    if (success.equals("1")) {
                        // Only these three codes act; any other code, like status "0", just closes
                        // the dialog.
                        switch (errCode) {
                            case "-2":
                                apiClient.showMessage(msg);
                                break;
                            case "-1":
                                apiClient.showErrorDialog(getString(R.string.error_unauth_access), msg);
                                break;
                            case "1":
                                // Appends to the lists created in onCreateView, keeping names and
                                // ids at matching indexes.
                                for (int i = 0; i < categories.size(); i++) {
                                    categoryNames.add(categories.get(i).getName());
                                    categoryIds.add(categories.get(i).getId());
                                }
                                // The adapter shows categoryNames, so spinner positions equal list
                                // indexes.
                                ArrayAdapter<String> adapterSpinnerTypes = new ArrayAdapter<>(getActivity(), R.layout.layout_spinner, categoryNames);
                                categorySpinner.setAdapter(adapterSpinnerTypes);

                                // An empty reply leaves selectedCategoryId as it was.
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

    private void showUploadSuccess() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        alertDialogBuilder.setTitle(getString(R.string.upload_success));
        alertDialogBuilder.setMessage(getString(R.string.upload_success_message));
        // The OK button's listener is empty, so pressing it only closes the dialog.
        alertDialogBuilder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.show();
    }

    private void uploadQuote() {
        // Sends "upload_text_quote" with the chosen category id, the untrimmed text, both colours,
        // the user id and the font file name, each read when this method runs.
        new UploadTask(new LikeResultListener() {
            @Override
            public void onLikeResult(String success, String errCode, String msg) {
                // Once the fragment is detached nothing here runs, including dismissing the
                // dialog.
                if (getActivity() != null) {
                    if (success.equals("1")) {
                        // Only errCode "1" counts as success and resets the text; other codes show
                        // the server message.
                        if (errCode.equals("1")) {
                            // Clearing the input also clears the preview, through the TextWatcher
                            // set in onCreateView.
                            quoteInput.setText("");
                            showUploadSuccess();
                        } else {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Status "0" from onFailure gets a generic server error rather than a
                        // server message.
                        Toast.makeText(getActivity(), getResources().getString(R.string.err_server), Toast.LENGTH_LONG).show();
                    }
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onStart() {
                progressDialog.show();
            }
        }, apiClient.getApiRequest("upload_text_quote", 0, "", "", "", selectedCategoryId, "", "", quoteInput.getText().toString(), selectedBackground, selectedTextColour, "", "", "", "", userSession.getUserId(), selectedFont, null)).execute();
    }

    /**
     * Called on an existing instance, it returns a new fragment with an empty argument bundle and
     * leaves the caller untouched.
     */
    public TextUploadFragment newInstance() {
        TextUploadFragment f = new TextUploadFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_text_upload, container, false);
        apiClient = new ApiClient(getActivity());
        userSession = new UserSession(getActivity());

        // Not cancelable, so only the tasks' result callbacks close it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);

        submitButton = v.findViewById(R.id.button_text_upload_submit);
        quoteInput = v.findViewById(R.id.et_text_upload_quote);
        previewText = v.findViewById(R.id.tv_text_upload_preview);

        categoryNames = new ArrayList<>();
        categoryIds = new ArrayList<>();
        categorySpinner = v.findViewById(R.id.spinner_text_upload_cat);
        backgroundSpinner = v.findViewById(R.id.spinner_text_upload_bg);
        textColourSpinner = v.findViewById(R.id.spinner_text_upload_color);
        fontSpinner = v.findViewById(R.id.spinner_text_upload_font);

        // Indexes 0 and 1 are read below, so the array needs at least two entries, each in a form
        // Color.parseColor accepts, such as "#FFFFFF".
        colours = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.text_upload_colours)));
        fonts = new ArrayList<>();
        try {
            // Lists the file names in the assets folder; on an IOException or a null result, fonts
            // stays empty and selectedFont stays "".
            String[] files = getActivity().getAssets().list("fonts/quotes");
            if (files != null) {
                fonts.addAll(Arrays.asList(files));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both colour spinners use the same list, so either spinner's position indexes colours.
        backgroundSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.layout_spinner, colours));
        textColourSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.layout_spinner, colours));
        fontSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.layout_spinner, fonts));

        // The first colour is the background and the second the text colour (white and black),
        // so the first look is readable before the user chooses.
        selectedBackground = colours.get(0);
        selectedTextColour = colours.get(1);
        // Puts the text-colour spinner on the entry selectedTextColour already holds.
        textColourSpinner.setSelection(1);
        if (fonts.size() > 0) {
            selectedFont = fonts.get(0);
        }
        // Runs only after both colours are set, since updatePreview parses them.
        updatePreview();

        // Categories load only if the network is up now; otherwise the category spinner stays
        // empty for this view.
        if (apiClient.isNetworkAvailable()) {
            loadCategories();
        } else {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }

        quoteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The preview shows the raw text on every change, before any trimming.
                previewText.setText(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order of checks is login, then network, then some text, before any upload
                // starts.
                if (userSession.isLoggedIn()) {
                    if (apiClient.isNetworkAvailable()) {
                        // Whitespace-only text counts as empty, yet a valid quote is sent
                        // untrimmed.
                        if (quoteInput.getText().toString().trim().isEmpty()) {
                            apiClient.showToast(getResources().getString(R.string.text_upload_empty));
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

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes categoryIds because the spinner's adapter lists categoryNames
                // in the same order.
                selectedCategoryId = categoryIds.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        backgroundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedBackground = colours.get(position);
                updatePreview();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        textColourSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedTextColour = colours.get(position);
                updatePreview();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A bare file name; updatePreview prefixes it with the assets folder path.
                selectedFont = fonts.get(position);
                updatePreview();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return v;
    }

    /**
     * Shows the chosen colours and font on the preview, as the quote lists will show the quote.
     */
    private void updatePreview() {
        // Color.parseColor throws IllegalArgumentException on an entry it cannot read, and nothing
        // here catches it.
        previewText.setBackgroundColor(Color.parseColor(selectedBackground));
        previewText.setTextColor(Color.parseColor(selectedTextColour));
        previewText.setHintTextColor(Color.parseColor(selectedTextColour));
        // "" means no font files were found, so the preview keeps its current typeface.
        if (!selectedFont.equals("")) {
            try {
                // A font that fails to load is logged and the previous typeface stays.
                previewText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/quotes/" + selectedFont));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
