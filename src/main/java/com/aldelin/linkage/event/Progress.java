package com.aldelin.linkage.event;

import com.aldelin.mobilelibrary.c.EventMessage;

/**
 * A notice turned out to be deleted: its info type and id.
 */
public class Progress implements EventMessage {
  public int infoType;
  public long noticeId;

}
