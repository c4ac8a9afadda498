package com.aldelin.linkage.event;

import com.aldelin.mobilelibrary.c.EventMessage;

/**
 * Event carrying message text, a send time and a type, which defaults to 0.
 */
public class Message2 implements EventMessage {
  public String content;
  public long sendTime;
  public int type = 0;

}
