/*
 * Tracks sign-in and service-binding progress for one API client on behalf of ApiManager. Two
 * callbacks feed it. onSignInSuccess stores the account accessor and scopes.
 * onReportServiceBinding posts a ConnectionFailureRunnable to the manager's handler, which sets
 * signInRequested on success. sendSignInRequest calls getRemoteService only once both have
 * happened, so whichever arrives second triggers the call. Failures go to the ApiConnection the
 * manager holds for this key.
 */
package app.api.internal;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.util.Set;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.BaseGmsClient;

public final class ClientConnection implements BaseGmsClient.ConnectionProgressReportCallbacks, SignInCallbacks {
	public IAccountAccessor signInBroker;
	public Set<Scope> scopes;
	public boolean signInRequested;
	public final Api.Client apiClient;
	public final ApiKey<?> apiKey;
	public final ApiManager manager;

	public ClientConnection(ApiManager manager, Api.Client apiClient, ApiKey<?> apiKey) {
		this.manager = manager;
		this.signInBroker = null;
		this.scopes = null;
		this.signInRequested = false;
		this.apiClient = apiClient;
		this.apiKey = apiKey;
	}

	@Override
	public final void onSignInSuccess(IAccountAccessor broker, Set<Scope> scopes) {
		// A missing broker or scope set counts as a failure and is reported as SIGN_IN_REQUIRED.
		if (broker != null && scopes != null) {
			this.signInBroker = broker;
			this.scopes = scopes;
			sendSignInRequest();
			return;
		} else {
			Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
			onSignInFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
			return;
		}
	}

	@Override
	public final void onSignInFailed(ConnectionResult result) {
		// The connection may already be gone from the manager's map, in which case the failure is
		// dropped.
		ApiConnection connection = ApiManager.getConnections(
				this.manager).get(this.apiKey);
		if (connection != null) {
			connection.handleSignInFailed(result);
		}
	}

	@Override
	public final void onReportServiceBinding(ConnectionResult result) {
		// Handled on the manager's handler rather than on the thread that reported the binding.
		ApiManager.getHandler(
				this.manager).post(new ConnectionFailureRunnable(this, result));
	}

	public final void sendSignInRequest() {
		if (signInRequested && signInBroker != null) {
			apiClient.getRemoteService(signInBroker, scopes);
		}
	}

	public static Api.Client getApiClient(
			ClientConnection clientConnection) {
		return clientConnection.apiClient;
	}

	public static ApiKey getApiKey(ClientConnection clientConnection) {
		return clientConnection.apiKey;
	}

	public static void markSignInRequested(ClientConnection
										   clientConnection, boolean signInRequested) {
		clientConnection.signInRequested = true;
	}

	public static void resumeSignIn(ClientConnection clientConnection) {
		clientConnection.sendSignInRequest();
	}
}
