/*
 * Checks helper classes inside Robolectric: how LanguageManager chooses between a stored language
 * and the device language, the order ScopeComparator gives to sign-in scopes, SignInResult's
 * getters, AppException's message and UiUtils.formatCount. It also checks two screens' taps. The
 * language test reads OneSignal's preferences file through a proxy built from a lambda. The screen
 * tests read their results from Robolectric shadows for started activities, toasts and the
 * clipboard.
 */
package com.CyraRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.CyraRel.fragments.video.VideoCategoryViewActivity;
import com.CyraRel.quotesdiary.QuotesByCategory;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.onesignal.OSSharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.error.AppException;
import app.language.LanguageManager;
import app.signin.ScopeComparator;
import app.signin.SignInResult;
import app.video.UiUtils;
import errors.BaseException;
import models.CategoryType;

/** The library-style pieces: language, Google sign-in result and scopes, errors, UiUtils. */
public class LibraryTest extends AppTestBase {

    /** The stored language, read on each call; the device's language (ja here) without one. */
    @Test
    @Config(qualifiers = "ja")
    public void languageManagerPrefersTheStoredLanguage() {
        // This is the same preferences file the proxy below reads, so editing it changes what the
        // manager sees.
        SharedPreferences stored = app.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
        // OneSignal's preferences as its SDK keeps them: getPreferencesName() and getString(name, key, default)
        OSSharedPreferences preferences = (OSSharedPreferences) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{OSSharedPreferences.class}, (proxy, method, args) ->
                        method.getName().equals("getPreferencesName") ? "OneSignal"
                                : app.getSharedPreferences((String) args[0], Context.MODE_PRIVATE)
                                        .getString((String) args[1], (String) args[2]));
        // commit() writes synchronously, so the value is in place before the manager reads it.
        stored.edit().putString("PREFS_OS_LANGUAGE", "fr").commit();
        LanguageManager manager = new LanguageManager(preferences);
        assertEquals("fr", manager.getLanguage());
        // The stored value changes while the same manager is kept, and the next assert shows the
        // new value; the language is therefore read again on each call rather than cached.
        stored.edit().putString("PREFS_OS_LANGUAGE", "de").commit();
        assertEquals("de", manager.getLanguage());
        // After construction, getInstance returns the object just built.
        assertSame(manager, LanguageManager.getInstance());

        // Clearing the file removes the stored language, so the next manager falls back to the
        // device locale that the ja qualifier sets.
        stored.edit().clear().commit();
        LanguageManager device = new LanguageManager(preferences);
        assertEquals("ja", device.getLanguage());
        assertSame(device, LanguageManager.getInstance());
    }

    /** SignInResult and ScopeComparator on the real play-services-auth classes; AppException's message. */
    @Test
    @SuppressWarnings("unchecked")
    public void signInPiecesAndAppException() {
        Scope email = new Scope("https://www.googleapis.com/auth/userinfo.email");
        Scope openId = new Scope("openid");
        Scope profile = new Scope("profile");
        List<Scope> scopes = new ArrayList<>(Arrays.asList(profile, openId, email));
        // After sorting, the order is the email URL, then openid, then profile, which agrees with
        // ascending order of the scope strings ('h' < 'o' < 'p').
        scopes.sort(ScopeComparator.instance);
        assertEquals(Arrays.asList(email, openId, profile), scopes);

        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account("demo@example.com", "com.google"));
        SignInResult signedIn = new SignInResult(account, Status.RESULT_SUCCESS);
        assertEquals("demo@example.com", signedIn.getAccount().getEmail());
        assertTrue(signedIn.getStatus().isSuccess());
        // A failed result built with a null account returns that null and a status that is not a
        // success.
        SignInResult failed = new SignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
        assertNull(failed.getAccount());
        assertFalse(failed.getStatus().isSuccess());

        // The exception is caught as BaseException, so this only compiles and passes if
        // AppException is a subtype of it; the message comes back unchanged.
        try {
            throw new AppException("Disk is full");
        } catch (BaseException e) {
            assertEquals("Disk is full", e.getMessage());
        }
    }

    @Test
    public void formatCountShortensThousandsAndMillions() {
        // Worked cases: 2500 becomes 2.5k and 1234567 becomes 1.23m, while exactly 1000 and
        // 1000000 are not shortened, and input that is not a number is returned as given.
        assertEquals("2.5k", UiUtils.formatCount("2500"));
        assertEquals("1.23m", UiUtils.formatCount("1234567"));
        assertEquals("1000", UiUtils.formatCount("1000"));
        assertEquals("1000000", UiUtils.formatCount("1000000"));
        assertEquals("many", UiUtils.formatCount("many"));
    }

    /**
     * A text list's WhatsApp and Copy taps (each through the interstitial) share to WhatsApp only
     * and copy with a toast.
     */
    @Test
    public void textListSharesToWhatsAppAndCopies() {
        // The list is opened with the pos, cid and cname extras it reads from its Intent.
        Activity screen = Robolectric.buildActivity(QuotesByCategory.class, new Intent(app, QuotesByCategory.class)
                .putExtra("pos", 2).putExtra("cid", "5").putExtra("cname", "Funny")).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_quote_by_cat);
        // Rows arrive after setup returns, so the test waits until position 0 has a view holder.
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        String quote = ((TextView) row.findViewById(R.id.tv_quote)).getText().toString();

        row.findViewById(R.id.ll_text_wa).performClick();
        // A one-element array lets the lambda store the Intent it found, because a lambda cannot
        // assign to a local variable.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        // The chooser carries the real send Intent in EXTRA_INTENT.
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", send.getPackage());
        // The shared text starts with the quote and a blank line; more text may follow.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(quote + "\n\n"));

        // ll_text_like is the row's copy action here, as the toast and clipboard checks below
        // show.
        row.findViewById(R.id.ll_text_like).performClick();
        waitUntil(() -> "Copied..".equals(ShadowToast.getTextOfLatestToast()));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the full shared text, not just the quote.
        assertEquals(send.getStringExtra(Intent.EXTRA_TEXT), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void toolbarShowsTheTitleAndGoesBack() {
        // CategoryType.current is static and is read when the screen starts, so it must be set
        // before the activity is built.
        CategoryType.current = new CategoryType("6", "Nature", null);
        Activity screen = Robolectric.buildActivity(VideoCategoryViewActivity.class).setup().get();
        assertEquals("Nature", ((TextView) screen.findViewById(R.id.tool_title)).getText().toString());
        // The back control finishes the activity.
        screen.findViewById(R.id.tool_back).performClick();
        assertTrue(screen.isFinishing());
    }
}
