package com.aldelin.linkage.event;

import com.aldelin.linkage.api.entity.TopicVo;

/**
 * Wraps one TopicVo in a final field, fixed at construction.
 */
public class TopicHolder {

    public final TopicVo topic;

    public TopicHolder(TopicVo topic) {
        this.topic = topic;
    }

}
