/*
 * Drives the login screen end to end against the stub ticket service, on a phone with permissions
 * granted. Launching the app opens the login screen. Empty fields, an empty host and a host
 * without a scheme are rejected with toasts, and the service refuses a wrong password. The back
 * key does not leave the screen, and the typed host is saved. A correct login finishes the screen
 * and caches the account. Each test starts a fresh harness and stops its service process
 * afterwards.
 */
package com.dornenex.www.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dornenex.www.ticket.activity.HomeActivity;
import com.dornenex.www.ticket.activity.LoginActivity;
import com.dornenex.www.ticket.data.Config;
import com.dornenex.www.ticket.data.Member;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private AppHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness(Config.DeviceType.MobilePhone, true);
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    private static void awaitToast(String text) {
        // Polls through AppHarness.await, which idles the main looper, so toasts posted after a
        // network reply are seen.
        AppHarness.await(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginChecksFieldsSavesHostAndLogsIn() {
        ActivityController<HomeActivity> home = AppHarness.launch();
        LoginActivity login = AppHarness.loginScreen(home).get();

        AppHarness.type(login, "", AppHarness.PASSWORD, harness.host);
        awaitToast("用户名或密码不能为空");
        AppHarness.type(login, AppHarness.ACCOUNT, AppHarness.PASSWORD, "");
        awaitToast("请填写服务端地址");
        AppHarness.type(login, AppHarness.ACCOUNT, AppHarness.PASSWORD, "127.0.0.1:8080");
        awaitToast("请填写正确的服务端地址");
        // Still only one route call, so none of the three invalid inputs reached the service.
        assertEquals(1, harness.count("/api/app/route"));

        AppHarness.type(login, AppHarness.ACCOUNT, "wrong", harness.host);
        awaitToast("帐号或密码错误");
        login.onBackPressed();
        // Back is refused on the login screen, so the home screen cannot be reached without
        // logging in.
        assertFalse(login.isFinishing());
        // The host is stored even though that login attempt failed.
        assertEquals(harness.host, Config.getSystemConfig(login, "service_host").get("value"));

        AppHarness.type(login, AppHarness.ACCOUNT, AppHarness.PASSWORD, harness.host);
        AppHarness.await("login", login::isFinishing);
        assertEquals(AppHarness.ACCOUNT, Member.instance(login).getCachedMember().get("account"));
    }
}
