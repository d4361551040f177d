/*
 * Runs on the manager's handler to act on a service-binding result for one ClientConnection. On
 * success it marks sign-in as requested. It then either continues sign-in or, for clients that
 * need none, fetches the remote service with no accessor. Failures, including a SecurityException
 * from that fetch, go to the key's ApiConnection.
 */
package app.api.internal;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

public final class ConnectionFailureRunnable implements Runnable {

  public final ConnectionResult result;

  public final ClientConnection clientConnection;

  public ConnectionFailureRunnable(ClientConnection clientConnection, ConnectionResult result) {
    this.clientConnection = clientConnection;
    this.result = result;
  }

  @Override
  public final void run() {
    ApiConnection connection = ApiManager.getConnections(this.clientConnection.manager).get(ClientConnection.getApiKey(this.clientConnection));
    // The connection was removed before this ran, so the result has no target.
    if (connection == null) {
      return;
    }

    if (this.result.isSuccess()) {
      ClientConnection.markSignInRequested(this.clientConnection, true);
      if (ClientConnection.getApiClient(this.clientConnection).requiresSignIn()) {
        ClientConnection.resumeSignIn(this.clientConnection);
      } else {
        try {
          ClientConnection.getApiClient(this.clientConnection)
              .getRemoteService(null, ClientConnection.getApiClient(this.clientConnection).getScopesForConnectionlessNonSignIn());
        } catch (SecurityException e) {
          Log.e("GoogleApiManager",
              "Failed to get service from broker. ", e);
          ClientConnection.getApiClient(this.clientConnection)
              .disconnect("Failed to get service from broker.");
          // After disconnecting the client, the SecurityException is reported as DEVELOPER_ERROR.
          connection.handleConnectionFailed(new ConnectionResult(ConnectionResult.DEVELOPER_ERROR), null);
        }
      }
    }
    else {
      connection.handleConnectionFailed(this.result, null);
    }
  }
}
