/*
 * Null-tolerant equality that delegates to java.util.Objects.equals.
 */
package app.util;

import java.util.Objects;

public class ObjectsCompat
{
  public static boolean equal(Object a, Object b)
  {
    return Objects.equals(a,b);
  }

}
