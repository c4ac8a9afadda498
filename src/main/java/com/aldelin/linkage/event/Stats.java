package com.aldelin.linkage.event;

import com.aldelin.mobilelibrary.c.EventMessage;

/**
 * A clue (infoType 0) or topic (infoType 5) was deleted or hidden: other screens drop it. The
 * message and comment ids are those the detail screen was opened from.
 */
public class Stats implements EventMessage {
  public int infoType;
  public long commentId;
  public long informationId;
  public long messageId;

}
