package app.api.internal;

import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiActivity;

import com.google.android.gms.common.internal.Preconditions;

public final class ResolutionRunnable implements Runnable {

  public final PendingResolution connectionResult;

  public final ResolutionCallback manager;

  public ResolutionRunnable(ResolutionCallback manager, PendingResolution connectionResult) {
    this.manager = manager;
    this.connectionResult = connectionResult;
  }

  @Override
  public final void run() {
    if (!this.manager.started) {
      return;
    }

    ConnectionResult connectionResult = this.connectionResult.getResult();
    if (connectionResult.hasResolution()) {
      this.manager.mLifecycleFragment.startActivityForResult(GoogleApiActivity.zaa(this.manager.getActivity(),
              Preconditions.checkNotNull(connectionResult.getResolution()),
              this.connectionResult.getClientId(), false), 1);
    } else if (this.manager.apiAvailability.getErrorResolutionIntent(manager.getActivity(), connectionResult.getErrorCode(), null) != null) {
      this.manager.apiAvailability.showErrorDialog(manager.getActivity(), this.manager.mLifecycleFragment, connectionResult.getErrorCode(), 2, this.manager);
    } else if (connectionResult.getErrorCode() == 18) {
      // The services are being updated: show a dialog until the update finishes
      Dialog dialog = this.manager.apiAvailability.showUpdatingDialog(manager.getActivity(), this.manager);
      final DismissDialogAction action = new DismissDialogAction(this, dialog);
      this.manager.apiAvailability.registerUpdateCallback(this.manager.getActivity().getApplicationContext(), action);
    } else {
      ResolutionCallback.onResolutionFailed(this.manager, connectionResult, this.connectionResult.getClientId());
    }
  }
}
