package com.aldelin.linkage.event;

import com.aldelin.mobilelibrary.c.EventMessage;

/**
 * Event message carrying one mutable checked state.
 */
public class Toggle implements EventMessage {
  public boolean checked = false;//初始值false

}
