package com.aldelin.linkage.event;

import com.aldelin.mobilelibrary.c.EventMessage;

/**
 * Event message that carries one integer count to its receivers.
 */
public class Badge implements EventMessage {
  public int count;

}
