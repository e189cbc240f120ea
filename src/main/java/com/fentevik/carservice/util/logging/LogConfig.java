/*
 * Decides whether a message at a given level from a given class should be logged. A static map
 * holds per-class thresholds, consulted only while the enabled flag is on; otherwise every class
 * gets the INFO default.
 */
package com.fentevik.carservice.util.logging;

import com.fentevik.carservice.CANService;
import com.fentevik.carservice.UserAccessibilityService;
import com.fentevik.carservice.bus.DeviceResponseHandler;
import com.fentevik.carservice.audio.AudioPlayerFactory;
import com.fentevik.carservice.counters.CommandSender;
import com.fentevik.carservice.device.AdapterController;
import com.fentevik.carservice.settings.impl.FirmwareSettingsCodec;
import com.fentevik.carservice.queue.QueueManager;

import java.util.HashMap;
import java.util.Map;

public class LogConfig {

  private static final LogLevel DEFAULT_LEVEL = LogLevel.INFO;
  /**
   * Keyed by class; a class missing from the map falls back to INFO, and setLevel adds or replaces
   * an entry.
   */
  private static Map<Class, LogLevel> levels = new HashMap<>();
  private static boolean enabled = false;

  static {
    levels.put(CANService.class, LogLevel.DEBUG);
    levels.put(CommandSender.class, LogLevel.VERBOSE);
    levels.put(QueueManager.class, LogLevel.DEBUG);
    levels.put(AdapterController.class, LogLevel.VERBOSE);
    levels.put(DeviceResponseHandler.class, LogLevel.VERBOSE);
    levels.put(UserAccessibilityService.class, LogLevel.VERBOSE);
    levels.put(AudioPlayerFactory.class, LogLevel.DEBUG);
    levels.put(FirmwareSettingsCodec.class, LogLevel.DEBUG);
  }

  public static void setEnabled(boolean enabled) {
    LogConfig.enabled = enabled;
  }

  public static boolean isLoggable(Class clazz, LogLevel level) {
    LogLevel currentLevel;
    // While disabled the map is ignored, so DEBUG from CANService is rejected until
    // setEnabled(true) is called.
    if (LogConfig.enabled) {
      currentLevel = levels.get(clazz);
    } else {
      currentLevel = DEFAULT_LEVEL;
    }
    if (currentLevel == null) {
      currentLevel = DEFAULT_LEVEL;
    }
    // A VERBOSE request against a DEBUG threshold compares rank 4 with 3 and returns false.
    return LogLevel.isLevelEnabled(level, currentLevel);
  }

  public static void setLevel(Class clazz, LogLevel level) {
    levels.put(clazz, level);
  }

  public static boolean isEnabled() {
    return enabled;
  }
}
