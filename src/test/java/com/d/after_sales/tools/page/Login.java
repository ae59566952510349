package com.d.after_sales.tools.page;

import static org.junit.Assert.assertTrue;

import com.d.after_sales.tools.R;
import com.d.after_sales.tools.stub.Screen;

/** Test helper: logs in through LoginPage as a technician and lands on MainPage. */
public final class Login {

    private Login() {
    }

    public static MainPage asTechnician() {
        Screen.open(LoginPage.class, null);
        Screen.type(R.id.et_login_username, "tech");
        Screen.type(R.id.et_login_password, "tech1234");
        Screen.click(R.id.btn_login_ok);
        assertTrue(Screen.waitFor(() -> Screen.follow() || Screen.page() instanceof MainPage));
        return (MainPage) Screen.page();
    }
}
