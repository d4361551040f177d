package app.util;

/**
 * Helper for implementing {@link Object#toString} methods.
 *
 */
public class ObjectStrings {
  /**
   * Appends an object's class name and hash code to the provided
   * {@link StringBuilder}.
   */
  public static void appendObjectName(
      Object o,
      StringBuilder sb) {
    if (o == null) {
      sb.append("null");
      return;
    }
    String className = o.getClass().getSimpleName();
    if (className.length() <= 0) {
      className = o.getClass().getName();
      int lastDot = className.lastIndexOf('.');
      if (lastDot > 0) {
        className = className.substring(lastDot + 1);
      }
    }
    sb.append(className);
    sb.append('{');
    sb.append(Integer.toHexString(System.identityHashCode(o)));
  }
}
