package com.telnorio.doctor.net;

/**
 * 网络请求Url方法
 */
public class Api {

    /***************************** Api  **********************************/
    // 网页URL
    public static String WEB_URL = "https://h5.medstore.example?plat=2&appversion=";

    /***************************** 屏保  **********************************/
    // 屏保获取Banner
    public static String BANNER_URL = "https://api.medstore" +
            ".example/webrtc-store/interface/store/screen/protect/list?storeId=";

}
