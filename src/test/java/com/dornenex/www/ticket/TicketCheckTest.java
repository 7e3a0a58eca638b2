/*
 * Checks each way a ticket code reaches the service: the 5501 scan head through its scan service,
 * the MTx scanner broadcast, the camera capture screen, and an NFC card on the card tab. Most
 * tests log in through loggedIn, feed in a code, and wait in awaitResult. The wait ends only when
 * both the shown result and the count of check_ticket calls the harness received match, so a check
 * that is skipped or sent twice fails it. Results are a message followed by a code: ff00ff00 on
 * success, ffff0000 on the refusals tested here.
 */
package com.dornenex.www.ticket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.dornenex.www.ticket.activity.HomeActivity;
import com.dornenex.www.ticket.activity.MyCaptureActivity;
import com.dornenex.www.ticket.data.Config;
import com.dornenex.www.ticket.service.HandSet5501ScanService;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class TicketCheckTest {
    /**
     * The result text of a successful check.
     */
    private static final String OK = "验证成功 ff00ff00";
    private AppHarness harness;

    @After
    public void tearDown() {
        harness.stop();
    }

    /**
     * Makes a new harness for the given device, launches its home screen and logs in.
     */
    private ActivityController<HomeActivity> loggedIn(Config.DeviceType deviceType) throws Exception {
        harness = new AppHarness(deviceType, true);
        ActivityController<HomeActivity> home = AppHarness.launch();
        harness.logIn(home);
        return home;
    }

    /**
     * Because the wait also checks the call count, the result must come from exactly that many
     * checks. An earlier, equal result cannot end the wait early.
     */
    private void awaitResult(Activity activity, String result, int checks) {
        AppHarness.await(result, () -> AppHarness.result(activity).equals(result)
                && harness.count("/api/sluicegate/check_ticket") == checks);
    }

    /**
     * Feeds bytes as the scan head would; they are queued only while the device is open.
     */
    private static void scan(String bytes) {
        HandSet5501ScanService.mApi.scanHeadInput(bytes.getBytes());
    }

    @Test
    public void scanHeadCodesAreCheckedAndRepeatsWithinFourSecondsIgnored() throws Exception {
        ActivityController<HomeActivity> home = loggedIn(Config.DeviceType.HandSet5501);
        HomeActivity activity = home.get();
        assertEquals("设备初始化成功", ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HandSet5501ScanService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the service start but does not run the service, so it is built and
        // started here before any scan.
        ServiceController<HandSet5501ScanService> service =
                Robolectric.buildService(HandSet5501ScanService.class, started).create().startCommand(0, 1);

        // A code split across two reads is joined until CR/LF, so T10 and 01 make a single check
        // of T1001.
        scan("T10");
        scan("01\r\n");
        awaitResult(activity, OK, 1);
        assertEquals("1001", AppHarness.text(activity, R.id.voucher_num));
        assertEquals("1", AppHarness.text(activity, R.id.voucher_remaining_num));
        // T1001 comes back with a photo, so the photo layout shows. T1002 below has none, and the
        // layout is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.voucher_user_img_layout).getVisibility());
        assertEquals(R.raw.success, harness.lastSound());
        JSONObject sent = harness.awaitCall("/api/sluicegate/check_ticket", 1);
        assertEquals("T1001", sent.getString("id"));
        assertEquals(Config.getIMEI(activity), sent.getString("IMEI"));

        // T1001 was scanned less than four seconds ago, so it is ignored. Only T1002 is checked,
        // bringing the count to 2.
        scan("T1001\r\nT1002\r\n");
        awaitResult(activity, OK, 2);
        assertEquals("家庭票", AppHarness.text(activity, R.id.voucher_title));
        assertEquals(View.GONE, activity.findViewById(R.id.voucher_user_img_layout).getVisibility());

        // After more than four seconds the same T1002 is checked again. With no uses left, it is
        // refused with the error sound.
        Thread.sleep(4100);
        scan("T1002\r\n");
        awaitResult(activity, "门票可用次数已用完 ffff0000", 3);
        assertEquals("1002", AppHarness.text(activity, R.id.voucher_num));
        assertEquals("0", AppHarness.text(activity, R.id.voucher_remaining_num));
        assertEquals(R.raw.error, harness.lastSound());

        // Once the service is destroyed, a scan is no longer checked. The count stays at 3 even
        // after a wait and a looper drain.
        service.destroy();
        scan("T1001\r\n");
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, harness.count("/api/sluicegate/check_ticket"));
        // Destroying the home screen also stops the scan service.
        home.pause().stop().destroy();
        assertEquals(HandSet5501ScanService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void mtxScannerBroadcastIsCheckedOnlyWhenOkAndLoggedIn() throws Exception {
        harness = new AppHarness(Config.DeviceType.HandSetMTx, true);
        ActivityController<HomeActivity> home = AppHarness.launch();
        // The first broadcast on launch configures the MTx scanner, with scan mode 3.
        Intent config = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("ACTION_BAR_SCANCFG", config.getAction());
        assertEquals(3, config.getIntExtra("EXTRA_SCAN_MODE", 0));
        Intent scan = new Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", "T1004").putExtra("SCAN_STATE", "ok");
        home.get().sendBroadcast(new Intent(scan).putExtra("SCAN_BARCODE1", "T1003"));
        // Before login the app refuses the code itself: the result shows, and no check call is
        // made.
        awaitResult(home.get(), "不能找到登陆用户信息 ffff0000", 0);

        harness.logIn(home);
        // The broadcast with state fail is ignored, so the one check made is of T1004, which the
        // service reports as expired.
        home.get().sendBroadcast(new Intent(scan).putExtra("SCAN_BARCODE1", "T1001").putExtra("SCAN_STATE", "fail"));
        home.get().sendBroadcast(scan);
        awaitResult(home.get(), "门票已过期 ffff0000", 1);
        // A refusal without data (this path answers one): the service's reason is shown.
        Config.SERVICE_CHECK_TICKET_URL = harness.host + "/api/setting/index";
        home.get().sendBroadcast(new Intent(scan).putExtra("SCAN_BARCODE1", "NOPE"));
        awaitResult(home.get(), "未知的操作 ffff0000", 1);
    }

    @Test
    public void cameraScanAsksPermissionOpensCaptureScreenAndChecksResult() throws Exception {
        ActivityController<HomeActivity> home = loggedIn(Config.DeviceType.MobilePhone);
        HomeActivity activity = home.get();
        View scanButton = activity.findViewById(R.id.voucher_do_scan_qrcode);
        assertEquals(View.VISIBLE, scanButton.getVisibility());
        scanButton.performClick();
        // The scan button first asks for the camera permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial under request code 102 only shows the toast and starts no screen.
        activity.onRequestPermissionsResult(102, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("请至权限中心打开本应用的相机访问权限", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(102, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MyCaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        // The capture screen is started under the integrator's request code, the one that
        // receiveResult answers below.
        assertEquals(IntentIntegrator.REQUEST_CODE, capture.requestCode);

        home.pause().stop();
        ActivityController<MyCaptureActivity> camera = Robolectric.buildActivity(MyCaptureActivity.class, capture.intent).setup();
        // Without the flash feature the light switch stays hidden. With it, the switch shows, and
        // each click swaps its label and icon.
        assertEquals(View.INVISIBLE, camera.get().findViewById(R.id.layout_switch_light).getVisibility());
        camera.pause().stop().destroy();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        camera = Robolectric.buildActivity(MyCaptureActivity.class, capture.intent).setup();
        assertEquals(View.VISIBLE, camera.get().findViewById(R.id.layout_switch_light).getVisibility());
        ImageView torch = camera.get().findViewById(R.id.image_switch_light);
        camera.get().findViewById(R.id.txt_switch_light).performClick();
        assertEquals("关闭闪光灯", AppHarness.text(camera.get(), R.id.txt_switch_light));
        assertEquals(R.drawable.ic_openlight, shadowOf(torch.getDrawable()).getCreatedFromResId());
        camera.get().findViewById(R.id.txt_switch_light).performClick();
        assertEquals("打开闪光灯", AppHarness.text(camera.get(), R.id.txt_switch_light));
        assertEquals(R.drawable.ic_closelight, shadowOf(torch.getDrawable()).getCreatedFromResId());
        camera.pause().stop().destroy();

        // The home screen is resumed before the scan's result is delivered, as happens when the
        // capture screen closes.
        home.restart().resume();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "T1001"));
        awaitResult(activity, OK, 1);
    }

    @Test
    public void nfcCardIdIsCheckedOnCardTab() throws Exception {
        ActivityController<HomeActivity> home = loggedIn(Config.DeviceType.MobilePhone);
        HomeActivity activity = home.get();
        activity.findViewById(R.id.home_menu_card).performClick();
        // Waits for the card tab's prompt before any tag is delivered.
        AppHarness.await("card tab", () -> "请刷卡".equals(AppHarness.text(activity, R.id.voucher_body_title)));

        // A tag intent with no id only shows a toast. The id bytes 04 A1 B2 C3 are sent as
        // 0x04A1B2C3, upper-case hex after 0x.
        home.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
        assertEquals("没有读取到NFC卡数据", ShadowToast.getTextOfLatestToast());
        home.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[] {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3}));
        awaitResult(activity, OK, 1);
        assertEquals("0x04A1B2C3", harness.awaitCall("/api/sluicegate/check_ticket", 1).getString("id"));
        assertEquals("年卡", AppHarness.text(activity, R.id.voucher_title));
        assertEquals(R.raw.success, harness.lastSound());
    }
}
