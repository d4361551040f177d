package app.api.internal;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.internal.ApiExceptionUtil;

/**
 * Maps a {@link Status} to an exception.
 */
public class ExceptionFactory implements ExceptionMapper {

  /** Creates a new exception factory. */
  public ExceptionFactory() {}

  @Override
  public final Exception getException(Status status) {
    return ApiExceptionUtil.fromStatus(status);
  }
}
