package com.dornenex.www.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dornenex.www.ticket.activity.HomeActivity;
import com.dornenex.www.ticket.activity.LoginActivity;
import com.dornenex.www.ticket.data.Config;
import com.dornenex.www.ticket.data.IntervalContactService;
import com.dornenex.www.ticket.data.Member;
import com.dornenex.www.ticket.data.Voucher;
import com.dornenex.www.ticket.database.DatabaseHelper;
import com.dornenex.www.ticket.tools.NfcUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helper, the host's part: runs the ticket service replacement of stubs/ in a process of its
 * own (the JVM's HTTP proxy pointed at it for the release service), starts the app through its
 * launcher, plays the user on the login screen, and resets the app's singletons between tests as
 * a new process would.
 */
public final class AppHarness {
    public static final String ACCOUNT = "13800000001";
    public static final String PASSWORD = "gate123";
    public static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    public final String host;
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    private final Process process;

    public AppHarness(Config.DeviceType deviceType, boolean grantPermissions) throws IOException {
        process = new ProcessBuilder("python3", "stubs/ticket_service.py", "--port", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        host = first.substring(first.indexOf("http://"));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; )
                    calls.add(line);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", host.substring(host.lastIndexOf(':') + 1));

        newProcess();
        Config.DEVICE_TYPE = deviceType;
        if (grantPermissions)
            grantPermissions();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** The user's answer Allow to the app's permission request at start. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** What a new start of the app's process clears: its singletons. The saved settings stay. */
    public static void newProcess() {
        // The device's player: it plays the app's raw sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        IntervalContactService contact = ReflectionHelpers.getStaticField(IntervalContactService.class, "instance");
        if (contact != null)
            ReflectionHelpers.<Thread>getField(contact, "intervalThread").interrupt();
        ReflectionHelpers.setStaticField(IntervalContactService.class, "instance", null);
        ReflectionHelpers.setStaticField(Member.class, "mainMember", null);
        ReflectionHelpers.setStaticField(Voucher.class, "mainVoucher", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "databaseHelper", null);
        ReflectionHelpers.setStaticField(Config.class, "imei", "");
        NfcUtils.mNfcAdapter = null;
    }

    public void stop() {
        try {
            process.destroyForcibly().waitFor();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** How many calls to this path the service answered. */
    public int count(String path) {
        int count = 0;
        for (String line : calls)
            if (line.split(" ")[1].equals(path))
                count++;
        return count;
    }

    /** The parameters of the service's n-th call (from 1) to this path, once it came. */
    public JSONObject awaitCall(String path, int n) throws Exception {
        await(path + " #" + n, () -> count(path) >= n);
        int seen = 0;
        for (String line : calls)
            if (line.split(" ")[1].equals(path) && ++seen == n)
                return new JSONObject(line.substring(line.indexOf('{'), line.lastIndexOf('}') + 1));
        throw new AssertionError(path);
    }

    /** Starts the app as Android does: the activity that the manifest names as launcher. */
    public static ActivityController<HomeActivity> launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        assertEquals(HomeActivity.class.getName(), found.get(0).activityInfo.name);
        return Robolectric.buildActivity(HomeActivity.class, main).setup();
    }

    /** The login screen that the home screen opened (request code 200), shown in front of it. */
    public static ActivityController<LoginActivity> loginScreen(ActivityController<HomeActivity> home) {
        await("the login screen", () -> shadowOf(home.get()).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Config.RET_LOGINACTIVITY_CODE, started.requestCode);
        home.pause().stop();
        return Robolectric.buildActivity(LoginActivity.class, started.intent).setup();
    }

    /** The title bar's text of the tab shown. */
    public static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.voucher_bar_title)).getText().toString();
    }

    /** The check result line of the tab shown, with its colour. */
    public static String result(Activity activity) {
        TextView result = activity.findViewById(R.id.voucher_body_title_result);
        ColorDrawable colour = (ColorDrawable) result.getBackground();
        return result.getText() + (colour == null ? "" : " " + Integer.toHexString(colour.getColor()));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The raw resource of the sound played last, released once it has played. */
    public int lastSound() {
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        return player.getSourceResId();
    }

    public static void type(LoginActivity login, String account, String password, String host) {
        ((EditText) login.findViewById(R.id.login_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((EditText) login.findViewById(R.id.setservice_service_host)).setText(host);
        login.findViewById(R.id.login_btn).performClick();
    }

    /** Logs in on the login screen that the home screen opened, and goes back to the home screen. */
    public void logIn(ActivityController<HomeActivity> home) {
        logIn(home, ACCOUNT, PASSWORD);
    }

    public void logIn(ActivityController<HomeActivity> home, String account, String password) {
        ActivityController<LoginActivity> login = loginScreen(home);
        type(login.get(), account, password, host);
        await("login", () -> login.get().isFinishing());
        login.pause().stop().destroy();
        home.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
