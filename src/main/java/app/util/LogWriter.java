package app.util;

import android.util.Log;

import java.io.Writer;

/**
 * A Writer that redirects output to the log.
 */
@Deprecated
public class LogWriter extends Writer {
  public final String tag;
  public StringBuilder buffer = new StringBuilder(128);

  /**
   * Creates a Writer that redirects output to a Log.
   *
   * @param tag the log tag
   */
  public LogWriter(String tag) {
    this.tag = tag;
  }

  /**
   * Logs the buffered line, if any, and clears the buffer.
   *
   */
  public final void flushLine() {
    if (buffer.length() > 0) {
      Log.d(tag, buffer.toString());
      buffer.delete(0, buffer.length());
    }
  }

  @Override
  public void write(char[] cbuf, int off, int len) {
    for (int charNum = 0; charNum < len; ++charNum) {
      char next = cbuf[off + charNum];
      if (next == '\n') {
        flushLine();
      } else {
        buffer.append(next);
      }
    }
  }

  @Override
  public void close() {
    flushLine();
  }

  @Override
  public void flush() {
    flushLine();
  }
}
