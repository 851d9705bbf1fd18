/*
 * Carries one integer store id, readable only through its getter.
 */
package com.telnorio.doctor.bean;

/**
 * 网页 cookie storeInfo 中的门店信息
 */
public class StoreInfoBean {

    private int storeId;

    public int getStoreId() {
        return storeId;
    }
}
