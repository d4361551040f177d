/*
 * Chooses how to resolve a failed connection result for the host that owns the callback, and does
 * nothing once that host is no longer started. If the result carries its own resolution, it is
 * launched through GoogleApiActivity with request code 1. Otherwise, if the availability helper
 * has an intent for the error code, an error dialog is shown with request code 2. A
 * SERVICE_UPDATING error shows an updating dialog that a DismissDialogAction closes when the
 * update ends. Anything else is passed to onResolutionFailed with the pending client id.
 */
package app.api.internal;

import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiActivity;

import com.google.android.gms.common.internal.Preconditions;

public final class ResolutionRunnable implements Runnable {

  public final PendingResolution pending;

  public final ResolutionCallback callback;

  public ResolutionRunnable(ResolutionCallback callback, PendingResolution pending) {
    this.callback = callback;
    this.pending = pending;
  }

  @Override
  public final void run() {
    if (!this.callback.started) {
      return;
    }

    ConnectionResult connectionResult = this.pending.getResult();
    if (connectionResult.hasResolution()) {
      this.callback.mLifecycleFragment.startActivityForResult(GoogleApiActivity.zaa(this.callback.getActivity(),
              Preconditions.checkNotNull(connectionResult.getResolution()),
              this.pending.getClientId(), false), 1);
    } else if (this.callback.apiAvailability.getErrorResolutionIntent(callback.getActivity(), connectionResult.getErrorCode(), null) != null) {
      this.callback.apiAvailability.showErrorDialog(callback.getActivity(), this.callback.mLifecycleFragment, connectionResult.getErrorCode(), 2, this.callback);
    } else if (connectionResult.getErrorCode() == ConnectionResult.SERVICE_UPDATING) {
      // The services are being updated: show a dialog until the update finishes
      Dialog dialog = this.callback.apiAvailability.showUpdatingDialog(callback.getActivity(), this.callback);
      final DismissDialogAction action = new DismissDialogAction(this, dialog);
      this.callback.apiAvailability.registerUpdateCallback(this.callback.getActivity().getApplicationContext(), action);
    } else {
      ResolutionCallback.onResolutionFailed(this.callback, connectionResult, this.pending.getClientId());
    }
  }
}
