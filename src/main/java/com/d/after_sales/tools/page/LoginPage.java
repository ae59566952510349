/*
 * Login screen that restores remembered credentials and keeps the login button enabled only while
 * both fields are filled. On submit it first looks up a server host and then logs in. The host
 * lookup runs at most twice: a first call and one retry with isFirstTime false. After the retry,
 * login goes ahead whatever that call returned. A login counts only if the returned permission
 * list contains a fixed identifier. Then the credentials are saved or cleared according to the
 * remember-me box, the access token is stored in Constant, and MainPage replaces this page.
 */
package com.d.after_sales.tools.page;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;

import androidx.appcompat.widget.AppCompatEditText;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SPUtils;
import com.d.after_sales.tools.R;
import com.d.after_sales.tools.helper.CipherHelper;
import com.d.after_sales.tools.helper.SystemSettings;
import com.d.after_sales.tools.helper.Toaster;
import com.d.after_sales.tools.model.Constant;
import com.d.after_sales.tools.model.SuitableHost;
import com.d.after_sales.tools.model.parameter.LoginParameter;
import com.d.after_sales.tools.model.result.LoginResult;
import com.d.after_sales.tools.net.BaseResponse;
import com.d.after_sales.tools.net.RetrofitHelper;
import com.d.after_sales.tools.net.RxCallback;
import com.d.after_sales.tools.net.SchedulerTransformer;
import com.d.after_sales.tools.widget.ErrorPopup;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * 登录页面
 *
 */
public class LoginPage extends BasePage {
    // region : Start - Page Widget

    private AppCompatEditText etUsername;
    private AppCompatEditText etPassword;
    private CheckBox cbRememberMe;

    // endregion : End - Page Widget

    // region : Start - Assemble Page

    /**
     * 布局ID
     *
     * @return 页面布局ID
     */
    @Override
    protected int getPageLayoutId() {
        return R.layout.page_login;
    }

    /**
     * 设置页眉
     */
    @Override
    protected void assemblePageBar() {
        // 透状态栏 & 状态栏图标及字体颜色模式 & 隐藏状态栏 & 键盘检测
        ImmersionBar.with(this)
                .fullScreen(true)
                .statusBarDarkFont(true)
                .navigationBarColor(R.color.transparent)
                .navigationBarDarkIcon(true)
                .hideBar(BarHide.FLAG_SHOW_BAR)
                .keyboardEnable(true)
                .setOnKeyboardListener((isPopup, keyboardHeight) -> {
                    // The version footer is hidden while the soft keyboard is up and shown again
                    // when it closes.
                    displayPageFooter(!isPopup);
                })
                .init();
    }

    /**
     * 组装页面
     */
    @Override
    protected void assemblePageView() {
        // 获取控件
        etUsername = findViewById(R.id.et_login_username);
        etPassword = findViewById(R.id.et_login_password);
        cbRememberMe = findViewById(R.id.cb_login_remember_me);
        // Only the login button is wired here; its clicks reach onClick below.
        addViewClickListener(R.id.btn_login_ok);
    }

