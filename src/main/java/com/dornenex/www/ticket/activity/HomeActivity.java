/*
 * Hosts the ticket-checking screens: a radio-button menu swaps one of four reused fragments into a
 * single container. The activity hands permission results, new intents, key presses and activity
 * results to whichever fragment is in that container, when the fragment implements the matching
 * listener interface. At start-up it prepares the device-specific scanner and checks storage and
 * phone-state permissions; auto-login starts only once both are granted. A failed login goes
 * through a Handler that opens LoginActivity. Each fragment's title bar joins the current
 * check-station name with the device doorway, and it is rebuilt when a view is created, on resume,
 * after auto-login and after the station chooser.
 */
package com.dornenex.www.ticket.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.posapi.PosApi;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dornenex.www.ticket.R;
import com.dornenex.www.ticket.data.Config;
import com.dornenex.www.ticket.data.IntervalContactService;
import com.dornenex.www.ticket.data.Member;
import com.dornenex.www.ticket.data.ReleaseFeedback;
import com.dornenex.www.ticket.fragment.CardFragment;
import com.dornenex.www.ticket.fragment.QrcodeFragment;
import com.dornenex.www.ticket.fragment.RecordFragment;
import com.dornenex.www.ticket.fragment.SetFragment;
import com.dornenex.www.ticket.interfaces.OnActivityResultListener;
import com.dornenex.www.ticket.interfaces.OnDataResponsedListener;
import com.dornenex.www.ticket.interfaces.OnKeyDownListener;
import com.dornenex.www.ticket.interfaces.OnNewIntentListener;
import com.dornenex.www.ticket.interfaces.OnRequestPermissionsResultListener;
import com.dornenex.www.ticket.service.HandSet5501ScanService;
import com.dornenex.www.ticket.tools.Common;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements PosApi.OnCommEventListener so that the result of opening the 5501 device port arrives
 * in onCommState.
 */
public class HomeActivity extends Activity implements PosApi.OnCommEventListener {
    /**
     * The four fragments are created once in initFrame and reused on every menu switch, so the
     * lifecycle callback can compare them by identity to choose a default title.
     */
    protected CardFragment cardFragment;
    protected QrcodeFragment qrcodeFragment;
    protected RecordFragment recordFragment;
    protected SetFragment setFragment;

    protected RadioGroup menuRadioGroup;
    protected FrameLayout fragmentContainer;

    /**
     * Alias of this, for use inside the anonymous and inner classes below.
     */
    private HomeActivity mContext;
    /**
     * Created in onCreate, so it is bound to the main thread's Looper; the login callback posts to
     * it instead of starting LoginActivity directly.
     */
    private Handler mHandler;

    private final static int AUTO_LOGIN_FAIL = 500; // 自动登录失败

