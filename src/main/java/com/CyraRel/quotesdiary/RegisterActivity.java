/*
 * Collects a new account's name, email, password, confirmation, phone and an optional profile
 * image, checks them locally, and sends them as a "user_register" request through RegisterTask.
 * Tapping the image opens a picker whose result is kept in imageUri and later turned into a file
 * for the request. A progress dialog covers the request; on success LoginActivity is opened,
 * otherwise the reply's error code and message decide what the user sees. The sign-in link simply
 * closes this screen.
 */
package com.CyraRel.quotesdiary;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.CyraRel.R;
import com.makeramen.roundedimageview.RoundedImageView;

import utils.ApiClient;

import java.io.File;

import asynctask.RegisterTask;

import interfaces.RegisterResponseListener;

public class RegisterActivity extends AppCompatActivity {

    ApiClient utils;
    ProgressDialog progressDialog;
    RoundedImageView profileImage;
    TextView signInLink;
    Button registerButton;
    EditText nameInput, emailInput, passwordInput, confirmPasswordInput, phoneInput;

    /**
     * Stays null unless the picker returns an image, in which case the request carries no file.
     */
    Uri imageUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        utils = new ApiClient(RegisterActivity.this);
        utils.setupWindowFlags(getWindow());
        utils.setupWindow(getWindow());
        progressDialog = new ProgressDialog(RegisterActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.registering));
        progressDialog.setCancelable(false);
        profileImage = findViewById(R.id.iv_regis_propic);
        signInLink = findViewById(R.id.tv_regis_signin);
        registerButton = findViewById(R.id.button_register);
        nameInput = findViewById(R.id.et_regis_name);
        emailInput = findViewById(R.id.et_regis_email);
        passwordInput = findViewById(R.id.et_regis_password);
        confirmPasswordInput = findViewById(R.id.et_regis_cpassword);
        phoneInput = findViewById(R.id.et_regis_phone);

        TextView appName = findViewById(R.id.tv);
        appName.setTypeface(appName.getTypeface(), Typeface.BOLD);
        signInLink.setTypeface(signInLink.getTypeface(), Typeface.BOLD);
        registerButton.setTypeface(registerButton.getTypeface(), Typeface.BOLD);

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only when checkPermission returns true; otherwise nothing
                // happens on this tap.
                if (utils.checkPermission()) {
                    pickImage();
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked here and again in registerUser; validation runs first, so
                // field errors appear even when offline.
                if (validateForm()) {
                    if (utils.isNetworkAvailable()) {
                        registerUser();
                    } else {
                        Toast.makeText(RegisterActivity.this, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        signInLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Opens any app that can return an image via ACTION_GET_CONTENT; the result arrives in
     * imagePicker.
     */
    private void pickImage() {
        Intent pickIntent = new Intent();
        pickIntent.setType("image/*");
        pickIntent.setAction(Intent.ACTION_GET_CONTENT);
        imagePicker.launch(pickIntent);
    }

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts. Only
     * an OK result with a non-null data URI changes imageUri and the preview.
     */
    private final ActivityResultLauncher<Intent> imagePicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == RESULT_OK) {
                if (result.getData() != null) {
                    if (result.getData().getData() != null) {
                        try {
                            imageUri = result.getData().getData();
                            profileImage.setImageURI(imageUri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    });

    /**
     * Checks fields top to bottom and stops at the first failure, putting the error and focus on
     * that field.
     */
    private Boolean validateForm() {
        if (nameInput.getText().toString().trim().isEmpty()) {
            nameInput.setError(getResources().getString(R.string.enter_name));
            nameInput.requestFocus();
            return false;
        }
        if (emailInput.getText().toString().trim().isEmpty()) {
            emailInput.setError(getResources().getString(R.string.enter_email));
            emailInput.requestFocus();
            return false;
        }
        // isValidEmail gets the untrimmed text, so an address with leading or trailing spaces
        // fails here even though it passed the emptiness check.
        if (!isValidEmail(emailInput.getText().toString())) {
            emailInput.setError(getString(R.string.error_invalid_email));
            emailInput.requestFocus();
            return false;
        }
        // Passwords are not trimmed: a password of only spaces passes this check, and the next
        // check rejects it for ending in a space.
        if (passwordInput.getText().toString().isEmpty()) {
            passwordInput.setError(getResources().getString(R.string.enter_password));
            passwordInput.requestFocus();
            return false;
        }
        if (passwordInput.getText().toString().endsWith(" ")) {
            passwordInput.setError(getResources().getString(R.string.pass_end_space));
            passwordInput.requestFocus();
            return false;
        }
        if (confirmPasswordInput.getText().toString().isEmpty()) {
            confirmPasswordInput.setError(getResources().getString(R.string.enter_cpassword));
            confirmPasswordInput.requestFocus();
            return false;
        }
        // Compared exactly, so a difference in case or spacing counts as a mismatch.
        if (!passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
            confirmPasswordInput.setError(getResources().getString(R.string.pass_nomatch));
            confirmPasswordInput.requestFocus();
            return false;
        }
        if (phoneInput.getText().toString().trim().isEmpty()) {
            phoneInput.setError(getResources().getString(R.string.enter_phone));
            phoneInput.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Builds the registration request from the current field text and the optional image file,
     * then runs RegisterTask, which shows the progress dialog on start and reports the outcome to
     * onRegisterResult.
     */
    private void registerUser() {
        if (utils.isNetworkAvailable()) {
            File file = null;
            try {
                if (imageUri != null) {
                    // If the URI cannot be resolved to a path, the exception is printed, file
                    // stays null and registration goes ahead without the image.
                    file = new File(utils.getPathFromUri(imageUri));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            RegisterTask task = new RegisterTask(new RegisterResponseListener() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onRegisterResult(String status, String errorCode, String message, String userId) {
                    progressDialog.dismiss();
                    // Any status other than "1" gets only a generic server error toast.
                    if (status.equals("1")) {
                        switch (errorCode) {
                            case "-1":
                                utils.showErrorDialog(getString(R.string.error_unauth_access), message);
                                break;
                            // Success opens LoginActivity with FLAG_ACTIVITY_CLEAR_TOP and an
                            // empty "from" extra, then closes this screen.
                            case "1":
                                Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("from", "");
                                startActivity(intent);
                                finish();
                                break;
                            default:
                                // Rejections are matched on the message text. "already" or
                                // "Invalid email format" put the matching error on the email
                                // field; any other message is shown as a toast.
                                if (message.contains("already") || message.contains("Invalid email format")) {
                                    emailInput.setError(getResources().getString(message.contains("already") ? R.string.email_already_regis : R.string.error_invalid_email));
                                    emailInput.requestFocus();
                                } else {
                                    utils.showToast(message);
                                }
                                break;
                        }
                    } else {
                        Toast.makeText(RegisterActivity.this, getString(R.string.err_server), Toast.LENGTH_SHORT).show();
                    }
                }
            }, utils.getApiRequest("user_register", 0, "",
                    "", "", "",
                    "normal",
                    "", "", "",
                    "", emailInput.getText().toString(), passwordInput.getText().toString(),
                    nameInput.getText().toString(), phoneInput.getText().toString(), "",
                    "", file));
            task.execute();
        } else {
            utils.showToast(getString(R.string.err_internet_not_conn));
        }
    }

    private boolean isValidEmail(String email) {
        return email.contains("@") && !email.contains(" ");
    }
}
