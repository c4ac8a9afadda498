package com.aldelin.linkage.event;

/**
 * Asks the theme label pager of this label type (1 clues, 2 topics) to show the theme with this
 * id; both are public and mutable.
 */
public class TimedItem {
  public long themeId;
  public int labelType;

  public TimedItem(long themeId, int labelType) {
    this.themeId = themeId;
    this.labelType = labelType;
  }
}
