/*
 * Routes app logging to android.util.Log with any object as tag. Each levelled call (d, e, i, w,
 * v, a) goes through println, which drops messages below LOGLEVEL_MINIMUM, appends the throwable's
 * stack trace, derives a tag string and splits the text into lines. The synchronized println then
 * writes each line with a thread-id prefix and frames multi-line output with marker lines. wtf
 * skips the level filter and the splitting and hands the text straight to android.util.Log.wtf.
 */
package de.evlator.util;

public class Log {

  /**
   * The priorities match the android.util.Log constants, so they are passed through unchanged.
   */
  public static final int VERBOSE = 2;
  public static final int DEBUG = 3;
  public static final int INFO = 4;
  public static final int WARN = 5;
  public static final int ERROR = 6;
  public static final int ASSERT = 7;

  /**
   * Public and mutable. Raising it to WARN (5), for example, makes d, i and v return 0 without
   * logging; wtf ignores it.
   */
  public static int LOGLEVEL_MINIMUM = VERBOSE;

  private static int println(int priority, Object tag, String message, Throwable tr) {
    if (priority < LOGLEVEL_MINIMUM)
      return 0;

    // A null message, as from the throwable-only overloads, becomes empty, so only the stack trace
    // is logged, without a leading newline.
    if (message == null)
      message = "";
    message = message.trim();

    if (tr != null) {
      message += (message.length() > 0 ? '\n' : "") + android.util.Log.getStackTraceString(tr);
    }

    // A String tag is used as is and a Class gives its simple name. Any other object gives its
    // class's simple name plus its identity hash, e.g. "Worker[1234]", so separate instances can
    // be told apart. A null tag gives an empty tag.
    if (tag instanceof String) {
      return println(priority, (String) tag, message.split("\n"));
    }
    else if (tag != null) {
      if (tag instanceof Class<?>) {
        return println(priority, ((Class<?>) tag).getSimpleName(), message.split("\n"));
      }
      return println(priority, tag.getClass().getSimpleName() + "["
                               + System.identityHashCode(tag) + "]", message.split("\n"));
    }

    return println(priority, "", message.split("\n"));
  }

  /**
   * Being static and synchronized, this locks on Log.class, which keeps the markers and body of
   * one call together against other calls made through this class. The return value sums what
   * android.util.Log.println reports for each line.
   */
  private synchronized static int println(int priority, String tag, String[] messages) {
    int result = 0;
    // The thread-id prefix goes on every line, so each line of a split stack trace still shows
    // which thread wrote it.
    final String prefix = "{threadId=" + Thread.currentThread().getId() + "} ";

    // Markers are written only for multi-line output; a single line, such as a plain message
    // without a throwable, is written alone.
    if (messages.length > 1) {
      result += android.util.Log.println(priority, tag, "vvvvvvvvvvvvvvvvvvvv");
    }
    for (String message : messages) {
      result += android.util.Log.println(priority, tag, prefix + message);
    }
    if (messages.length > 1) {
      result += android.util.Log.println(priority, tag, "^^^^^^^^^^^^^^^^^^^^");
    }
    return result;
  }

  public static int d(Object tag, String message) {
    return println(DEBUG, tag, message, null);
  }

  public static int d(Object tag, Throwable tr) {
    return println(DEBUG, tag, null, tr);
  }

  public static int d(Object tag, String message, Throwable tr) {
    return println(DEBUG, tag, message, tr);
  }

  public static int e(Object tag, String message) {
    return println(ERROR, tag, message, null);
  }

  public static int e(Object tag, Throwable tr) {
    return println(ERROR, tag, null, tr);
  }

  public static int e(Object tag, String message, Throwable tr) {
    return println(ERROR, tag, message, tr);
  }

  public static int i(Object tag, String message) {
    return println(INFO, tag, message, null);
  }

  public static int i(Object tag, Throwable tr) {
    return println(INFO, tag, null, tr);
  }

  public static int i(Object tag, String message, Throwable tr) {
    return println(INFO, tag, message, tr);
  }

  public static int w(Object tag, String message) {
    return println(WARN, tag, message, null);
  }

  public static int w(Object tag, Throwable tr) {
    return println(WARN, tag, null, tr);
  }

  public static int w(Object tag, String message, Throwable tr) {
    return println(WARN, tag, message, tr);
  }

  public static int v(Object tag, String message) {
    return println(VERBOSE, tag, message, null);
  }

  public static int v(Object tag, Throwable tr) {
    return println(VERBOSE, tag, null, tr);
  }

  public static int v(Object tag, String message, Throwable tr) {
    return println(VERBOSE, tag, message, tr);
  }

  public static int a(Object tag, String message) {
    return println(ASSERT, tag, message, null);
  }

  public static int a(Object tag, Throwable tr) {
    return println(ASSERT, tag, null, tr);
  }

  public static int a(Object tag, String message, Throwable tr) {
    return println(ASSERT, tag, message, tr);
  }

  public static int wtf(Object tag, String message) {
    return wtf(tag, message, null);
  }

  public static int wtf(Object tag, Throwable tr) {
    return wtf(tag, null, tr);
  }

  public static int wtf(Object tag, String message, Throwable tr) {
    // A null message falls back to the throwable's message. Unlike println, no level check, line
    // splitting or thread prefix is applied, and object tags get no identity hash.
    if (message == null && tr != null)
      message = tr.getMessage();
    if (message == null)
      message = "";
    message = message.trim();
    if (tag instanceof String)
      return android.util.Log.wtf((String) tag, message, tr);
    else if (tag != null)
      if (tag instanceof Class<?>)
        return android.util.Log.wtf(((Class<?>) tag).getSimpleName(), message, tr);
      else
        return android.util.Log.wtf(tag.getClass().getSimpleName(), message, tr);
    else
      return android.util.Log.wtf("", message, tr);
  }
}
