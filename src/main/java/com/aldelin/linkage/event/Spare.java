package com.aldelin.linkage.event;

/**
 * Empty class with no state; only its type carries meaning for whoever receives it.
 */
public class Spare {
}
