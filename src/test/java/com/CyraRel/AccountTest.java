/*
 * Drives the account screens under Robolectric against the test server reached through
 * AppTestBase: each test builds an activity, types into its fields, clicks, then waits for the
 * server's answer before checking toasts, field errors, the next started intent and what
 * UserSession stored. Field checks and the offline case need no reply; the other tests query the
 * server back through api and download to confirm what sign-up stored.
 */
package com.CyraRel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.CyraRel.quotesdiary.LoginActivity;
import com.CyraRel.quotesdiary.MainActivity;
import com.CyraRel.quotesdiary.RegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import utils.UserSession;

/** Sign-up (RegisterActivity), login (LoginActivity) and logout (MainActivity) against the stub server. */
public class AccountTest extends AppTestBase {

    /**
     * Sets the text directly; the id must name an EditText or the cast throws.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Fills all five fields with values that pass every check, so callers vary only the email.
     */
    private static void fillRegistration(Activity activity, String email) {
        type(activity, R.id.et_regis_name, "Ann Lee");
        type(activity, R.id.et_regis_email, email);
        type(activity, R.id.et_regis_password, "secret1");
        type(activity, R.id.et_regis_cpassword, "secret1");
        type(activity, R.id.et_regis_phone, "5550199");
    }

    /**
     * Only sends the request; the reply arrives later, so callers wait before checking its
     * effects.
     */
    private static void logIn(Activity login, String email, String password) {
        type(login, R.id.et_login_email, email);
        type(login, R.id.et_login_password, password);
        login.findViewById(R.id.button_login).performClick();
    }

    /** Fields are checked top to bottom, the first failing one gets its message; offline nothing is sent. */
    @Test
    public void signUpChecksEachFieldInOrderThenTheConnection() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each row fixes the previous error and provokes the next: the second email value fails
        // the format check on the following click, the password with a trailing space triggers its
        // own message, and the confirmation differing only in case triggers the mismatch message.
        Object[][] steps = {
                // the field that gets the error, its message, what is typed into it next
                {R.id.et_regis_name, R.string.enter_name, "Ann Lee"},
                {R.id.et_regis_email, R.string.enter_email, "ann.example.com"},
                {R.id.et_regis_email, R.string.error_invalid_email, "ann@example.com"},
                {R.id.et_regis_password, R.string.enter_password, "secret1 "},
                {R.id.et_regis_password, R.string.pass_end_space, "secret1"},
                {R.id.et_regis_cpassword, R.string.enter_cpassword, "Secret1"},
                {R.id.et_regis_cpassword, R.string.pass_nomatch, "secret1"},
                {R.id.et_regis_phone, R.string.enter_phone, "5550199"},
        };
        for (Object[] step : steps) {
            activity.findViewById(R.id.button_register).performClick();
            EditText field = activity.findViewById((int) step[0]);
            // String.valueOf turns a missing error into "null", so a field left unmarked fails the
            // assertion instead of throwing.
            assertEquals(activity.getString((int) step[1]), String.valueOf(field.getError()));
            assertTrue(field.hasFocus());
            field.setText((String) step[2]);
        }

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the screen must treat itself as offline and stop before
        // sending anything.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.button_register).performClick();
        assertEquals(activity.getString(R.string.err_internet_not_conn), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A login with the same credentials answering code "0" shows the offline click created no
        // account.
        assertEquals("0", api("method", "user_login", "email", "ann@example.com", "password", "secret1").getString("code"));
    }

    /** A sign-up with a picked picture goes on to the login screen; the new user logs in from there. */
    @Test
    public void signUpWithPictureThenLogInAsTheNewUser() throws Exception {
        File png = png("avatar.png");
        // Granting the image permission first lets the click go straight to the picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();

        register.findViewById(R.id.iv_regis_propic).performClick();
        Intent picker = shadowOf(register).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // Hands the file's Uri back as the picker's result, as if the user had chosen it.
        shadowOf(register).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        fillRegistration(register, "ann@example.com");
        register.findViewById(R.id.button_register).performClick();
        // Registration answers asynchronously; the screen finishing marks that the reply has been
        // handled.
        waitUntil(register::isFinishing);
        assertEquals("Registered", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Building the login screen from the started intent gives it the same extras the sign-up
        // screen set.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        logIn(login, "ann@example.com", "secret1");
        waitUntil(login::isFinishing);
        // "3" is the id the server gave the new account, stored by the login.
        assertEquals("3", new UserSession(app).getUserId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        String image = api("method", "user_login", "email", "ann@example.com", "password", "secret1")
                .getJSONObject("user").getString("image");
        // Comparing the downloaded picture with the picked file's bytes shows the upload arrived
        // unchanged.
        assertArrayEquals(Files.readAllBytes(png.toPath()), download(image));
    }

    @Test
    public void signUpWithARegisteredEmailMarksTheEmailField() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fillRegistration(activity, "demo@example.com");
        activity.findViewById(R.id.button_register).performClick();
        EditText email = activity.findViewById(R.id.et_regis_email);
        // The error is set only after the server replies, so the test waits for it rather than
        // checking at once.
        waitUntil(() -> email.getError() != null);
        assertEquals(activity.getString(R.string.email_already_regis), email.getError().toString());
        assertFalse(activity.isFinishing());
    }

    /** A wrong password gets the server's message as a toast, a blocked account its message in a dialog. */
    @Test
    public void loginRefusalsShowTheServersMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, "demo@example.com", "wrong");
        waitUntil(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));

        logIn(login, "blocked@example.com", "blocked1234");
        // This refusal appears as an AlertDialog, not a toast, so the wait is on that dialog type.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Your account has been blocked",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A refused login must leave nothing in the session.
        assertFalse(new UserSession(app).isLoggedIn());
        assertFalse(login.isFinishing());
    }

    /** Login opened from MainActivity ("from" = "app") returns there; the same button then logs out. */
    @Test
    public void loginFromMainReturnsThereAndLogoutSignsOut() {
        // The controller is kept so the activity's lifecycle can be driven again after the login.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Button button = main.findViewById(R.id.button_nav_login);
        assertEquals(main.getString(R.string.login), button.getText().toString());
        button.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The "app" value makes the login screen just finish back to its caller; the null
        // next-activity check below confirms it starts nothing.
        assertEquals("app", next.getStringExtra("from"));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        logIn(login, "demo@example.com", "demo1234");
        waitUntil(login::isFinishing);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("Welcome Demo User", ShadowToast.getTextOfLatestToast());
        assertEquals("1", new UserSession(app).getUserId());

        // The button's label is refreshed on resume, so pausing and resuming shows the new login
        // state.
        controller.pause().resume();
        assertEquals(main.getString(R.string.logout), button.getText().toString());
        button.performClick();
        // The same button now logs out, and the session falls back to its defaults, an empty id
        // included.
        assertFalse(new UserSession(app).isLoggedIn());
        assertEquals("", new UserSession(app).getUserId());
        assertEquals(main.getString(R.string.login), button.getText().toString());
    }
}
