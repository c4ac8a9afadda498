package com.aldelin.linkage.event;

/**
 * A topic was published: its theme id.
 */
public class Timer {
  public long themeId;

}
