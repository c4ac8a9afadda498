/*
 * Generic page of results: rows holds this page's items, page its number, total the page count and
 * records the overall item count.
 */
package com.aldelin.linkage.api.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 标准结果
 *
 * @param <E> 业务数据
 */
public class PageEntity<E> implements Serializable {

    public static final long serialVersionUID = 1L;

    /**
     * 请求数据
     */
    public List<E> rows;

    /**
     * 当前请求页码
     */
    public int page;

    /**
     * 当前请求页码总数
     */
    public int total;

    /**
     * 总记录
     */
    public int records;
}
