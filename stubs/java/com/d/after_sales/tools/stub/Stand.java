/*
 * Sets up the stand-ins for the start and the tests (not part of the app): the after-sales
 * server stand-in on 127.0.0.1, started once and reset each time, with the app's server host
 * settings pointed at it.
 */
package com.d.after_sales.tools.stub;

import android.provider.Settings;

import com.d.after_sales.tools.model.Constant;
import com.d.after_sales.tools.net.RetrofitHelper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

public final class Stand {

    private static AfterSalesServer server;

    private Stand() {
    }

    /** The server stand-in, fresh from its data file, with the app pointed at it. */
    public static AfterSalesServer server() throws IOException {
        if (server == null) {
            server = new AfterSalesServer(0);
        } else {
            server.reset();
        }
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Constant.SETTING_HOST, server.host());
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Constant.SETTING_SECOND_HOST, server.host());
        Constant.BASE_HOST = server.host();
        Constant.ACCESS_TOKEN_VALUE = null;
        RetrofitHelper.reset();
        return server;
    }
}
