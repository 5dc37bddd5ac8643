/*
 * Runs the login in four steps: validateForm checks the fields, the click handler checks the
 * network, loginUser starts a LoginTask, and the task's listener acts on its status and code. A
 * progress dialog covers the request from onStart to the result. Only code "1" with status "1"
 * stores a session and leaves the screen; every other outcome keeps the form open with a message.
 */
package com.CyraRel.quotesdiary;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.CyraRel.R;

import utils.ApiClient;
import utils.UserSession;

import asynctask.LoginTask;

import interfaces.LoginResponseListener;

/**
 * Sign-in form. It sends email and password with the "user_login" call and stores the answer in
 * UserSession. Started with "from" == "app" it returns to the screen that opened it, otherwise it
 * goes on to MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    ApiClient utils;
    ProgressDialog progressDialog;
    TextView registerLink;
    Button loginButton;
    EditText emailInput, passwordInput;

    /**
     * It is null when the starter set no extra; the check below reads "app".equals(from), so null
     * is handled.
     */
    String from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        utils = new ApiClient(LoginActivity.this);
        utils.setupWindowFlags(getWindow());
        utils.setupWindow(getWindow());
        progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.logging_in));
        // Not cancelable; only the login result closes it.
        progressDialog.setCancelable(false);
        registerLink = findViewById(R.id.tv_login_register);
        loginButton = findViewById(R.id.button_login);
        emailInput = findViewById(R.id.et_login_email);
        passwordInput = findViewById(R.id.et_login_password);

        from = getIntent().getStringExtra("from");

        TextView appName = findViewById(R.id.tv);
        appName.setTypeface(appName.getTypeface(), Typeface.BOLD);
        registerLink.setTypeface(registerLink.getTypeface(), Typeface.BOLD);
        loginButton.setTypeface(loginButton.getTypeface(), Typeface.BOLD);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs first, so an empty field shows its error even when offline.
                if (validateForm()) {
                    if (utils.isNetworkAvailable()) {
                        loginUser();
                    } else {
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login screen stays beneath the sign-up screen.
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
    }

    /**
     * Checks email, then password, and stops at the first empty one, giving it the error and
     * focus; email is trimmed for the check and the password is not, so a password of spaces
     * passes.
     */
    private Boolean validateForm() {
        if (emailInput.getText().toString().trim().isEmpty()) {
            emailInput.setError(getResources().getString(R.string.enter_email));
            emailInput.requestFocus();
            return false;
        }
        if (passwordInput.getText().toString().isEmpty()) {
            passwordInput.setError(getResources().getString(R.string.enter_password));
            passwordInput.requestFocus();
            return false;
        }
        return true;
    }

    private void loginUser() {
        // Sends "user_login" with the email trimmed as validateForm checked it and the password
        // exactly as typed.
        LoginTask task = new LoginTask(new LoginResponseListener() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onLoginResult(String status, String code, String message, String userId, String name, String email,
                                      String videoUpload, String videoUploadAll) {
                // Closed first, so every branch below runs with the dialog gone.
                progressDialog.dismiss();
                if (status.equals("1")) {
                    switch (code) {
                        case "1":
                            // Saves the user fields the reply carried, before either way of
                            // leaving this screen.
                            new UserSession(LoginActivity.this).setLogin(userId, name, email, videoUpload, videoUploadAll);
                            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                            // When MainActivity started this screen with "app", finishing returns
                            // there. Otherwise MainActivity is started and this screen finished,
                            // so Back from it does not reopen the login.
                            if ("app".equals(from)) {
                                finish();
                            } else {
                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                finish();
                            }
                            break;
                        // Code "-2" goes through ApiClient.showMessage; any other code shows the
                        // server message as a toast.
                        case "-2":
                            utils.showMessage(message);
                            break;
                        default:
                            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } else {
                    // Status "0" comes from LoginTask.onFailure, with no server message to show.
                    Toast.makeText(LoginActivity.this, getString(R.string.err_server), Toast.LENGTH_SHORT).show();
                }
            }
        }, utils.getApiRequest("user_login", 0, "",
                "", "", "",
                "",
                "", "", "",
                "", emailInput.getText().toString().trim(), passwordInput.getText().toString(),
                "", "", "",
                "", null));
        task.execute();
    }
}
