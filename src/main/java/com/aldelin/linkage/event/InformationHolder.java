package com.aldelin.linkage.event;

import com.aldelin.linkage.api.entity.InformationVo;

/**
 * Wraps one InformationVo in a final field so it travels as a single object; the reference is
 * fixed at construction.
 */
public class InformationHolder {
    public final InformationVo information;

    public InformationHolder(InformationVo information) {
        this.information = information;
    }

}
