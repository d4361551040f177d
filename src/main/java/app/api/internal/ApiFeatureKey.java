/*
 * Value key pairing an ApiKey with a Feature, usable in hash maps and sets. Equality and hash code
 * both come from the two fields, compared through Objects.equal so that null fields match each
 * other. The static getters read the fields for callers, and toString lists both for logging.
 */
package app.api.internal;

import com.google.android.gms.common.Feature;

import com.google.android.gms.common.internal.Objects;

public final class ApiFeatureKey {

  public final ApiKey<?> apiKey;

  public final Feature feature;

  @Override
  public final boolean equals(Object obj) {
    if (obj == null || !(obj instanceof ApiFeatureKey)) {
      return false;
    }

    ApiFeatureKey other = (ApiFeatureKey) obj;
    return Objects.equal(apiKey, other.apiKey) && Objects.equal(feature, other.feature);
  }

  @Override
  public final int hashCode() {
    return Objects.hashCode(apiKey, feature);
  }

  public ApiFeatureKey(ApiKey apiKey, Feature feature, ConstructorToken token) {
    this.apiKey = apiKey;
    this.feature = feature;
  }

  public static Feature getFeature(ApiFeatureKey key) {
    return key.feature;
  }

  public static ApiKey getApiKey(ApiFeatureKey key) {
    return key.apiKey;
  }

  @Override
  public final String toString() {
    return Objects.toStringHelper(this)
        .add("key", apiKey)
        .add("feature", feature)
        .toString();
  }

}
