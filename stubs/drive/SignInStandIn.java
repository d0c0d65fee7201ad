// Stand-in for Google Sign-In and its OAuth token (Play services), used where Play services can't run (this machine,
// Robolectric) while the Drive client is pointed at the local Drive stand-in (system property drive.rootUrl, see
// DriveServer). Its sign-in "screen" answers at once with the device's first Google account (AccountManager, type
// com.google), granted the requested scope and saved as the signed-in account, as the real sign-in does; its token is a
// plain one naming the account, which DriveServer uses to keep each account's files apart.
package drive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.Collections;

public class SignInStandIn extends GoogleAccountCredential {
    public SignInStandIn(Context context, String scope) {
        super(context, "oauth2: " + scope);
    }

    /** True where Play services are missing and drive.rootUrl points the Drive client at the stand-in server. */
    public static boolean isUsed(Context context) {
        return System.getProperty("drive.rootUrl") != null
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS;
    }

    /** The result the sign-in screen gives back: the first Google account granted the scope, or "cancelled". */
    public static Intent signInIntent(Context context, String scope) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        Intent result = new Intent();
        if (accounts.length == 0) {
            return result.putExtra("googleSignInStatus", new Status(12501));
        }
        // The factory fromAccount uses, here with the scope granted.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(null, null, accounts[0].name, null, null, null, null, 0L,
                accounts[0].name, Collections.singleton(new Scope(scope)));
        Storage.getInstance(context).saveDefaultGoogleSignInAccount(account,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(new Scope(scope)).requestEmail().build());
        return result.putExtra("googleSignInAccount", account);
    }

    @Override
    public String getToken() {
        return "standin-" + getSelectedAccountName();
    }
}
