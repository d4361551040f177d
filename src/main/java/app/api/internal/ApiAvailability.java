package app.api.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.internal.LifecycleFragment;

/** The services' availability, with dialogs that need no resources of the services library. */
public class ApiAvailability extends GoogleApiAvailability {

  /** Shows a dialog naming the error, whose button starts the error's resolution. */
  public void showErrorDialog(Activity activity, final LifecycleFragment fragment, int errorCode,
      final int requestCode, DialogInterface.OnCancelListener cancelListener) {
    final Intent intent = getErrorResolutionIntent(activity, errorCode, null);
    new AlertDialog.Builder(activity)
        .setMessage(getErrorString(errorCode))
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (intent != null) {
              fragment.startActivityForResult(intent, requestCode);
            }
          }
        })
        .setOnCancelListener(cancelListener)
        .show();
  }

  /** Shows and returns a dialog saying that the services are being updated. */
  public Dialog showUpdatingDialog(Activity activity, DialogInterface.OnCancelListener cancelListener) {
    return new AlertDialog.Builder(activity)
        .setMessage("Play services are updating")
        .setOnCancelListener(cancelListener)
        .show();
  }

  /** Calls the callback once the services' package is added, then stops listening. */
  public void registerUpdateCallback(final Context context, final UpdateCallback callback) {
    IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
    filter.addDataScheme("package");
    context.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context receiverContext, Intent intent) {
        if (GOOGLE_PLAY_SERVICES_PACKAGE.equals(intent.getData().getSchemeSpecificPart())) {
          callback.onUpdated();
          context.unregisterReceiver(this);
        }
      }
    }, filter);
  }
}
