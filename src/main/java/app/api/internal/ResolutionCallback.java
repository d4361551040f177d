package app.api.internal;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.LifecycleFragment;

/**
 * Resolves failed connections for one activity, one at a time. Nothing is resolved while
 * {@link #started} is false; a failure that can't be resolved goes to {@link #onFailed}.
 */
public abstract class ResolutionCallback implements DialogInterface.OnCancelListener {

  public volatile boolean started;

  public final LifecycleFragment mLifecycleFragment;

  public final ApiAvailability apiAvailability;

  /** The resolution under way, or null. */
  public volatile PendingResolution pending;

  public final Handler handler = new Handler(Looper.getMainLooper());

  protected ResolutionCallback(LifecycleFragment fragment, ApiAvailability apiAvailability) {
    this.mLifecycleFragment = fragment;
    this.apiAvailability = apiAvailability;
  }

  public final Activity getActivity() {
    return mLifecycleFragment.getLifecycleActivity();
  }

  /** Starts resolving the result on the main thread, unless a resolution is under way. */
  public final synchronized void resolve(ConnectionResult result, int clientId) {
    if (pending == null) {
      pending = new PendingResolution(result, clientId);
      handler.post(new ResolutionRunnable(this, pending));
    }
  }

  public static void reset(ResolutionCallback callback) {
    synchronized (callback) {
      callback.pending = null;
    }
  }

  public static void onResolutionFailed(ResolutionCallback callback, ConnectionResult result, int clientId) {
    reset(callback);
    callback.onFailed(result, clientId);
  }

  /** The caller's handling of a failure that was not resolved. */
  protected abstract void onFailed(ConnectionResult result, int clientId);

  @Override
  public void onCancel(DialogInterface dialog) {
    PendingResolution cancelled = pending;
    onResolutionFailed(this, new ConnectionResult(ConnectionResult.CANCELED),
        cancelled == null ? -1 : cancelled.getClientId());
  }
}
