/*
 * Serializable sign record holding an address and a creation date, both as strings.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

public class HistorySignEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public String address;
    public String createDate;
}
