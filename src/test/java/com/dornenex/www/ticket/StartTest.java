/*
 * Checks the app's first start and a later one on a phone. With nobody logged in, the launcher
 * shows the QR tab, asks for two permissions, and opens the login screen only once both are
 * granted. After a login, a new start skips the login screen and reports the device's settings and
 * release details to the service. AppHarness counts each call the service receives and returns it
 * as JSON.
 */
package com.dornenex.www.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.RadioGroup;

import com.dornenex.www.ticket.activity.HomeActivity;
import com.dornenex.www.ticket.data.Config;
import com.dornenex.www.ticket.fragment.QrcodeFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Created by each test; tearDown stops it, so no test sees another's service.
     */
    private AppHarness harness;

    @After
    public void tearDown() {
        harness.stop();
    }

    @Test
    public void launcherAsksPermissionsShowsQrTabAndLoginScreenWhenNobodyIsLoggedIn() throws Exception {
        harness = new AppHarness(Config.DeviceType.MobilePhone, false);
        ActivityController<HomeActivity> home = AppHarness.launch();
        RadioGroup tabs = home.get().findViewById(R.id.home_radio_button_group);
        assertEquals(R.id.home_menu_qrcode, tabs.getCheckedRadioButtonId());
        Fragment shown = home.get().getFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof QrcodeFragment);
        assertTrue(ImageLoader.getInstance().isInited());

        ShadowActivity.PermissionsRequest asked = shadowOf(home.get()).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertEquals(2, asked.requestedPermissions.length);
        // Launch also starts a screen for a result under the same request code, 101.
        assertEquals(101, shadowOf(home.get()).getNextStartedActivityForResult().requestCode);
        // When one of the two permissions is denied, the app shows the toast below and, after the
        // looper drains, starts no further screen.
        home.get().onRequestPermissionsResult(101, AppHarness.PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("请至权限中心打开本应用的写存储器和设备状态读取权限，否则应用不能正常工作", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home.get()).peekNextStartedActivityForResult());

        // With both permissions granted in the shadow and in the result, the login screen follows.
        AppHarness.grantPermissions();
        home.get().onRequestPermissionsResult(101, AppHarness.PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppHarness.loginScreen(home);
    }

    @Test
    public void nextStartLogsInWithCachedTokenContactsServiceAndReportsRelease() throws Exception {
        harness = new AppHarness(Config.DeviceType.MobilePhone, true);
        ActivityController<HomeActivity> first = AppHarness.launch();
        harness.logIn(first);
        // The first activity is destroyed so that the second launch below starts from the saved
        // state alone.
        first.pause().stop().destroy();
        // The first start's reports (its contact went to the default host, not yet changed).
        harness.awaitCall("/release/generate_ico", 1);
        harness.awaitCall("/api/setting/index", 1);

        // A new start of the app: the singletons go, the saved token and host stay.
        AppHarness.newProcess();
        ActivityController<HomeActivity> home = AppHarness.launch();
        AppHarness.await("doorway", () -> AppHarness.title(home.get()).equals("扫二维码验票（A1）"));
        // No login screen is started on this start, because the saved login is used instead.
        assertNull(shadowOf(home.get()).getNextStartedActivityForResult());
        String imei = Config.getIMEI(home.get());
        // The second call of each path belongs to this start. The contact carries the device IMEI
        // as sn and an empty settings document as data.
        JSONObject contact = harness.awaitCall("/api/setting/index", 2);
        assertEquals(imei, contact.getString("sn"));
        assertEquals("2", contact.getString("facility_type"));
        assertEquals("post_systemsetting", contact.getString("action"));
        assertEquals("<settings></settings>", contact.getString("data"));

        JSONObject release = harness.awaitCall("/release/generate_ico", 2);
        assertEquals("127.0.0.1", release.getString("domain_name"));
        assertEquals("DevicePortable", release.getString("product_name"));
        assertEquals("1.0", release.getString("version"));
        JSONObject memo = new JSONObject(new String(Base64.decode(release.getString("memo"), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals(imei, memo.getString("IMEI"));
        assertEquals(AppHarness.ACCOUNT, memo.getString("admin_phone"));
    }
}
