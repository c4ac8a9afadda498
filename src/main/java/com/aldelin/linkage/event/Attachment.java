package com.aldelin.linkage.event;

import com.aldelin.mobilelibrary.c.EventMessage;

/**
 * Event describing a file by its name and size.
 */
public class Attachment implements EventMessage{
  public String fileName;
  public long fileSize;

}
