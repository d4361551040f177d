/*
 * Tests the API connection layer on Robolectric: key equality, how a ClientConnection reacts to a
 * service binding and to sign-in, how a ResolutionCallback turns a failed ConnectionResult into a
 * started resolution, a dialog or a reported failure, and which exception a Status maps to. A
 * dynamic proxy answers as the client and records each call it gets, and the registered
 * ApiConnection and the callback record into the same calls list, so each test checks one ordered
 * list. Work posted to the main looper runs only when idle() drains it, which lets a test tell
 * posted work from work done inline.
 */
package app.api.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiActivity;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.LifecycleCallback;
import com.google.android.gms.common.api.internal.LifecycleFragment;
import com.google.android.gms.common.internal.IAccountAccessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

  /**
   * Shared Api instance; key equality depends on this object and not only on its name, as the keys
   * test shows with a second Api also named drive.
   */
  static final Api<Api.ApiOptions> API = api("drive");
  static final Api.ApiOptions OPTIONS = new Api.ApiOptions() {};
  static final Set<Scope> SCOPES = Collections.singleton(new Scope("profile"));

  /**
   * Builds a new Api on each call, so two results with the same name are distinct objects.
   */
  static Api<Api.ApiOptions> api(String name) {
    return new Api<>(name, new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions>() {},
        new Api.ClientKey<>());
  }

  /** What the client and the caller's connection were asked to do, in order. */
  final List<String> calls = new ArrayList<>();

  /** A client that answers only the calls the connection makes. */
  Api.Client client(final boolean signIn, final boolean refuse) {
    // Calls are dispatched by method name; any method not listed throws
    // UnsupportedOperationException, so the test fails if the connection calls something new on
    // the client.
    return (Api.Client) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {Api.Client.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getRemoteService":
              // Records whether an account accessor was passed and which scopes, so a binding
              // without sign-in reads service false followed by the scopes.
              calls.add("service " + (args[0] != null) + " " + args[1]);
              // With refuse set the call is recorded first and then throws, which the failures
              // test expects to end in a disconnect and failure code 10.
              if (refuse) throw new SecurityException();
              return null;
            case "requiresSignIn":
              return signIn;
            case "getScopesForConnectionlessNonSignIn":
              return SCOPES;
            case "disconnect":
              calls.add("disconnect");
              return null;
            default:
              throw new UnsupportedOperationException(method.getName());
          }
        });
  }

  /**
   * Registers the recording ApiConnection under the same key the ClientConnection is built with,
   * so that connection's failures reach it through the manager; the manager's handler uses the
   * main looper, so its posted work waits for idle().
   */
  ClientConnection connect(boolean signIn, boolean refuse) {
    ApiKey<Api.ApiOptions> key = ApiKey.create(API, OPTIONS, "me");
    ApiManager manager = new ApiManager(new Handler(Looper.getMainLooper()));
    ApiManager.getConnections(manager).put(key, new ApiConnection() {
      @Override
      public void handleSignInFailed(ConnectionResult result) {
        calls.add("sign-in failed " + result.getErrorCode());
      }

      @Override
      public void handleConnectionFailed(ConnectionResult result, Exception exception) {
        calls.add("failed " + result.getErrorCode());
      }
    });
    return new ClientConnection(manager, client(signIn, refuse), key);
  }

  /**
   * Runs every task queued on the main looper, including those posted through the manager's
   * handler and the ResolutionCallback's handler.
   */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void keysAreEqualForTheSameApiOptionsAndAccount() {
    ApiKey<Api.ApiOptions> key = ApiKey.create(API, OPTIONS, "me");
    assertEquals(key, ApiKey.create(API, OPTIONS, "me"));
    assertEquals(key.hashCode(), ApiKey.create(API, OPTIONS, "me").hashCode());
    assertNotEquals(key, ApiKey.create(API, OPTIONS, "you"));
    // An equal name is not enough: a second Api built by api("drive") gives an unequal key.
    assertNotEquals(key, ApiKey.create(api("drive"), OPTIONS, "me"));
    assertEquals("drive", key.getApiName());

    Feature feature = new Feature("files", 2L);
    ApiFeatureKey featureKey = new ApiFeatureKey(key, feature, new ConstructorToken());
    // A token and null compare equal, so the feature key's equality and hash depend only on the
    // key and the feature.
    assertEquals(featureKey, new ApiFeatureKey(ApiKey.create(API, OPTIONS, "me"), feature, null));
    assertEquals(featureKey.hashCode(), new ApiFeatureKey(key, feature, null).hashCode());
    assertNotEquals(featureKey, new ApiFeatureKey(key, new Feature("mail", 2L), null));
    assertTrue(featureKey.toString().contains("key=" + key));
    assertTrue(featureKey.toString().contains("feature=" + feature));
  }

  @Test
  public void aSuccessfulBindingAsksForTheRemoteServiceOnTheManagersHandler() {
    ClientConnection connection = connect(false, false);
    connection.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
    // The binding's follow-up is posted, so nothing is recorded until the looper is drained.
    assertTrue(calls.isEmpty());
    idle();
    // Without sign-in the service is asked for with no account accessor and the client's
    // non-sign-in scopes.
    assertEquals(List.of("service false " + SCOPES), calls);
  }

  @Test
  public void aClientThatRequiresSignInGetsItsServiceAfterSignIn() {
    ClientConnection connection = connect(true, false);
    connection.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
    idle();
    // A client that requires sign-in is not asked for its service on binding alone.
    assertTrue(calls.isEmpty());
    connection.onSignInSuccess(new IAccountAccessor() {
      @Override
      public android.accounts.Account zzb() {
        return null;
      }

      @Override
      public IBinder asBinder() {
        return null;
      }
    }, SCOPES);
    // The request happens inline on sign-in success, with no idle() needed, and now carries the
    // accessor.
    assertEquals(List.of("service true " + SCOPES), calls);
  }

  @Test
  public void failuresReachTheRegisteredConnection() {
    // A failed binding reaches handleConnectionFailed with its own code, 7 for NETWORK_ERROR.
    connect(false, false).onReportServiceBinding(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
    idle();
    // A refusing client is asked, throws, is disconnected and is then reported with code 10, in
    // that order.
    connect(false, true).onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
    idle();
    // Sign-in success with neither an accessor nor scopes is reported as a sign-in failure with
    // code 4.
    connect(true, false).onSignInSuccess(null, null);
    // A failed sign-in passes its own code, 17, through to handleSignInFailed.
    connect(true, false).onSignInFailed(new ConnectionResult(ConnectionResult.SIGN_IN_FAILED));
    assertEquals(List.of("failed 7", "service false " + SCOPES, "disconnect", "failed 10",
        "sign-in failed 4", "sign-in failed 17"), calls);
  }

  /** The caller's activity, its lifecycle fragment, and a callback that records failures. */
  Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /**
   * Fragment bound to the test activity: it reports itself created and started, keeps no
   * callbacks, and forwards startActivityForResult so Robolectric's shadow records the intent and
   * request code.
   */
  final LifecycleFragment fragment = new LifecycleFragment() {
    @Override
    public Activity getLifecycleActivity() {
      return activity;
    }

    @Override
    public <T extends LifecycleCallback> T getCallbackOrNull(String key, Class<T> type) {
      return null;
    }

    @Override
    public void addCallback(String key, LifecycleCallback callback) {
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
      activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean isCreated() {
      return true;
    }

    @Override
    public boolean isStarted() {
      return true;
    }
  };

  /**
   * Records each unresolved failure as its code and client id, so the cancel and error paths can
   * be checked in the calls list.
   */
  final ResolutionCallback callback = new ResolutionCallback(fragment, new ApiAvailability()) {
    @Override
    protected void onFailed(ConnectionResult result, int clientId) {
      calls.add("unresolved " + result.getErrorCode() + " of " + clientId);
    }
  };

  /**
   * Marks the callback started first, since the last test shows an unstarted callback shows and
   * reports nothing, asks under client id 7, then drains the looper so the posted work runs.
   */
  void resolve(ConnectionResult result) {
    callback.started = true;
    callback.resolve(result, 7);
    idle();
  }

  @Test
  public void aResultWithAResolutionIsStartedThroughTheFragment() {
    PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("fix"),
        PendingIntent.FLAG_IMMUTABLE);
    resolve(new ConnectionResult(ConnectionResult.RESOLUTION_REQUIRED, resolution));
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    // A result carrying a PendingIntent is started through the fragment, wrapped in
    // GoogleApiActivity, with request code 1.
    assertEquals(GoogleApiActivity.class.getName(), started.intent.getComponent().getClassName());
    assertEquals(1, started.requestCode);
  }

  @Test
  public void anErrorWithAResolutionIntentShowsTheErrorDialog() {
    // SERVICE_MISSING has no PendingIntent but has a resolution intent, so the error dialog shows;
    // its positive button starts that intent, expected as ACTION_VIEW with request code 2.
    resolve(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(2, started.requestCode);
    assertEquals(Intent.ACTION_VIEW, started.intent.getAction());

    // Cancelling goes through onCancel: the failure is reported as CANCELED, code 13, for client 7
    // taken from the pending resolution, and pending is cleared.
    dialog.cancel();
    idle();
    assertEquals(List.of("unresolved 13 of 7"), calls);
    assertNull(callback.pending);
  }

  @Test
  public void whileTheServicesUpdateTheUpdatingDialogShowsUntilTheUpdateArrives() {
    // SERVICE_UPDATING shows the updating dialog and keeps the resolution pending until the
    // services' package is added.
    resolve(new ConnectionResult(ConnectionResult.SERVICE_UPDATING));
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertTrue(callback.pending != null);

    // A package-added broadcast for another package leaves the dialog up, because the receiver
    // compares the package name.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
        Uri.parse("package:com.example.other")));
    idle();
    assertTrue(dialog.isShowing());
    // The services' own package closes the dialog and clears pending without reporting any
    // failure.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
        Uri.parse("package:com.google.android.gms")));
    idle();
    assertFalse(dialog.isShowing());
    assertNull(callback.pending);
    assertTrue(calls.isEmpty());
  }

  @Test
  public void anyOtherErrorIsReportedAndNothingHappensWhileNotStarted() {
    // An error with neither a resolution nor a dialog goes straight to onFailed, here code 8 for
    // client 7.
    resolve(new ConnectionResult(ConnectionResult.INTERNAL_ERROR));
    assertEquals(List.of("unresolved 8 of 7"), calls);

    // With started false the same request adds nothing to calls and shows no dialog, even after
    // the looper is drained.
    callback.started = false;
    callback.resolve(new ConnectionResult(ConnectionResult.INTERNAL_ERROR), 7);
    idle();
    assertEquals(1, calls.size());
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void exceptionsMatchTheirStatus() {
    // A status without a resolution maps to a plain ApiException carrying its code.
    Exception plain = new ExceptionFactory().getException(new Status(ConnectionResult.NETWORK_ERROR));
    assertFalse(plain instanceof ResolvableApiException);
    assertEquals(ConnectionResult.NETWORK_ERROR, ((ApiException) plain).getStatusCode());

    PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("fix"),
        PendingIntent.FLAG_IMMUTABLE);
    // A status with a PendingIntent maps to a ResolvableApiException holding that same
    // PendingIntent.
    Exception resolvable = new ExceptionFactory().getException(
        new Status(ConnectionResult.RESOLUTION_REQUIRED, "sign in", resolution));
    assertSame(resolution, ((ResolvableApiException) resolvable).getResolution());
  }
}
