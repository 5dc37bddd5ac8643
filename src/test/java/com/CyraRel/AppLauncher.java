package com.CyraRel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start (README): the stub server runs, MainActivity is launched through the package's
 * launcher intent, and the text the first screen shows is printed once the home data has arrived.
 * Run with `mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false`.
 */
public class AppLauncher extends AppTestBase {

    @Test
    public void launch() throws Exception {
        // The activity comes from the manifest's launcher entry rather than a named class, so the
        // test follows whichever activity is declared to start the app.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        View home = activity.findViewById(R.id.ll_home);
        // The home layout turning visible is the sign that the home data has arrived; printing
        // before that would miss its text.
        waitUntil(() -> home.getVisibility() == View.VISIBLE);
        System.out.println("== " + type.getSimpleName() + " (server " + server.getApiUrl() + ")");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown is false if this view or any ancestor is not visible, so a hidden subtree prints
        // nothing.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
