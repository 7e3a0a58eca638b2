/*
 * Drives the home screen's bottom tabs on an MTx handset after a login. Each test clicks tabs
 * through openTab and checks what carries across them. These are the chosen check station, shown
 * in every title and sent with the next check; the records page and the order in which back
 * presses take effect; and a logout followed by another account's login.
 */
package com.dornenex.www.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.dornenex.www.ticket.activity.HomeActivity;
import com.dornenex.www.ticket.data.Config;
import com.dornenex.www.ticket.data.Member;
import com.dornenex.www.ticket.fragment.CardFragment;
import com.dornenex.www.ticket.fragment.QrcodeFragment;
import com.dornenex.www.ticket.fragment.RecordFragment;
import com.dornenex.www.ticket.fragment.SetFragment;
import com.dornenex.www.ticket.net.JsonLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * Made fresh for every test by setUp; tearDown stops it.
     */
    private AppHarness harness;
    /**
     * The home screen that setUp launches, before any login.
     */
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness(Config.DeviceType.HandSetMTx, true);
        home = AppHarness.launch();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    /**
     * The looper is drained first, so the fragment transaction that the click posts has run before
     * the container is read.
     */
    private Object openTab(int tab) {
        home.get().findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home.get().getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * A back press is sent as a down event and then an up event, as the system delivers one.
     */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void chosenStationShowsInEveryTabAndGoesWithTheCheck() throws Exception {
        harness.logIn(home);
        assertTrue(openTab(R.id.home_menu_card) instanceof CardFragment);
        assertEquals("刷卡验票（A1）", AppHarness.title(home.get()));
        assertTrue(openTab(R.id.home_menu_record) instanceof RecordFragment);
        // On the records tab the title is only the bracketed label, with no tab name before it.
        assertEquals("（A1）", AppHarness.title(home.get()));

        home.get().findViewById(R.id.switch_checkstation).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // This account has two stations. The index of 东门二号闸 is looked up rather than assumed, so
        // the test does not depend on list order.
        assertEquals(2, dialog.getListView().getCount());
        int west = dialog.getListView().getItemAtPosition(0).equals("东门二号闸") ? 0 : 1;
        shadowOf(dialog).clickOnItem(west);
        // The choice takes effect only on the positive button. From then on, every tab's title
        // leads with the station name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("东门二号闸（A1）", AppHarness.title(home.get()));
        assertTrue(openTab(R.id.home_menu_set) instanceof SetFragment);
        assertEquals("东门二号闸（A1）", AppHarness.title(home.get()));
        assertTrue(openTab(R.id.home_menu_qrcode) instanceof QrcodeFragment);
        assertEquals("东门二号闸（A1）", AppHarness.title(home.get()));

        // A scanner broadcast now sends the chosen station's id, 12, with the check.
        home.get().sendBroadcast(new Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", "T1001").putExtra("SCAN_STATE", "ok"));
        assertEquals("12", harness.awaitCall("/api/sluicegate/check_ticket", 1).getString("checkstation_id"));
    }

    @Test
    public void recordsTabShowsChecksAndBackStepsBackBeforeLeaving() throws Exception {
        harness.logIn(home);
        home.get().sendBroadcast(new Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", "T1002").putExtra("SCAN_STATE", "ok"));
        // One successful check gives the records page something to list.
        AppHarness.await("check", () -> AppHarness.result(home.get()).startsWith("验证成功"));

        openTab(R.id.home_menu_record);
        ShadowWebView page = shadowOf((WebView) home.get().findViewById(R.id.record_webview));
        HashMap<String, Object> query = new HashMap<>();
        query.put("token", Member.instance(home.get()).getCachedMember().get("token"));
        query.put("IMEI", Config.getIMEI(home.get()));
        // The page address is the service's webview path, with the cached token and IMEI as its
        // query, encoded by the same JsonLoader the app uses.
        assertEquals(harness.host + "/api/app/webview?" + JsonLoader.getRequestData(query), page.getLastLoadedUrl());
        // Loading that address directly lists the check above as row 1002, 家庭票.
        String records = JsonLoader.jsonLoad(page.getLastLoadedUrl(), new HashMap<>());
        assertTrue(records, records.contains("<td>1002</td><td>家庭票</td>"));

        // The user follows a link in the page: the shadow keeps the history the browser would.
        page.pushEntryToHistory(page.getLastLoadedUrl());
        // With two history entries, the first back press goes back within the page and shows no
        // exit toast.
        page.pushEntryToHistory(harness.host + "/records/2");
        back(home.get());
        assertEquals(1, page.getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());
        // Once the page has no history left, one press only shows the exit hint, and the press
        // after it finishes the activity.
        back(home.get());
        assertEquals("再按一次退出此应用", ShadowToast.getTextOfLatestToast());
        assertFalse(home.get().isFinishing());
        back(home.get());
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void logoutOnSettingsTabBringsLoginScreenAndAnotherAccountLogsIn() throws Exception {
        harness.logIn(home);
        openTab(R.id.home_menu_set);
        assertEquals("帐号：13800000001（东门检票员）", AppHarness.text(home.get(), R.id.set_account));
        assertEquals("IMEI：" + Config.getIMEI(home.get()), AppHarness.text(home.get(), R.id.set_imei));

        home.get().findViewById(R.id.set_login_out).performClick();
        // Logout clears the cached member at once, and the settings tab shows no account.
        assertNull(Member.instance(home.get()).getCachedMember());
        assertEquals("帐号：未登录", AppHarness.text(home.get(), R.id.set_account));
        harness.logIn(home, "13800000002", "gate456");
        assertEquals("帐号：13800000002（西门检票员）", AppHarness.text(home.get(), R.id.set_account));
        assertEquals(3, harness.count("/api/app/route"));

        // This account has no check stations and no doorway.
        home.get().findViewById(R.id.switch_checkstation).performClick();
        // With no stations, the switch shows a toast instead of a dialog, and the title stays
        // empty.
        assertEquals("没有可选择的验票站点", ShadowToast.getTextOfLatestToast());
        assertEquals("", AppHarness.title(home.get()));
    }
}
