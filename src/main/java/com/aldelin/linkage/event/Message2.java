package com.aldelin.linkage.event;

import com.aldelin.mobilelibrary.c.EventMessage;

/**
 * A clue was praised: its id (as text) and new praise count; type is never set.
 */
public class Message2 implements EventMessage {
  public String clueId;
  public long praiseNum;
  public int type = 0;

}
