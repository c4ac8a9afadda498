package com.aldelin.linkage.event;

/**
 * The working area changed. It carries no fields.
 */
public class AreaChangedEvent {
}
