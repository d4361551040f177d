/*
 * Immutable key built from an Api, its options and an account name, with equality over all three
 * fields. The hash is computed once in the constructor from the same three values and then
 * returned unchanged, so equal keys share a hash and lookups never recompute it. create is a typed
 * factory wrapping the constructor.
 */
package app.api.internal;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

/** A key that identifies an API together with its options and account name. */
public final class ApiKey<O extends Api.ApiOptions> {
  
  public final Api<O> api;
  public final O options;

  public final String accountName;

  public final int hash;

  public ApiKey(Api<O> api, O options, String accountName) {
    this.api = api;
    this.options = options;
    this.accountName = accountName;
    // Cached here because all three inputs are final and cannot change afterwards.
    hash = Objects.hashCode(api, options, accountName);
  }

  @Override
  public final boolean equals(Object other) {
    if (other == null) {
      return false;
    }

    if (other == this) {
      return true;
    }

    if (!(other instanceof ApiKey)) {
      return false;
    }

    ApiKey<?> that = (ApiKey<?>) other;

    return Objects.equal(this.api, that.api) && Objects.equal(this.options, that.options)
        && Objects.equal(this.accountName, that.accountName);
  }

  @Override
  public final int hashCode() {
    return hash;
  }

  /**
   * Returns the API's name.
   */
  public final String getApiName() {
    return api.zad();
  }

  /** Returns a new instance of the key. */
  public static <O extends Api.ApiOptions> ApiKey<O> create(
      Api<O> api, O options, String accountName) {
    return new ApiKey<O>(api, options, accountName);
  }
}
