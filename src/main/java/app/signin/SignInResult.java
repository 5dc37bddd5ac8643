/*
 * Holds a sign-in account together with its status as a Result, the form the Google API library
 * uses for outcomes; the constructor stores both unchecked, so either may be null.
 */
package app.signin;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class SignInResult implements Result {
    private final GoogleSignInAccount account;
    private final Status status;

    public SignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public GoogleSignInAccount getAccount() {
        return account;

    }

    @Override
    public Status getStatus() {
        return status;
    }

}
