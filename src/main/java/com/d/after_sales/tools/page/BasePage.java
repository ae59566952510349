/*
 * Abstract base activity that builds each page in a fixed order, shows loading and error popups
 * for RxCallback, and checks for and downloads app updates. onCreate sets the layout from
 * getPageLayoutId and then calls the bar, view, data and footer hooks in that order, so subclasses
 * can look up views only after the layout is set. The version footer triggers onCheckNewVersion.
 * That method asks the server for the latest package URL, compares the version number embedded in
 * it with the installed one, and passes a newer package to onResourceDownload. The download writes
 * to app-specific external storage on an IO thread and reports progress to DownloadPopup on the
 * main thread; onDestroy disposes it.
 */
package com.d.after_sales.tools.page;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.d.after_sales.tools.R;
import com.d.after_sales.tools.helper.Logger;
import com.d.after_sales.tools.helper.Toaster;
import com.d.after_sales.tools.model.DownloadInfo;
import com.d.after_sales.tools.net.BaseResponse;
import com.d.after_sales.tools.net.RetrofitHelper;
import com.d.after_sales.tools.net.RxCallback;
import com.d.after_sales.tools.net.SchedulerTransformer;
import com.d.after_sales.tools.widget.DownloadPopup;
import com.d.after_sales.tools.widget.ErrorPopup;
import com.d.after_sales.tools.widget.LoadingPopup;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 页面抽象类
 */
