package com.aldelin.linkage.event;

import com.aldelin.mobilelibrary.c.EventMessage;

/**
 * Event with a count, a duration, and start and end times.
 */
public class Stats implements EventMessage {
  public int count;
  public long duration;
  public long startTime;
  public long endTime;

}
