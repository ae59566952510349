/*
 * Adapts an RxJava observer so that each request shows a loading indicator on subscribe and hides
 * it on completion or error. Failures reach the listener as a short code plus a message. A
 * response that is a BaseResponse reporting failure is sent to the listener; every other response
 * goes to onSuccess.
 */
package com.d.after_sales.tools.net;

import java.io.IOException;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import retrofit2.HttpException;

/**
 * 网络请求回调：订阅时显示Loading，结束时隐藏；服务器错误码及请求失败交给onErrorShow
 *
 * @param <T> 响应类型
 */
public abstract class RxCallback<T> implements Observer<T> {

    public interface OnRxCallbackPopupListener {
        void onLoadingShow();

        void onLoadingHide();

        void onErrorShow(String errorCode, String errorMsg);
    }

    private final OnRxCallbackPopupListener mListener;

    public RxCallback(OnRxCallbackPopupListener listener) {
        mListener = listener;
    }

    public abstract void onSuccess(T response);

    @Override
    public void onSubscribe(Disposable d) {
        if (mListener != null) {
            mListener.onLoadingShow();
        }
    }

    @Override
    public void onNext(T response) {
        // A failed BaseResponse becomes a code such as "SERVER_100402", and onSuccess is skipped.
        // With no listener, such a response reaches neither side.
        if (response instanceof BaseResponse && !((BaseResponse<?>) response).isSuccess()) {
            BaseResponse<?> baseResponse = (BaseResponse<?>) response;
            if (mListener != null) {
                mListener.onLoadingHide();
                mListener.onErrorShow("SERVER_" + baseResponse.code, baseResponse.msg);
            }
            return;
        }
        onSuccess(response);
    }

    @Override
    public void onError(Throwable e) {
        if (mListener != null) {
            mListener.onLoadingHide();
            String errorCode;
            // An HTTP 404 becomes "HTTP_404". IO failures, such as a refused connection, become
            // "NETWORK_ERROR".
            if (e instanceof HttpException) {
                errorCode = "HTTP_" + ((HttpException) e).code();
            } else if (e instanceof IOException) {
                errorCode = "NETWORK_ERROR";
            } else {
                errorCode = "UNKNOWN";
            }
            mListener.onErrorShow(errorCode, e.getMessage());
        }
    }

    @Override
    public void onComplete() {
        if (mListener != null) {
            mListener.onLoadingHide();
        }
    }
}
