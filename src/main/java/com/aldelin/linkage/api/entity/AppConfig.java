/*
 * Serializable app configuration that carries only a navigation image string.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;

public class AppConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    public String navigationImg;
}
