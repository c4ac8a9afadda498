package com.aldelin.linkage.event;

import com.aldelin.mobilelibrary.c.EventMessage;

/**
 * Event for a chosen item; position stays -1 until it is assigned.
 */
public class Selection2 implements EventMessage {
  public int position = -1;
  public long itemId;

}
