/*
 * Makes an observable subscribe on RxJava's IO scheduler and deliver its events on the Android
 * main thread, for use with compose.
 */
package com.d.after_sales.tools.net;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 在IO线程请求，在主线程回调
 */
public class SchedulerTransformer {

    public static <T> ObservableTransformer<T, T> schedulers() {
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
