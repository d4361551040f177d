/*
 * Turns a Status into the Exception to report for it.
 */
package app.api.internal;

import com.google.android.gms.common.api.Status;

public interface ExceptionMapper {
  Exception getException(Status status);
}
