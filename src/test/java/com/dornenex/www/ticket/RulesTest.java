/*
 * Checks the app's rules without the login flow: JSON map conversion, settings storage and the
 * virtual IMEI, the date helpers, and request encoding with its error messages. The settings test
 * resets singletons through AppHarness.newProcess, so the database and the IMEI come fresh from
 * Config. The request test starts its own stub service and stops it partway through to cause a
 * connection failure.
 */
package com.dornenex.www.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.database.Cursor;

import com.dornenex.www.ticket.data.Config;
import com.dornenex.www.ticket.database.DatabaseHelper;
import com.dornenex.www.ticket.net.DownloadThread;
import com.dornenex.www.ticket.net.JsonLoader;
import com.dornenex.www.ticket.tools.JsonAnalysize;
import com.dornenex.www.ticket.tools.Transtime;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void jsonMembersKeepNestedObjectsAndNonJsonGivesNull() throws Exception {
        Map<String, Object> map = JsonAnalysize.getMapForJson("{\"status\":200,\"data\":{\"status\":0,\"msg\":\"x\"},\"none\":null}");
        // org.json gives a small whole number back as a boxed Integer, and the nested object stays
        // a JSONObject.
        assertEquals(200, map.get("status"));
        assertEquals("x", ((JSONObject) map.get("data")).getString("msg"));
        // JSON null keeps its key but maps to Java null.
        assertTrue(map.containsKey("none"));
        assertNull(map.get("none"));
        // An HTML page is not a JSON object, so it gives null instead of throwing.
        assertNull(JsonAnalysize.getMapForJson("<html>502</html>"));
        assertNull(JsonAnalysize.getMapForJson(null));
        assertEquals("{\"IMEI\":\"1\"}", JsonAnalysize.getJsonForMap(Collections.singletonMap("IMEI", "1")));
    }

    @Test
    public void settingsAreStoredOncePerNameAndVirtualImeiIsKept() {
        AppHarness.newProcess();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // A fresh database starts with the default service host and with no checkstation setting.
        assertEquals("http://www.ticket-service.example", Config.getSystemConfig(activity, "service_host").get("value"));
        assertNull(Config.getSystemConfig(activity, "current_checkstation_id"));
        Map<String, Object> row = new HashMap<>();
        row.put("varname", "current_checkstation_id");
        row.put("value", "11");
        // Two updates for the same varname leave a single row holding the last value, which the
        // count query below confirms.
        Config.updateSystemConfig(activity, row);
        row.put("value", "12");
        Config.updateSystemConfig(activity, row);
        assertEquals("12", Config.getSystemConfig(activity, "current_checkstation_id").get("value"));
        Cursor count = DatabaseHelper.databaseInstance(activity).rawQuery(
                "select count(*) from sysconfig where varname=?", new String[] {"current_checkstation_id"});
        count.moveToFirst();
        assertEquals(1, count.getInt(0));
        count.close();

        String imei = Config.getIMEI(activity);
        // The id is 16 digits, saved as the virtual_device_id setting, and read back unchanged
        // after newProcess clears the cached value.
        assertTrue(imei, imei.matches("[0-9]{16}"));
        assertEquals(imei, Config.getSystemConfig(activity, "virtual_device_id").get("value"));
        AppHarness.newProcess();
        assertEquals(imei, Config.getIMEI(activity));
    }

    @Test
    public void dateHelpersTakeSecondsAndGiveNullForBadDates() {
        TimeZone zone = TimeZone.getDefault();
        // A UTC default makes epoch seconds map to fixed text: 90 s is 00:01:30 and 86400 s is the
        // next day.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("1970-01-01 00:01:30", Transtime.stampToDate("90", "yyyy-MM-dd HH:mm:ss"));
            // A null pattern falls back to a date-only format.
            assertEquals("1970-01-02", Transtime.stampToDate("86400", null));
            assertEquals("2018-04-14", Transtime.DateToString(Transtime.StringToDate("2018-04-14"), null));
            // A date not written as yyyy-MM-dd gives null instead of throwing.
            assertNull(Transtime.StringToDate("14/04/2018"));
            // getTime gives whole epoch seconds, within one second of the clock.
            assertTrue(Math.abs(Long.parseLong(Transtime.getTime()) - System.currentTimeMillis() / 1000) <= 1);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void requestsEncodeParametersAndFailWithReadableMessages() throws Exception {
        Map<String, Object> query = new HashMap<>();
        query.put("memo", "a b&c=中");
        // The space becomes +, & and = are escaped, and 中 becomes its three UTF-8 bytes.
        assertEquals("memo=a+b%26c%3D%E4%B8%AD", JsonLoader.getRequestData(query));

        AppHarness harness = new AppHarness(Config.DeviceType.MobilePhone, true);
        try {
            // A path the stub does not serve answers 404, which is reported with its status code.
            JsonLoader.jsonLoad(harness.host + "/api/none", new HashMap<String, String>());
            fail();
        } catch (IOException ex) {
            assertEquals("服务端请求失败，HTTP 状态码：404", ex.getMessage());
        }
        // An empty save path skips writing a file, and the 404 leaves the result null.
        DownloadThread photo = new DownloadThread(harness.host + "/photos/none.png", "");
        photo.start();
        photo.join();
        assertNull(photo.getResult());
        // Once the service process is gone and the proxy settings are cleared, the request cannot
        // connect and fails with the wrapped network message.
        harness.stop();
        try {
            JsonLoader.jsonLoad(harness.host + "/api/app/route", new HashMap<String, String>());
            fail();
        } catch (IOException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("网络请求失败："));
        }
    }
}
