package com.aldelin.linkage.event;

import com.aldelin.mobilelibrary.c.EventMessage;

/**
 * The user's points and rank in a department.
 */
public class Order implements EventMessage{
  public String  departmentNo;
  public int points;
  public int rank;
}
