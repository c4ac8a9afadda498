package com.aldelin.linkage.event;

/**
 * Pairs a timestamp with an index; both are public and mutable.
 */
public class TimedItem {
  public long timestamp;
  public int index;

  public TimedItem(long timestamp, int index) {
    this.timestamp = timestamp;
    this.index = index;
  }
}
