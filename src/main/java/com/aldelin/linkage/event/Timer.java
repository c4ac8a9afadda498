package com.aldelin.linkage.event;

/**
 * Holds one elapsed value and nothing else.
 */
public class Timer {
  public long elapsed;

}
