/*
 * Barcode capture screen built on ZXing Android Embedded's CaptureManager and
 * DecoratedBarcodeView, with a text button that switches the camera torch. The lifecycle callbacks
 * are passed on to the CaptureManager, which takes its scan settings from the launching intent and
 * runs decoding. The torch callbacks keep the button image, label and isLightOn in step with the
 * actual torch state.
 */
package com.dornenex.www.ticket.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.dornenex.www.ticket.R;

/**
 * 自定义扫码界面，带闪光灯开关
 */
public class MyCaptureActivity extends AppCompatActivity implements DecoratedBarcodeView.TorchListener {

    private DecoratedBarcodeView mDBV;
    private CaptureManager captureManager;

    private LinearLayout layoutSwitchLight;
    private ImageView imageSwitchLight;
    private TextView txtSwitchLight;

    /**
     * Changed only by the torch callbacks, not by the click, so it follows the torch's real state.
     */
    private boolean isLightOn = false;

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets the key first; the activity's default handling runs only if the
        // view does not consume it.
        return mDBV.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycapture);
        initFrame();
        // The listener is attached before decoding starts, so every torch change updates the
        // button.
        mDBV.setTorchListener(this);

        // if the device does not have flashlight in its camera,
        // then hide the switch flashlight button...
        if (!hasFlash()) {
            // INVISIBLE hides the switch but keeps its layout space.
            layoutSwitchLight.setVisibility(View.INVISIBLE);
        }

        // Created only after the views are bound. initializeFromIntent receives savedInstanceState
        // so that a recreated screen can restore its state, and decode then starts scanning.
        captureManager = new CaptureManager(this, mDBV);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();

    }

    private void initFrame() {
        mDBV = findViewById(R.id.dbv_custom);
        layoutSwitchLight = findViewById(R.id.layout_switch_light);
        imageSwitchLight = findViewById(R.id.image_switch_light);
        txtSwitchLight = findViewById(R.id.txt_switch_light);
        txtSwitchLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only asks for a change; the label and flag are updated later in
                // onTorchOn or onTorchOff.
                if (isLightOn) {
                    mDBV.setTorchOff();
                } else {
                    mDBV.setTorchOn();
                }
            }
        });

    }

    @Override
    public void onTorchOn() {
        imageSwitchLight.setImageResource(R.drawable.ic_openlight);
        txtSwitchLight.setText("关闭闪光灯");
        isLightOn = true;
    }

    @Override
    public void onTorchOff() {
        imageSwitchLight.setImageResource(R.drawable.ic_closelight);
        txtSwitchLight.setText("打开闪光灯");
        isLightOn = false;
    }

    private boolean hasFlash() {
        // Checks the declared camera-flash feature of the device, not the camera currently in use.
        return getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
