package app.api.internal;

import android.os.Handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps each API's connection under its {@link ApiKey}, and the handler its callbacks run on. */
public final class ApiManager {

  public final Map<ApiKey<?>, ApiConnection> connections = new ConcurrentHashMap<>();

  public final Handler handler;

  public ApiManager(Handler handler) {
    this.handler = handler;
  }

  public static Map<ApiKey<?>, ApiConnection> getConnections(ApiManager manager) {
    return manager.connections;
  }

  public static Handler getHandler(ApiManager manager) {
    return manager.handler;
  }
}
