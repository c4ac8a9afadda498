package com.aldelin.linkage.event;

import com.aldelin.mobilelibrary.c.EventMessage;

/**
 * Event carrying an order number, a quantity and a status.
 */
public class Order implements EventMessage{
  public String  orderNo;
  public int quantity;
  public int status;
}
