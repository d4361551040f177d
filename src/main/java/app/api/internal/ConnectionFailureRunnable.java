package app.api.internal;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

public final class ConnectionFailureRunnable implements Runnable {

  public final ConnectionResult result;

  public final ClientConnection manager;

  public ConnectionFailureRunnable(ClientConnection manager, ConnectionResult result) {
    this.manager = manager;
    this.result = result;
  }

  @Override
  public final void run() {
    ApiConnection connection = (ApiConnection) ApiManager.getConnections(this.manager.manager).get(ClientConnection.getApiKey(this.manager));
    if (connection == null) {
      return;
    }

    if (this.result.isSuccess()) {
      ClientConnection.markSignInRequested(this.manager, true);
      if (ClientConnection.getApiClient(this.manager).requiresSignIn()) {
        ClientConnection.resumeSignIn(this.manager);
      } else {
        try {
          ClientConnection.getApiClient(this.manager)
              .getRemoteService(null, ClientConnection.getApiClient(this.manager).getScopesForConnectionlessNonSignIn());
        } catch (SecurityException e) {
          Log.e("GoogleApiManager",
              "Failed to get service from broker. ", e);
          ClientConnection.getApiClient(this.manager)
              .disconnect("Failed to get service from broker.");
          connection.handleConnectionFailed(new ConnectionResult(10), null);
        }
      }
    }
    else {
      connection.handleConnectionFailed(this.result, null);
    }
  }
}
