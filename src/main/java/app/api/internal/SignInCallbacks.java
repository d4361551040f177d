/*
 * Receives a sign-in's outcome: on success an account accessor and a set of scopes, on failure its
 * ConnectionResult.
 */
package app.api.internal;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.util.Set;

public interface SignInCallbacks {
  void onSignInSuccess(IAccountAccessor broker, Set<Scope> scopes);

  void onSignInFailed(ConnectionResult result);
}
