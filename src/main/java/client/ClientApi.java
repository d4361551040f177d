package client;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.util.Set;

/** A named API; the caller hands in its {@link Client}. */
public final class ClientApi<O extends ClientApi.Options> {

  public final String name;

  public ClientApi(String name) {
    this.name = name;
  }

  public final String getName() {
    return name;
  }

  /** The options an API is used with. */
  public interface Options {
  }

  /** The API's client: its connection to the remote service. */
  public interface Client {
    void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes);

    boolean requiresSignIn();

    Set<Scope> getConnectionlessScopes();

    void disconnect(String reason);
  }
}
