package com.aldelin.linkage.event;

import com.aldelin.mobilelibrary.c.EventMessage;

/**
 * The unread message count (-1 until assigned), or the id of a message that was read.
 */
public class Selection2 implements EventMessage {
  public int unreadCount = -1;
  public long readMessageId;

}
