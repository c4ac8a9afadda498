package com.aldelin.linkage.event;

/**
 * A clue was published or appended in the working area: its theme id.
 */
public class Stamp {
  public long themeId;
}
