package app.api.internal;

import android.app.Dialog;

/**
 * Resets the resolution state and closes the dialog once the update is done.
 */
public final class DismissDialogAction extends UpdateCallback {
	public final Dialog dialog;
	public final ResolutionRunnable host;

	@Override
	public final void onUpdated() {
		ResolutionCallback.reset(this.host.callback);
		if (this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
	}

	public DismissDialogAction(ResolutionRunnable host, Dialog dialog) {
		super();
		this.host = host;
		this.dialog = dialog;
	}
}
