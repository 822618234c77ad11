/*
 * Lets the user pick a Wi-Fi security type and hands it back to the calling screen. The incoming
 * "sectype" extra picks the checked radio, and clicks on the radios only record the choice in
 * securityType. Leaving through the back key or the top-bar back button returns that value under
 * the same extra with result code 256.
 */
package com.jaltatia.tpplc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.core2.Device;

public class SecurityActivity extends BaseActivity implements View.OnClickListener {
    ImageView backButton;
    RadioButton wpaRadio;
    RadioButton wpa3Radio;
    RadioButton wepRadio;
    RadioButton noPasswordRadio;
    Device device;
    /**
     * One of "none", "wep", "psk" or "wpa3" after a click; starts empty and is replaced by the
     * intent extra.
     */
    String securityType;
    boolean wpa3Supported;

    public SecurityActivity() {
        this.securityType = "";
        this.wpa3Supported = false;
    }

    /**
     * Returns whatever securityType holds, so leaving without a click sends back the value that
     * came in.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("sectype", this.securityType);
        setResult(256, intent);
        finish();
    }

    private void loadSecurityType() {
        this.securityType = getIntent().getStringExtra("sectype");
        // wpa3Supported stays false, so the WPA3 choice stays hidden
        this.device = ((AppContext) getApplication()).getCurrentDevice();
    }

    private void initViews() {
        this.backButton = findViewById(R.id.comm_topbar_back);
        this.wpaRadio = findViewById(R.id.rb_wpa);
        this.wpa3Radio = findViewById(R.id.rb_wpa3);
        this.wepRadio = findViewById(R.id.rb_wep);
        this.noPasswordRadio = findViewById(R.id.rb_no_password);
        this.backButton.setOnClickListener(this);
        this.wpaRadio.setOnClickListener(this);
        this.wpa3Radio.setOnClickListener(this);
        this.wepRadio.setOnClickListener(this);
        this.noPasswordRadio.setOnClickListener(this);
        // WPA3 is offered only when the device reports support.
        if (!this.wpa3Supported) {
            this.wpa3Radio.setVisibility(View.GONE);
        }
        // An empty type leaves every radio unchecked.
        if (!this.securityType.isEmpty()) {
            switch (this.securityType) {
                case "wpa3":
                    this.wpa3Radio.setChecked(true);
                    return;
                case "wep":
                    this.wepRadio.setChecked(true);
                    return;
                case "psk":
                    this.wpaRadio.setChecked(true);
                    return;
                default:
                    // Any other value is treated as no password
                    this.noPasswordRadio.setChecked(true);
                    return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        returnResult();
    }

    @Override
    @SuppressLint({"NonConstantResourceId"})
    public void onClick(View v) {
        // Only the four radio ids assign a value; back returns early and other ids are ignored.
        String secType = "";
        switch (v.getId()) {
            case R.id.rb_no_password:
                secType = "none";
                break;
            case R.id.rb_wep:
                secType = "wep";
                break;
            case R.id.rb_wpa:
                secType = "psk";
                break;
            case R.id.rb_wpa3:
                secType = "wpa3";
                break;
            case R.id.comm_topbar_back:
                returnResult();
                return;
            default:
                return;
        }
        // Only recorded here; the caller receives it when the screen closes.
        this.securityType = secType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security);
        // Runs before initViews, which reads securityType to choose the checked radio.
        loadSecurityType();
        initViews();
    }
}
