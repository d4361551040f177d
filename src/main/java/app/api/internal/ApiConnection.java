package app.api.internal;

import com.google.android.gms.common.ConnectionResult;

/** The caller's connection to one API, registered in the {@link ApiManager} under its key. */
public interface ApiConnection {
  void handleSignInFailed(ConnectionResult result);

  void handleConnectionFailed(ConnectionResult result, Exception exception);
}
