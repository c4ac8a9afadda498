package com.aldelin.linkage.event;

import com.aldelin.mobilelibrary.c.EventMessage;

/**
 * Event carrying a status code and the time it changed.
 */
public class Progress implements EventMessage {
  public int status;
  public long updateTime;

}
