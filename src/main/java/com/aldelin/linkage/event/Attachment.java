package com.aldelin.linkage.event;

import com.aldelin.mobilelibrary.c.EventMessage;

/**
 * A comment was deleted or hidden: the clue or topic id (as text) and the comment id.
 */
public class Attachment implements EventMessage{
  public String informationId;
  public long commentId;

}