    /**
     * Time in milliseconds of the last back press that showed the exit toast. The starting value
     * of 0 makes the first press always fall outside the 2000 ms window.
     */
    private long exitAppTimeout = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        if (Config.DEVICE_TYPE == Config.DeviceType.HandSet5501) { // 5501 设备：初始化串口，开启扫描服务，监听扫描枪的扫描事件
            // The API is kept in the service's static field, which onDestroy later uses to close
            // the device.
            HandSet5501ScanService.mApi = PosApi.getInstance(this);
            HandSet5501ScanService.mApi.initPosDev("ima35s12");
            HandSet5501ScanService.mApi.setOnComEventListener(this);
            Intent intent = new Intent(this, HandSet5501ScanService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
        }
        if (Config.DEVICE_TYPE == Config.DeviceType.HandSetMTx) { // MTx 终端：广播扫描模式配置
            Intent mIntent = new Intent("ACTION_BAR_SCANCFG");
            mIntent.putExtra("EXTRA_SCAN_MODE", 3);
            sendBroadcast(mIntent);
        }

        // Must come before initFrame, which looks up views in this layout.
        setContentView(R.layout.activity_home);
        initFrame();

        Config.initServiceHostUrl(this);


        // 用户没有登录，自动跳转到登陆界面
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == AUTO_LOGIN_FAIL) {
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    // The result comes back through onActivityResult and is
                    // forwarded to the current fragment.
                    mContext.startActivityForResult(intent, Config.RET_LOGINACTIVITY_CODE);
                    mContext.overridePendingTransition(R.anim.activity_switch_in, R.anim.activity_switch_exit);
                }
            }
        };


        // 初始化自动登录的结果处理
        Member.instance(this).onDataResponsedListener = new OnDataResponsedListener() {
            @Override
            public void onDataResponsed(boolean isSuccess, String resultStr, Object data) {
                // On failure, the login screen is opened through the handler rather than from this
                // callback. The doorway refresh runs either way and is safe from any thread,
                // because it works through View.post.
                if (!isSuccess) {
                    Message msg = new Message();
                    msg.what = AUTO_LOGIN_FAIL;
                    mHandler.sendMessage(msg);
                }
                refreshDeviceDoorway();
            }
        };

        // 动态申请手机权限；读取手机的imei; 存取SDCard;
        // 6.0 动态请求权限的代码；
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // Both permissions were already granted. Otherwise the user's answer arrives in
            // onRequestPermissionsResult, which starts autoLogin only if every permission was
            // granted.
            Member.instance(this).autoLogin();
        } else {
            ActivityCompat.requestPermissions(this, new String[] {
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE}, Config.REQ_WRITE_EXTERNAL_STORAGE_CODE);
        }

        ReleaseFeedback releaseFeedback = new ReleaseFeedback(this);
        releaseFeedback.feedback();


        // 开启定时联络服务
        IntervalContactService.getInstance(this).start();
    }

    // 6.0 系统动态申请权限
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Config.REQ_WRITE_EXTERNAL_STORAGE_CODE) {
            // A single denied permission blocks autoLogin, and so does an empty grantResults (an
            // interrupted request).
            boolean result = grantResults.length > 0;
            // Example: results {GRANTED, DENIED} leave result false, so the toast is shown and
            // autoLogin is not called.
            for(int res : grantResults) {
                if (res != PackageManager.PERMISSION_GRANTED)
                    result = false;
            }

            if (result == true) {
                Member.instance(this).autoLogin();
            } else {
                Toast.makeText(this, "请至权限中心打开本应用的写存储器和设备状态读取权限，否则应用不能正常工作", Toast.LENGTH_LONG).show();
            }
        }

        // 动态分派到fragment
        Fragment fragment = this.getFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null && fragment instanceof OnRequestPermissionsResultListener)
            ((OnRequestPermissionsResultListener) fragment).onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }


    protected void initFrame() {
        menuRadioGroup = findViewById(R.id.home_radio_button_group);
        // The listener is attached before the check call below, so that call fires
        // onCheckedChanged and switchFragment shows the QR-code fragment as the first screen.
        menuRadioGroup.setOnCheckedChangeListener(new onMenuCheckChangedListener());
        qrcodeFragment = QrcodeFragment.newInstance(R.id.home_menu_qrcode);
        cardFragment = CardFragment.newInstance(R.id.home_menu_card);
        recordFragment = RecordFragment.newInstance(R.id.home_menu_record);
        setFragment = SetFragment.newInstance(R.id.home_menu_set);

        fragmentContainer = findViewById(R.id.fragment_container);

        // Registered before the first fragment is committed, so its view creation also sets the
        // title. Passing false limits the callbacks to fragments held directly by this activity's
        // FragmentManager, not nested ones.
        getFragmentManager().registerFragmentLifecycleCallbacks(new MyFragmentLifecycleCallbacks(), false);

        menuRadioGroup.check(R.id.home_menu_qrcode);
    }

    // 点击事件监听。
    public class onMenuCheckChangedListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switchFragment(checkedId);
        }
    }


    // fragment 生命周期监听器
    private class MyFragmentLifecycleCallbacks extends FragmentManager.FragmentLifecycleCallbacks {

        @Override
        public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
            super.onFragmentViewCreated(fm, f, v, savedInstanceState);

            // 给切换验票站点绑定点击事件
            if (v != null) {
                ImageButton switchCheckstationImageButton = v.findViewById(R.id.switch_checkstation);
                // The hasOnClickListeners check keeps a listener the fragment may have set itself.
                // A recreated view has none, so it gets the station chooser again.
                if (switchCheckstationImageButton != null && switchCheckstationImageButton.hasOnClickListeners() == false) {
                    switchCheckstationImageButton.setOnClickListener(switchCheckstationEventHandler);
                }
                TextView barTitleTextView = v.findViewById(R.id.voucher_bar_title);

                if (barTitleTextView != null) {

                    // A non-empty stored station name wins. Otherwise the QR and card fragments
                    // get their default names, and any other fragment keeps an empty name.
                    String currentCheckstationName = "";

                    Map<String, Object> systemConfig = Config.getSystemConfig(mContext, "current_checkstation_name");

                    if (systemConfig != null && !Common.NullToString(systemConfig.get("value")).isEmpty()) {
                        currentCheckstationName  = Common.NullToString(systemConfig.get("value"));
                    } else {
                        if (f == qrcodeFragment)
                            currentCheckstationName = "扫二维码验票";
                        if (f == cardFragment)
                            currentCheckstationName = "刷卡验票";
                    }
                    // The doorway suffix is added here, so the title is correct even if auto-login
                    // finished before this view existed.
                    HomeActivity.this.setVoucherBarTitle(barTitleTextView, currentCheckstationName);

                }
            }
        }
    }

    // 设置验票条标题, 当前fragment 显示； 当前验票站点名称；设备上的doorway id;
    private void setVoucherBarTitle(TextView barTitleTextView, String checkstationName) {
        // Example: name "Gate A" and doorway "3" give "Gate A（3）" with full-width parentheses;
        // refreshDeviceDoorway relies on that exact "（" to strip the suffix. A null or empty
        // doorway leaves the bare name.
        if (Member.instance(mContext).getDeviceDoorway() != null && !Member.instance(mContext).getDeviceDoorway().isEmpty()) {
            barTitleTextView.setText(MessageFormat.format("{0}（{1}）", checkstationName, Member.instance(mContext).getDeviceDoorway()));
        } else
            barTitleTextView.setText(checkstationName);
    }



    /**
     * Called from the auto-login callback and from onResume. It rebuilds the title so the doorway
     * suffix matches the current value without doubling it. A fragment whose view is not created
     * yet gets the doorway from onFragmentViewCreated.
     */
    private void refreshDeviceDoorway() {
        // 显示当前设备的 doorway_id
        Fragment fragment = this.getFragmentManager().findFragmentById(R.id.fragment_container);
        // A fragment without a view is skipped here; its title is set later by
        // onFragmentViewCreated.
        if (fragment != null && fragment.getView() != null) {
            final TextView barTitleTextview = fragment.getView().findViewById(R.id.voucher_bar_title);
            if (barTitleTextview != null) {
                // Posting runs the update on the main thread, since the auto-login callback that
                // calls this method may not be on it.
                barTitleTextview.post(new Runnable() {
                    @Override
                    public void run() {
                        String currentCheckstationName = barTitleTextview.getText().toString();
                        // Strips an earlier suffix, e.g. "Gate A（3）" becomes "Gate A". If the
                        // doorway is now empty, the title goes back to the plain name. A title that
                        // ends with "）" but has no "（" is kept whole.
                        if (currentCheckstationName.endsWith("）") && currentCheckstationName.contains("（"))
                            currentCheckstationName = currentCheckstationName.substring(0,  currentCheckstationName.lastIndexOf("（")); // 已经显示过设备的 doorway id; 截取出站点名称。
                        HomeActivity.this.setVoucherBarTitle(barTitleTextview, currentCheckstationName);
                    }
                });

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, such as after LoginActivity finishes, so the
        // title picks up the doorway current at that moment.
        refreshDeviceDoorway();
    }



    // 5501 打开设备的监听回调
    @Override
    public void onCommState(int which, int status, byte[] bVal, int nValLen) {
        // Other values of which are ignored. The toasts use the application context, so they do
        // not depend on this activity's window.
        if(which == 0) {/** 串口通信监听 */
            if(status == 1){
                Toast.makeText(getApplicationContext(), "设备初始化成功", Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(getApplicationContext(), "设备初始化失败", Toast.LENGTH_SHORT).show();
            }
        }
    }


    private View.OnClickListener switchCheckstationEventHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Maps station id to display name. The map's iteration order sets the order of the
            // dialog entries, and the id and name arrays share the same indexes.
            Map<String, Object> checkStations =  Member.instance(mContext).getCachedCheckStationList();
            if (checkStations == null || checkStations.isEmpty()) {
                Toast.makeText(mContext, "没有可选择的验票站点", Toast.LENGTH_LONG).show();
                return ;
            }

            Map<String, Object> systemConfig = Config.getSystemConfig(mContext, "current_checkstation_id");

            String currentCheckstationId = "";
            if (systemConfig != null && !Common.NullToString(systemConfig.get("value")).isEmpty()) {
                currentCheckstationId = Common.NullToString(systemConfig.get("value"));
            }

            final String[] checkStationIds = new String[checkStations.size()];
            final String[] checkStationNames = new String[checkStations.size()];
            // A one-element array, so the anonymous dialog listeners can change the selection; a
            // plain local captured by them would have to be effectively final.
            final int[] checkStationIndex = new int[] {0};

            int k = 0;
            for (Map.Entry<String, Object> entry : checkStations.entrySet()) {
                checkStationIds[k] = Common.NullToString(entry.getKey());
                checkStationNames[k] = Common.NullToString(entry.getValue());
                // If the stored id is empty or matches no key, the index stays 0 and the first
                // station is preselected.
                if (checkStationIds[k].equals(currentCheckstationId)) {
                    checkStationIndex[0] = k;
                }
                k ++;
            }

            new AlertDialog.Builder(mContext)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle("选择验票站点")
                    .setSingleChoiceItems(checkStationNames, checkStationIndex[0], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only records the tap; nothing is saved until the positive button is
                            // pressed.
                            checkStationIndex[0] = which;
                        }
                    }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int selectedCheckstationIndex = checkStationIndex[0];
                    String checkstationId = checkStationIds[selectedCheckstationIndex];
                    String checkstationName = checkStationNames[selectedCheckstationIndex];


                    // The same map is reused for both records. Each put replaces all three keys,
                    // so the second save carries no value left over from the first.
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("varname", "current_checkstation_id");
                    data.put("value", checkstationId);
                    data.put("description", "current checkstation id");

                    Config.updateSystemConfig(mContext, data);

                    data.put("varname", "current_checkstation_name");
                    data.put("value", checkstationName);
                    data.put("description", "current checkstation name");

                    Config.updateSystemConfig(mContext, data);

                    // 刷新当前fragment的标题栏
                    Fragment fragment = HomeActivity.this.getFragmentManager().findFragmentById(R.id.fragment_container);
                    // The title is rebuilt from the new name, and setVoucherBarTitle appends the
                    // doorway again.
                    if (fragment != null) {
                        TextView barTitleTextView = fragment.getView().findViewById(R.id.voucher_bar_title);
                        if (barTitleTextView != null) {
                            setVoucherBarTitle(barTitleTextView, checkstationName);
                        }
                    }
                }
            }).create().show();
        }
    };


    /**
     * 切换菜单项；
     */
    private void switchFragment(int menuResId) {
        // Ids other than the four menu items are ignored. replace removes the current fragment's
        // view, and the next switch back creates it again, which triggers onFragmentViewCreated.
        switch (menuResId) {
            case R.id.home_menu_card:
                this.getFragmentManager().beginTransaction().replace(R.id.fragment_container, cardFragment).commit();
                break;
            case R.id.home_menu_qrcode:
                this.getFragmentManager().beginTransaction().replace(R.id.fragment_container, qrcodeFragment).commit();
                break;
            case R.id.home_menu_record:
                this.getFragmentManager().beginTransaction().replace(R.id.fragment_container, recordFragment).commit();
                break;
            case R.id.home_menu_set:
                this.getFragmentManager().beginTransaction().replace(R.id.fragment_container, setFragment).commit();
                break;
        }
    }

    // 系统分派广播到当前活动，再转到当前活动包含的fragmnt;
    @Override
    protected void onNewIntent(Intent intent) {
        Fragment fragment = this.getFragmentManager().findFragmentById(R.id.fragment_container);
        // The fragment gets the intent before the default handling.
        if (fragment != null && fragment instanceof OnNewIntentListener)
            ((OnNewIntentListener) fragment).onNewIntent(this, intent);

        super.onNewIntent(intent);
    }

    // 捕获按钮事件，再转发到当前fragment;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment fragment = this.getFragmentManager().findFragmentById(R.id.fragment_container);
        // The fragment gets the first chance; returning true consumes the key, and the exit logic
        // below is skipped.
        if (fragment != null && fragment instanceof OnKeyDownListener) {
            boolean result = ((OnKeyDownListener) fragment).onKeyDown(this, keyCode, event);
            if (result)
                return result;
        }

        // 单击两次返回，则关闭当前app
        Date currentTime = new Date();
        // Example: with exitAppTimeout 0, a press at time 10000 gives 10000 > 2000, so the toast
        // is shown and 10000 is stored. A second press at 11500 gives 1500 and falls through to
        // the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentTime.getTime() - exitAppTimeout > 2000) {
                Toast.makeText(this, "再按一次退出此应用", Toast.LENGTH_LONG).show();
                exitAppTimeout = currentTime.getTime();
                return true;
            } else {
                    return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    // 把系统的回调结果分派到fragment
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // super runs first, then the fragment, which also receives the LoginActivity result
        // requested in the login-failure handler.
        Fragment fragment = this.getFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null && fragment instanceof OnActivityResultListener) {
            ((OnActivityResultListener) fragment).onActivityResult(this, requestCode, resultCode, data);
        }
    }


    @Override
    protected void onDestroy() {
        // 如果是5501设备，则关闭串口；关闭5501扫描分析service;
        if (Config.DEVICE_TYPE == Config.DeviceType.HandSet5501) {
            // Uses the static API stored in onCreate; the service is stopped only after the device
            // is closed.
            HandSet5501ScanService.mApi.closeDev();
            Intent stopIntent = new Intent(this, HandSet5501ScanService.class);
            stopService(stopIntent);
        }
        // 自动登录的结果不再交给已销毁的界面
        Member.instance(this).onDataResponsedListener = null;

        // Cleanup runs before super.onDestroy.
        super.onDestroy();
    }
}
