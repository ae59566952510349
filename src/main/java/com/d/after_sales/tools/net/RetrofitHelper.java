/*
 * Builds and caches one Retrofit service on OkHttp, with Gson parsing and RxJava 2 call adapters,
 * aimed at the URL of Constant.BASE_HOST as it stands at first use. Code that changes that host
 * must call reset, and the next getService then builds a fresh service.
 */
package com.d.after_sales.tools.net;

import com.d.after_sales.tools.model.Constant;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 网络请求服务，基于Constant.BASE_HOST创建一次
 */
public class RetrofitHelper {

    private static RetrofitService sService;

    public static synchronized RetrofitService getService() {
        if (sService == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            sService = new Retrofit.Builder()
                    .baseUrl(Constant.getUrl(Constant.BASE_HOST) + "/")
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(RetrofitService.class);
        }
        return sService;
    }

    /**
     * 服务器地址变更后重建服务
     */
    public static synchronized void reset() {
        sService = null;
    }
}
