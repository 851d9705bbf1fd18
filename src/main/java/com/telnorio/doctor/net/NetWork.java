/*
 * Fetches a store's screensaver content on a background thread and stores the result locally
 * instead of returning it. On a successful reply whose body code is 200, the saved media are
 * deleted and replaced with the file addresses from every screen entry. A marquee line built from
 * the visit records is also written to shared preferences under "marquee". The method returns at
 * once; callers see results only through SaveUtils and SharedUtil, and failures are only printed.
 */
package com.telnorio.doctor.net;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telnorio.doctor.bean.ScreenBean;
import com.telnorio.doctor.utils.SaveUtils;
import com.telnorio.doctor.utils.SharedUtil;
import com.telnorio.doctor.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络请求方法
 */
public class NetWork {

    /**
     * The token is sent as a Bearer Authorization header; for example, storeId 12 with version 1.0
     * gives BANNER_URL + "12&plat=2&appversion=1.0".
     */
    public static void getPingBaoInfo(final Context context, String token, int storeId) {
        // Each call builds a new client with its own pool, allowing 10 s to connect or write and
        // 30 s to read.
        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS).build();

        String url = Api.BANNER_URL + storeId + "&plat=2&appversion=" + Utils.getAPPVersion(context);

        final Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + token)
                .build();

        // execute() blocks, so it runs on a new thread; on the Android main thread it would throw
        // NetworkOnMainThreadException.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 开始请求
                    Response response = okHttpClient.newCall(request).execute();
                    // Non-2xx replies are closed and dropped, with no retry and no change to saved
                    // data.
                    if (response.isSuccessful()){

                        String json = null;
                        if (response.body() != null){
                            // string() reads the whole body into memory and can be called only
                            // once per response.
                            json =  response.body().string();
                        }

                        if (json != null){
                            final ScreenBean screenBean = new Gson().fromJson
                                    (json, ScreenBean.class);
                            // Both the HTTP status and the body's own code must succeed. The
                            // delete then runs before data and the list are checked, so a 200
                            // reply with no screens still triggers it.
                            if (screenBean != null &&
                                    screenBean.getCode() == 200){
                                // 删除原有数据
                                SaveUtils.deleteDirectory(context);

                                ScreenBean.DataBean data = screenBean.getData();
                                if (data != null){
                                    List<ScreenBean.DataBean.ScreenListBean> screenList =
                                            data.getScreenList();

                                    if (screenList != null && screenList.size() > 0){

                                        List<String> bannerList = new ArrayList<>();

                                        for (int i = 0; i < screenList.size(); i++) {
                                            // 每项包含以逗号分隔的多个文件地址
                                            String screenDocument = screenList.get(i)
                                                    .getScreenDocument();

                                            // For example, "a.jpg,b.mp4" adds two addresses, and
                                            // entries from every screen are flattened in order.
                                            // split drops trailing empty strings but keeps inner
                                            // ones, so "a,,b" also adds "".
                                            bannerList.addAll(Arrays.asList(screenDocument.split(",")));
                                        }

                                        // Called once with the combined list, and only when at
                                        // least one screen entry exists.
                                        SaveUtils.saveImageOrMp4(context, bannerList);
                                    }


                                    List<ScreenBean.DataBean.VisitRecordListBean> visitRecordList
                                            = data.getVisitRecordList();
                                    // With no visit records, the previous "marquee" value is left
                                    // untouched rather than cleared.
                                    if (visitRecordList != null && visitRecordList.size() > 0) {

                                        StringBuilder stringBuilder = new StringBuilder();
                                        for (ScreenBean.DataBean.VisitRecordListBean bean :
                                                visitRecordList) {
                                            // Each record becomes "time        name        age
                                            // phone        |        " with eight-space gaps, and
                                            // records are joined without newlines into one
                                            // scrolling line.
                                            stringBuilder.append(bean.getCreateTime()).append
                                                    ("        ")
                                                    .append(bean.getUname()).append("        ")
                                                    .append(bean.getAge()).append("        ")
                                                    .append(bean.getTelphone()).append("        ")
                                                    .append("|        ");
                                        }
                                        SharedUtil.setString(context,"marquee",String.valueOf
                                                (stringBuilder));
                                    }
                                }
                            }
                        }
                    } else {
                        response.close();
                    }

                } catch (IOException | JsonSyntaxException e) {
                    // Network, read and parse errors are only logged; the caller is never told.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
