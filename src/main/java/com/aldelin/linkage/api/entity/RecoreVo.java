package com.aldelin.linkage.api.entity;

import java.io.Serializable;

/**
 * An exchange record paired with its product image paths.
 */
public class RecoreVo implements Serializable{
    private static final long serialVersionUID = 1L;

    public ExchangeRecord exchangeRecord;
    public String androidGoodsUrl;//	string	否	商品详情图片路径
    public String androidThumbnailImgUrl;//	String	是	商品缩略图路径
}
