/*
 * Marker type: the handler in EventManager forwards only objects that implement it to the bus.
 */
package com.aldelin.mobilelibrary.c;

public interface EventMessage {
}
