package com.aldelin.linkage.event;

import com.aldelin.mobilelibrary.c.EventMessage;

/**
 * Event message carrying a single mutable on/off value.
 */
public class Flag implements EventMessage {
    public boolean enabled;
}