    /**
     * 组装页面数据
     */
    @Override
    protected void assemblePageData() {
        // 用户名处理
        String savedUsername = SPUtils.getInstance("Login").getString("Username", null);
        // The saved username is restored from the "Login" preferences, and the cursor is placed at
        // its end.
        if (!TextUtils.isEmpty(savedUsername)) {
            etUsername.setText(savedUsername);
            etUsername.setSelection(savedUsername.length());
        }
        // 密码处理
        String savedPassword = CipherHelper.keystoreDecrypt(SPUtils.getInstance("Login").getString("Password", null));
        // The password is stored through CipherHelper.keystoreEncrypt at login and decrypted here;
        // an empty result leaves the field blank.
        if (!TextUtils.isEmpty(savedPassword)) {
            etPassword.setText(savedPassword);
            etPassword.setSelection(savedPassword.length());
        }
        // 密码键盘输入完成事件
        etPassword.setOnEditorActionListener((view, actionID, event) -> {
            // Pressing Done on the password keyboard submits in the same way as the button.
            // Returning false lets the default editor action still run.
            if (actionID == EditorInfo.IME_ACTION_DONE) {
                onLoginClick();
            }
            return false;
        });
        // 用户名输入内容变化时刷新登录可用按钮
        etUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do Nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do Nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Checked after every edit so the button follows the current state of both fields.
                updateLoginButton();
            }
        });
        // 密码输入内容变化时刷新登录可用按钮
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do Nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do Nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same check as for the username, so clearing either field disables the button.
                updateLoginButton();
            }
        });
        // 刷新登录可用按钮
        updateLoginButton();

        // 提示关闭诊断工具
        showCloseDiagnosticApp();
    }

    // endregion : End - Assemble Page

    // region : Start - Click Event

    /**
     * 点击事件
     *
     * @param view 点击控件
     */
    @Override
    public void onClick(View view) {
        // 点击事件
        switch (view.getId()) {
            case R.id.btn_login_ok:
                // Routed through onLoginClick so the button and the keyboard Done action run the
                // same checks.
                onLoginClick();
                break;
        }
    }

    // endregion : End - Click Event

    // region : Start - Login Logic

    /**
     * 获取错误提示文本
     *
     * @param errorCode 错误码
     * @return 错误提示文本
     */
    @Override
    protected String getErrorTipsText(String errorCode) {
        // 错误码
        if (TextUtils.isEmpty(errorCode)) {
            // Known codes get their own message with the code placed in the string resource. Any
            // other code, including UNKNOWN for empty input, gets the common login error. APP_403
            // is produced in this page by requestLogin.
            errorCode = "UNKNOWN";
        }
        // 获取错误提示内容
        switch (errorCode) {
            case "SERVER_100402":
                errorCode = getString(R.string.error_login_100402, errorCode);
                break;
            case "APP_403":
                errorCode = getString(R.string.error_login_app_403, errorCode);
                break;
            default:
                errorCode = getString(R.string.error_login_common, errorCode);
                break;
        }
        // 返回错误内容
        return errorCode;
    }

    /**
     * 登录按钮点击事件
     */
    private void onLoginClick() {
        // 检查登录按钮是否可用
        if (!isLoginButtonEnable()) return;
        // 隐藏软键盘
        KeyboardUtils.hideSoftInput(this);
        // Each login attempt starts with a new host lookup using the first-time parameters.
        requestGetSuitableHost(true);
    }

    /**
     * 刷新登录可用按钮
     */
    protected void updateLoginButton() {
        // If the layout has no login button, there is nothing to update.
        if (findViewById(R.id.btn_login_ok) != null) {
            findViewById(R.id.btn_login_ok).setEnabled(isLoginButtonEnable());
        }
    }

    /**
     * 检查登录按钮是否可用
     *
     * @return 当前登录按钮是否可用
     */
    protected boolean isLoginButtonEnable() {
        // 检测控件
        return !TextUtils.isEmpty(etUsername.getText().toString()) &&
                !TextUtils.isEmpty(etPassword.getText().toString());
    }

    /**
     * 获取登录参数
     *
     * @return 登录参数信息
     */
    private LoginParameter getLoginParameter() {
        // 解析回传数据
        LoginParameter parameter = new LoginParameter();
        parameter.username = etUsername.getText().toString();
        // The password is sent as its MD5 hex digest, not as typed.
        parameter.password = EncryptUtils.encryptMD5ToString(etPassword.getText().toString());
        return parameter;
    }

    /**
     * 提示关闭诊断工具
     */
    protected void showCloseDiagnosticApp() {
        // 获取应用名称
        String appNameSetting = SystemSettings.getString("xtool_appname");
        // A non-empty xtool_appname system setting replaces the bundled diagnostic app name shown
        // in the warning.
        String appName = TextUtils.isEmpty(appNameSetting) ? getString(R.string.app_name_4_diagnostic) : appNameSetting;
        // 显示弹窗
        new ErrorPopup(this)
                .setShowIcon(true)
                .setIconResId(R.mipmap.ic_popup_warning)
                .setTipsText(getString(R.string.toast_close_diagnostic_app_tips, appName))
                .setButtonText(R.string.btn_ok)
                .showPopupWindow();
    }

    /**
     * 请求获取最合适的服务地址
     *
     * @param isFirstTime 是否第一次发起请求
     */
    protected void requestGetSuitableHost(boolean isFirstTime) {
        // 判断网络情况
        if (!NetworkUtils.isConnected()) {
            // Without a connection the attempt ends here with a toast, before any lookup or login.
            Toaster.show(R.string.toast_wifi_connect_please);
            return;
        }
        Map<String, Object> map = new HashMap<>();
        // Query options for the lookup: hardware id, UI language and time zone, plus tf and tfc.
        // On the first try these are 0 and empty; on the retry they are 1 and the value
        // Constant.getSuitableHost(true) returns.
        map.put("hwid", Constant.getHardwareID());
        map.put("lang", getString(R.string.app_culture));
        map.put("tf", isFirstTime ? 0 : 1);
        map.put("tfc", isFirstTime ? "" : Constant.getSuitableHost(true));
        map.put("tz", TimeZone.getDefault().getID());
        // The lookup URL is built from the host that isFirstTime selects, so the retry can go to a
        // different server than the first call.
        String baseUrl = Constant.getUrl(Constant.getSuitableHost(isFirstTime)) + "/padgdsvc/dev/region";
        // 获取数据源
        RetrofitHelper.getService().getSuitableHost(baseUrl, map)
                .compose(SchedulerTransformer.schedulers())
                .subscribe(new Observer<BaseResponse<SuitableHost>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        onLoadingShow();
                    }

                    @Override
                    public void onNext(BaseResponse<SuitableHost> response) {
                        // 成功
                        if (response.isSuccess() && response.data != null &&
                                !TextUtils.isEmpty(response.data.suitableHost)) {
                            // A non-empty suitableHost becomes the global base host, and
                            // RetrofitHelper is reset before the login request below is built.
                            Constant.BASE_HOST = response.data.suitableHost;
                            RetrofitHelper.reset();
                        }
                        // 判断是否需要重新获取
                        else if (isFirstTime) {
                            // An unusable first answer triggers one retry and skips login for now.
                            // An unusable answer to the retry falls through to login with the
                            // current host.
                            requestGetSuitableHost(false);
                            return;
                        }
                        // 请求登录
                        requestLogin();
                    }

                    @Override
                    public void onError(Throwable t) {
                        // 判断是否需要重新获取
                        if (!isFirstTime) {
                            requestLogin();
                            return;
                        }
                        requestGetSuitableHost(false);
                    }

                    @Override
                    public void onComplete() {
                        // Do Nothing
                    }
                });
    }

    /**
     * 请求登录
     */
    private void requestLogin() {
        // 判断网络情况
        if (!NetworkUtils.isConnected()) {
            // Checked again because login can run after a retry, when the connection may have
            // dropped.
            Toaster.show(R.string.toast_wifi_connect_please);
            return;
        }
        // 登录
        pageLoadingStringId = R.string.toast_loading;
        // getLoginParameter reads both fields at the moment the request is built.
        RetrofitHelper.getService().login(getLoginParameter())
                .compose(SchedulerTransformer.schedulers())
                .subscribe(new RxCallback<BaseResponse<LoginResult>>(this) {
                    @Override
                    public void onSuccess(BaseResponse<LoginResult> response) {
                        // 判断是否有本应用的操作权限
                        if (response.data == null || response.data.permissions == null ||
                                !ArrayUtils.contains(response.data.permissions, "9be83b7a6c404886a0f40ce76b44d9e4")) {
                            // Missing data, or a permission list without this app's identifier, is
                            // reported as APP_403. getErrorTipsText maps that code to its own
                            // message, and the user stays on this page.
                            onErrorShow("APP_403", "No permission to operate this app.");
                            return;
                        }
                        // 保存登录信息
                        if (cbRememberMe != null && cbRememberMe.isChecked() &&
                                etUsername != null && etPassword != null) {
                            // With remember-me checked, the username is saved as typed and the
                            // password through CipherHelper.keystoreEncrypt, which matches the
                            // decrypt call in assemblePageData.
                            SPUtils.getInstance("Login").put("Username", etUsername.getText().toString());
                            SPUtils.getInstance("Login").put("Password", CipherHelper.keystoreEncrypt(etPassword.getText().toString()));
                        }
                        // 清除登录信息
                        else {
                            // Otherwise the whole Login preference file is cleared, which forgets
                            // any earlier saved credentials.
                            SPUtils.getInstance("Login").clear();
                        }
                        // 跳转主页
                        Constant.ACCESS_TOKEN_VALUE = response.data.accessToken;
                        // The access token is stored in Constant before MainPage starts, and this
                        // page finishes so that Back does not return to login.
                        ActivityUtils.startActivity(MainPage.class);
                        finish();
                    }
                });
    }

    // endregion : End - Login Logic
}
