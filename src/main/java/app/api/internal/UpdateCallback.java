package app.api.internal;

/** Called once the services' update has arrived. */
public abstract class UpdateCallback {
  public abstract void onUpdated();
}
