/*
 * Per-class logger that checks each call against LogConfig and prefixes messages with the class's
 * simple name and the innermost open scope. The level methods send text to Crashlytics under one
 * fixed tag, while start/end lines and throwable stack traces go to Android's Log. start pushes a
 * scope and end pops it, so calls should be paired for the prefix to stay correct.
 */
package com.fentevik.carservice.util.logging;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.Stack;

public class Logger {
  private String tag;
  private Class clazz;
  /**
   * Scopes opened by start; only the top one appears in messages, and it is pushed even when the
   * START line itself is filtered out.
   */
  private Stack<String> scopes;

  public Logger(Class clazz) {
    this.clazz = clazz;
    tag = clazz.getSimpleName();
    scopes = new Stack<>();
  }

  /**
   * Passes a null message so only the arguments are concatenated after the prefix.
   */
  private String formatArgs(Object... args) {
    return buildMessage(null, args);
  }

  public void error(String message, Throwable throwable) {
    if (LogConfig.isLoggable(clazz, LogLevel.ERROR)) {
      Crashlytics.log(Log.ERROR, "CARSRV", buildMessage(message));
      Log.e("CARSRV", Log.getStackTraceString(throwable));
    }
  }

  public void error(Object... args) {
    if (LogConfig.isLoggable(clazz, LogLevel.ERROR)) {
      Crashlytics.log(Log.ERROR, "CARSRV", formatArgs(args));
    }
  }

  public void end(Object... args) {
    end(LogLevel.VERBOSE, args);
  }

  public void info(Object... args) {
    if (LogConfig.isLoggable(clazz, LogLevel.INFO)) {
      Crashlytics.log(Log.INFO, "CARSRV", formatArgs(args));
    }
  }

  public void verbose(Object... args) {
    if (LogConfig.isLoggable(clazz, LogLevel.VERBOSE)) {
      Crashlytics.log(Log.VERBOSE, "CARSRV", formatArgs(args));
    }
  }

  public void warn(Object... args) {
    if (LogConfig.isLoggable(clazz, LogLevel.WARN)) {
      Crashlytics.log(Log.WARN, "CARSRV", formatArgs(args));
    }
  }

  public void warn(String message, Throwable throwable) {
    if (LogConfig.isLoggable(clazz, LogLevel.WARN)) {
      Crashlytics.log(Log.WARN, "CARSRV", buildMessage(message));
      Log.w("CARSRV", Log.getStackTraceString(throwable));
    }
  }

  public void debug(Object... args) {
    if (LogConfig.isLoggable(clazz, LogLevel.DEBUG)) {
      Crashlytics.log(Log.DEBUG, "CARSRV", formatArgs(args));
    }
  }

  private void write(LogLevel level, String message, Object... args) {
    switch (level) {
      case ERROR:
        Log.e("CARSRV", buildMessage(message, args));
        break;
      case WARN:
        Log.w("CARSRV", buildMessage(message, args));
        break;
      case INFO:
        Log.i("CARSRV", buildMessage(message, args));
        break;
      case DEBUG:
        Log.d("CARSRV", buildMessage(message, args));
        break;
      case VERBOSE:
        Log.v("CARSRV", buildMessage(message, args));
        break;
    }
  }

  public void start(String scope, Object... args) {
    start(LogLevel.VERBOSE, scope, args);
  }

  public void start(LogLevel level, String scope, Object... args) {
    // Pushed before the level check so that end's pop stays balanced whether or not either line is
    // logged.
    scopes.push(scope);

    if (LogConfig.isLoggable(clazz, level)) {
      if (args.length == 0) {
        write(level, "START");
      } else {
        write(level, "START, ", args);
      }
    }
  }

  public void end(LogLevel level, Object... args) {
    if (LogConfig.isLoggable(clazz, level)) {
      if (args.length == 0) {
        write(level, "END");
      } else {
        write(level, "END, ", args);
      }
    }

    // Popped after writing so the END line still carries the scope being closed; the guard keeps
    // an unmatched end from throwing EmptyStackException.
    if (!scopes.empty()) {
      scopes.pop();
    }
  }

  /**
   * Example: tag CANService, scope open, message "START, " and args 3, "ok" give
   * "<CANService:open> - START, 3ok"; args are appended with no separator.
   */
  private String buildMessage(String message, Object... args) {
    StringBuilder stringBuilder = new StringBuilder();

    stringBuilder.append("<").append(tag);


    if (!scopes.empty()) {
      stringBuilder.append(":").append(scopes.peek());
    }

    stringBuilder.append("> - ");

    if (message != null) {
      stringBuilder.append(message);
    }

    for (Object arg : args) {
      stringBuilder.append(arg);
    }

    return stringBuilder.toString();
  }
}
