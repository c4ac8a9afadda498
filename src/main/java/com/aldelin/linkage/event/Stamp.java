package com.aldelin.linkage.event;

/**
 * Holds a single time value and nothing else.
 */
public class Stamp {
  public long time;
}