public abstract class BasePage
        extends AppCompatActivity
        implements View.OnClickListener, RxCallback.OnRxCallbackPopupListener {

    protected static final String TAG = BasePage.class.getSimpleName();

    /**
     * 加载Loading资源字符串ID
     */
    protected int pageLoadingStringId;
    /**
     * Loading弹出框
     */
    protected LoadingPopup mLoadingPopup;
    /**
     * 下载进度弹出框
     */
    protected DownloadPopup mDownloadPopup;
    /**
     * 资源下载订阅
     */
    private Disposable mDownloadDisposable;
    /**
     * 错误提示弹出框
     */
    protected ErrorPopup mErrorPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The hooks run in this order because assemblePageData in subclasses relies on widgets
        // assigned in assemblePageView, and the footer is set up last.
        super.onCreate(savedInstanceState);
        // 设置布局
        setContentView(getPageLayoutId());
        // 组装页面标题栏
        assemblePageBar();
        // 组装页面控件
        assemblePageView();
        // 组装页面数据
        assemblePageData();
        // 组装页面尾部
        assemblePageFooter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 页面销毁时取消资源下载
        if (mDownloadDisposable != null) {
            // Disposing stops the copy loop in onResourceDownload, which checks emitter.isDisposed
            // before each read, so writing stops once the activity is gone.
            mDownloadDisposable.dispose();
        }
    }

    // region : Start - Page Component

    /**
     * 添加页面控件对应点击事件
     *
     * @param views 要添加点击事件的控件组id
     */
    protected void addViewClickListener(@IdRes int... views) {
        // A null or empty id list is ignored. Ids not found in the current layout are skipped
        // instead of failing, and each view that is found sends its clicks to this page's onClick.
        if (views == null || views.length == 0) return;
        for (int id : views) {
            if (findViewById(id) == null) continue;
            findViewById(id).setOnClickListener(this::onClick);
        }
    }

    // endregion : End - Page Component
    // region : Start - Page Footer

    /**
     * 组装页面尾部
     */
    protected void assemblePageFooter() {
        // 间或不需要设置页脚的页面
        if (this.findViewById(R.id.tv_app_version) == null) return;
        // 显示应用程序版本号
        ((AppCompatTextView) this.findViewById(R.id.tv_app_version))
                .setText(getString(R.string.text_app_version, AppUtils.getAppVersionName()));
        // 点击版本号检查更新
        this.findViewById(R.id.tv_app_version).setOnClickListener(view -> onCheckNewVersion());
    }

    /**
     * 显示/隐藏页面尾部
     *
     * @param isShow 是否显示页面尾部
     */
    protected void displayPageFooter(boolean isShow) {
        // 间或不需要设置页脚的页面
        if (this.findViewById(R.id.tv_app_version) == null) return;
        // 显示/隐藏应用程序版本号
        this.findViewById(R.id.tv_app_version).setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    // endregion : End - Page Footer
    // region : Start - Page Status Popup

    /**
     * 弹出Loading框
     */
    @Override
    public void onLoadingShow() {
        // The popup is created on first use and reused afterwards. Its text is refreshed on each
        // call from getPageLoadingTextResId, so a pageLoadingStringId set before a request takes
        // effect.
        if (mLoadingPopup == null) {
            mLoadingPopup = new LoadingPopup(this);
        }
        // 设置提示内容
        mLoadingPopup.setLoadingText(getPageLoadingTextResId());
        // 显示弹窗
        mLoadingPopup.showPopupWindow();
    }

    /**
     * 隐藏Loading框
     */
    @Override
    public void onLoadingHide() {
        // Does nothing when no loading popup has been created yet or it is already hidden.
        if (mLoadingPopup != null && mLoadingPopup.isShowing()) {
            mLoadingPopup.dismiss(true);
        }
    }

    /**
     * 弹出错误提示框
     *
     * @param errorCode 错误码
     * @param errorMsg  错误描述信息
     */
    @Override
    public void onErrorShow(String errorCode, String errorMsg) {
        Logger.ee("ErrorShow: %s|%s", errorCode, errorMsg);
        // When online, the error code is turned into text by getErrorTipsText, which subclasses
        // override. When offline, the error details are replaced by a network warning whose button
        // goes to onClick, so the subclass decides what that button does. A new popup is built on
        // every call and replaces the previous reference in mErrorPopup.
        if (NetworkUtils.isConnected()) {
            mErrorPopup = new ErrorPopup(this)
                    .setShowIcon(true)
                    .setIconResId(R.mipmap.ic_popup_error)
                    .setTipsText(getErrorTipsText(errorCode))
                    .setButtonText(R.string.btn_ok)
                    .setBtnClickListener(null);
        } else {
            mErrorPopup = new ErrorPopup(this)
                    .setShowIcon(true)
                    .setIconResId(R.mipmap.ic_popup_warning)
                    .setTipsText(R.string.toast_network_disconnect)
                    .setButtonText(R.string.btn_network_setting)
                    .setBtnClickListener(this::onClick);
        }
        // 显示弹窗
        mErrorPopup.showPopupWindow();
    }

    /**
     * 获取Loading显示的资源ID
     *
     * @return Loading提示资源ID
     */
    protected int getPageLoadingTextResId() {
        // For example, with pageLoadingStringId left at 0, the generic R.string.toast_loading text
        // is used.
        return pageLoadingStringId <= 0 ? R.string.toast_loading : pageLoadingStringId;
    }

    /**
     * 获取错误提示内容
     *
     * @param errorCode 错误码
     * @return 错误提示内容
     */
    protected String getErrorTipsText(String errorCode) {
        // 错误码
        if (TextUtils.isEmpty(errorCode)) {
            // The base version shows the raw code, or UNKNOWN for a null or empty code; LoginPage
            // overrides this method to map codes to messages.
            errorCode = "UNKNOWN";
        }
        // 返回错误内容
        return errorCode;
    }

    // endregion : End - Page Status Popup
    // region : Start - Download

    /**
     * 检查更新
     */
    protected void onCheckNewVersion() {
        // 判断网络情况
        if (!NetworkUtils.isConnected()) {
            // Without a connection the check ends with a toast and no request is sent.
            Toaster.show(R.string.toast_wifi_connect_please);
            return;
        }
        // 获取更新资源
        pageLoadingStringId = R.string.toast_loading;
        // Asks the server for the download URL of the latest package under this fixed resource
        // code; RxCallback gets this page as its popup listener.
        RetrofitHelper.getService().getResourceDownloadUrl("X2_APP_AND")
                .compose(SchedulerTransformer.schedulers())
                .subscribe(new RxCallback<BaseResponse<String>>(this) {

                    @Override
                    public void onSuccess(BaseResponse<String> response) {
                        // 解析下载URL信息
                        String resUrl = response.data;
                        DownloadInfo resInfo = null;
                        try {
                            String resCode = "X2_APP_AND";
                            // The version code is the text between the last "_C" and the last dot;
                            // for a URL ending in "pkg_C120.apk" it gives "120". A null URL, or a
                            // segment that is not a number, throws here. The exception is
                            // swallowed and leaves resInfo null.
                            String resVerCode = resUrl.substring(resUrl.lastIndexOf("_C") + 2, resUrl.lastIndexOf("."));
                            // 解析版本大小
                            if (AppUtils.getAppVersionCode() < Integer.parseInt(resVerCode)) {
                                resInfo = new DownloadInfo();
                                resInfo.resCode = resCode;
                                resInfo.downloadUrl = resUrl;
                                // The file name is everything after the last slash, for example
                                // pkg_C120.apk. onResourceDownload uses it as the local file name.
                                resInfo.resName = resUrl.substring(resUrl.lastIndexOf("/") + 1);
                            }
                        } catch (Exception ignored) {
                        }
                        // 判断版本更新
                        if (resInfo == null) {
                            // Reached both when the installed version is not older than the
                            // server's and when the URL could not be parsed.
                            Toaster.show(R.string.toast_no_new_version_app);
                            return;
                        }
                        // 删除旧的下载弹窗
                        if (mDownloadPopup != null) {
                            // Any earlier popup is dismissed first, so only one download popup is
                            // tracked at a time.
                            mDownloadPopup.dismiss();
                            mDownloadPopup = null;
                        }
                        // 显示下载提示
                        mDownloadPopup = new DownloadPopup(BasePage.this).setBtnClickListener((view) -> {
                            // The popup's button reruns the whole check, asking the server again
                            // before it downloads again.
                            onCheckNewVersion();
                        });
                        // 显示弹窗
                        mDownloadPopup.showPopupWindow();
                        // 资源下载
                        onResourceDownload(resInfo);
                    }

                });
    }

    /**
     * 网络资源文件下载
     *
     * @param res 资源下载信息
     */
    protected void onResourceDownload(DownloadInfo res) {
        // The raw body is fetched and copied on IO threads. Each progress snapshot is then
        // delivered on the main thread to the observer below.
        RetrofitHelper.getService().download(res.downloadUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(responseBody -> Observable.<DownloadInfo>create(emitter -> {
                    InputStream is = null;
                    FileOutputStream fos = null;
                    try {
                        // Starts at -1 so the first chunk always emits an event, even at 0
                        // percent.
                        int progress = -1;
                        long startTime = System.currentTimeMillis();
                        // Read buffer of 8 KB.
                        byte[] bt = new byte[1024 * 8];
                        File apkFile;
                        // 下载的文件大小
                        long total = responseBody.contentLength();
                        long current = 0;

                        is = responseBody.byteStream();
                        // Saved under the app-specific external files directory with the name
                        // taken from the URL, replacing any file with that name. localPath and
                        // total are written into the same DownloadInfo object that every event
                        // carries.
                        apkFile = new File(getExternalFilesDir(null), res.resName);
                        res.localPath = apkFile.getAbsolutePath();
                        res.total = total;

                        fos = new FileOutputStream(apkFile);
                        int len;
                        // Checking isDisposed before each read lets onDestroy stop the copy
                        // between chunks.
                        while (!emitter.isDisposed() && (len = is.read(bt)) != -1) {
                            fos.write(bt, 0, len);
                            current += len;
                            // Percentage from bytes written so far; for example, 409600 of 4096000
                            // bytes gives 10.
                            int newProgress = (int) ((100 * current) / total);
                            // 文件下载的速度
                            long downloadTime = (System.currentTimeMillis() - startTime) / 1000;
                            // Elapsed whole seconds, raised to 1 during the first second so the
                            // speed calculation never divides by zero. The speed is in bytes per
                            // second.
                            downloadTime = downloadTime == 0 ? 1 : downloadTime;
                            long nowSpeed = current / downloadTime;
                            // An event is emitted only when the whole-number percentage changes,
                            // which limits UI updates to one per percent step rather than one per
                            // chunk.
                            if (newProgress != progress) {
                                progress = newProgress;
                                res.speed = nowSpeed;
                                res.progress = progress;
                                res.current = current;
                                // 如果下载完成
                                if (progress == 100) {
                                    // Status 1 marks the download as finished; onComplete also
                                    // sets status 1 on the same object.
                                    res.status = 1;
                                }
                                // 订阅者发射一个事件，以参数的形式提供给订阅者
                                emitter.onNext(res);
                            }
                        }
                        // The file is flushed before completion is signalled.
                        fos.flush();
                        // 订阅者完成
                        emitter.onComplete();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A read or write failure becomes an error event, which sets the popup's
                        // status to -1.
                        emitter.onError(e);
                    } finally {
                        try {
                            // The streams are closed on both success and failure; a failure while
                            // closing is only printed.
                            if (fos != null) fos.close();
                            if (is != null) is.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DownloadInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so that onDestroy can cancel the download.
                        mDownloadDisposable = d;
                    }

                    @Override
                    public void onNext(DownloadInfo data) {
                        // Updates are dropped once the popup has been dismissed, but the download
                        // itself keeps running.
                        if (mDownloadPopup != null && mDownloadPopup.isShowing()) {
                            mDownloadPopup.update(data);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (mDownloadPopup != null && mDownloadPopup.isShowing()) {
                            // Status -1 marks a failure. res is the same object the stream was
                            // updating, so it still carries the last progress values.
                            res.status = -1;
                            mDownloadPopup.update(res);
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (res == null) return;
                        if (mDownloadPopup != null && mDownloadPopup.isShowing()) {
                            // Completion forces status 1 even if the last emitted percentage was
                            // below 100.
                            res.status = 1;
                            mDownloadPopup.update(res);
                        }
                    }
                });
    }

    // endregion : End - Download
    // region : Start - Abstract Method

    /**
     * 布局ID
     *
     * @return 页面布局ID
     */
    protected abstract int getPageLayoutId();

    /**
     * 组装页面标题栏
     */
    protected abstract void assemblePageBar();

    /**
     * 组装页面控件
     */
    protected abstract void assemblePageView();

    /**
     * 组装页面数据
     */
    protected abstract void assemblePageData();

    /**
     * 点击事件
     *
     * @param view 点击控件
     */
    @Override
    public void onClick(View view) {
    }

    // endregion : End - Abstract Method
}
