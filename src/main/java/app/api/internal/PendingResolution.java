package app.api.internal;

import com.google.android.gms.common.ConnectionResult;

/** A failed connection result and the id of the client it belongs to. */
public final class PendingResolution {

  public final ConnectionResult result;

  public final int clientId;

  public PendingResolution(ConnectionResult result, int clientId) {
    this.result = result;
    this.clientId = clientId;
  }

  public final ConnectionResult getResult() {
    return result;
  }

  public final int getClientId() {
    return clientId;
  }
}
