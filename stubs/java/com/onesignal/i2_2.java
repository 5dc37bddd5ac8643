// Stand-in for OneSignal's preferences interface (OSSharedPreferences), which no registry here
// serves, under the name the app's code uses: f() is the preferences name, e() a stored string.
package com.onesignal;

public interface i2_2 {
    String f();

    String e(String name, String key, String defaultValue);
}
