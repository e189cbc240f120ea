/*
 * Ranks log levels, 0 most severe; a request passes when its rank is at most the threshold's rank.
 */
package com.fentevik.carservice.util.logging;

public enum LogLevel {
  ERROR(0),
  WARN(1),
  INFO(2),
  DEBUG(3),
  VERBOSE(4);

  private int rank;

  LogLevel(int rank) {
    this.rank = rank;
  }

  public static boolean isLevelEnabled(LogLevel request, LogLevel current) {
    return request.getRank() <= current.getRank();
  }

  private int getRank() {
    return rank;
  }
}
