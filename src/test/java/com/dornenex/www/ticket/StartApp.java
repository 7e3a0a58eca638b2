/*
 * Launches the app from its launcher and prints each screen's state rather than asserting it, so a
 * run shows how the app behaves against a real service. The steps must run in order: AppHarness
 * resets the process before launch, permissions are granted before their result is delivered, and
 * the scan service is started before any bytes reach the scan head. If no account is given, or the
 * login fails, the run ends after the login screen.
 */
package com.dornenex.www.ticket;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.posapi.PosApi;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dornenex.www.ticket.activity.HomeActivity;
import com.dornenex.www.ticket.activity.LoginActivity;
import com.dornenex.www.ticket.service.HandSet5501ScanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

/**
 * The start, not a test: runs the app (a 5501 handset) under Robolectric, its host here, through
 * the manifest's launcher against the ticket service at -Dticket.host, which also serves as the
 * HTTP proxy to the release service, and prints what the user sees. It answers Allow to the
 * permission request; -Dticket.account and -Dticket.password log in, -Dticket.code is scanned.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Wraps each report in corner brackets so it stands out among Robolectric's own output.
     */
    private static void show(String what) {
        System.out.println("【" + what + "】");
    }

    /**
     * Reports the label of the checked bottom tab, the title, and the latest toast text, which is
     * null when no toast has shown.
     */
    private static void showHome(HomeActivity home) {
        RadioGroup tabs = home.findViewById(R.id.home_radio_button_group);
        show("首页 " + ((RadioButton) home.findViewById(tabs.getCheckedRadioButtonId())).getText()
                + " 标签 | 标题：" + AppHarness.title(home) + " | 提示：" + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void start() throws Exception {
        URL host = new URL(System.getProperty("ticket.host", "http://127.0.0.1:8080"));
        System.setProperty("http.proxyHost", host.getHost());
        System.setProperty("http.proxyPort", String.valueOf(host.getPort()));
        AppHarness.newProcess();

        ActivityController<HomeActivity> home = AppHarness.launch();
        shadowOf(Looper.getMainLooper()).idle();
        showHome(home.get());
        show("权限申请：" + String.join("、", shadowOf(home.get()).getLastRequestedPermission().requestedPermissions) + " → 允许");
        // Takes the screen that launch started for a result off the queue, so the check below sees
        // only what the permission answer starts.
        shadowOf(home.get()).getNextStartedActivityForResult();
        // Grants the permissions in the shadow first, so the app's own permission checks agree
        // with the result passed next.
        AppHarness.grantPermissions();
        home.get().onRequestPermissionsResult(101, AppHarness.PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Gives background work started by the answer a second before the main looper is drained.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        // A further screen started for a result after the grant means nobody is logged in, so the
        // login path is taken.
        if (shadowOf(home.get()).peekNextStartedActivityForResult() != null) {
            ActivityController<LoginActivity> login = AppHarness.loginScreen(home);
            show("登录界面 IMEI：" + AppHarness.text(login.get(), R.id.dev_imei)
                    + " | 服务端地址：" + AppHarness.text(login.get(), R.id.setservice_service_host));
            String account = System.getProperty("ticket.account");
            if (account == null)
                return;
            // The toast count is taken before typing, so the wait below treats any new toast as
            // the login's answer.
            int toasts = ShadowToast.shownToastCount();
            AppHarness.type(login.get(), account, System.getProperty("ticket.password", ""), host.toString());
            AppHarness.await("登录结果", () -> login.get().isFinishing() || ShadowToast.shownToastCount() > toasts);
            show(login.get().isFinishing() ? "登录成功" : "登录失败：" + ShadowToast.getTextOfLatestToast());
            if (!login.get().isFinishing())
                return;
            // Restarting the home screen after the login screen closes shows it in its logged-in
            // state.
            home.restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
            showHome(home.get());
        }

        String code = System.getProperty("ticket.code");
        if (code != null) {
            // Robolectric only records that the app started the scan service, so the service is
            // built and started here.
            Intent scanService = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Robolectric.buildService(HandSet5501ScanService.class, scanService).create().startCommand(0, 1);
            // The code ends in CR/LF, because the scan head's bytes are split into codes at that
            // end.
            PosApi.getInstance(home.get()).scanHeadInput((code + "\r\n").getBytes());
            AppHarness.await("验票结果", () -> !AppHarness.result(home.get()).isEmpty() && !AppHarness.result(home.get()).startsWith("验证中"));
            // Keeps only the first word: a result such as 验证成功 ff00ff00 prints as 验证成功.
            StringBuilder shown = new StringBuilder("扫描 " + code + "：" + AppHarness.result(home.get()).split(" ")[0]);
            // Each voucher field is printed as its hint followed by its text.
            for (int field : new int[] {R.id.voucher_num, R.id.voucher_title, R.id.voucher_pass_num, R.id.voucher_remaining_num, R.id.voucher_end_time})
                shown.append(" | ").append(((TextView) home.get().findViewById(field)).getHint()).append(" ").append(AppHarness.text(home.get(), field));
            show(shown + " | 照片" + (home.get().findViewById(R.id.voucher_user_img_layout).getVisibility() == View.VISIBLE ? "已显示" : "无"));
        }
    }
}
