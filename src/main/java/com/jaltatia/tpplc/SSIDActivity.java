/*
 * Lets the user edit a network name and a hidden-network flag handed in through the launching
 * intent, then hands the edited values back to the caller. onCreate reads the extras, wires the
 * views and listeners, and then fills the form. Both the text watcher and the checkbox listener
 * recompute the Done button, which is enabled only while the name passes Validator.isValidLength
 * and differs from the original name or hidden flag. Done returns result code 256 with the values
 * put on the received intent; Cancel and Back return 257 with no data.
 */
package com.jaltatia.tpplc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltatia.tpplc.util.Validator;

import java.util.Timer;
import java.util.TimerTask;

public class SSIDActivity extends BaseActivity implements View.OnClickListener{
    
    private View cancelView;
    private View doneView;
    private TextView titleView;
    private EditText ssidEdit;
    private CheckBox hiddenCheck;
    private View clearView;

    private Intent intent;
    private String accountName;
    private InputMethodManager inputMethodManager;
   
    /**
     * originalHidden and originalSsid keep the values from the intent for comparison, while
     * hiddenChecked and currentSsid follow the live controls.
     */
    private boolean originalHidden = false;
    private boolean hiddenChecked = false;
    private String frequency;
    private String originalSsid;
    private String currentSsid;
    private boolean firstTextChange = true;
    private TextWatcher ssidWatcher = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            // Reads the field rather than s, but both give the same text, so currentSsid always
            // mirrors what is shown.
            currentSsid = ssidEdit.getText().toString();
            clearView.setVisibility((currentSsid.length() > 0) ? View.VISIBLE : View.GONE);
            // the first change comes from filling in the original SSID
            if(firstTextChange) {
                firstTextChange = false;
                // At that point the text equals originalSsid, so disabling Done matches what
                // updateDoneButton would decide.
                doneView.setEnabled(false);
            }else {
                updateDoneButton();
            }
            // Colour only flags the length check; enabling Done is decided separately above.
            boolean isValidSsidLength = Validator.isValidLength(s.toString());
            if(isValidSsidLength) {
                ssidEdit.setTextColor(getResources().getColor(R.color.list_title));
            }else {
                ssidEdit.setTextColor(getResources().getColor(R.color.red));
            }
        }
    };
    
    private void initViews() {
        cancelView = findViewById(R.id.comm_topbar_cancel);
        doneView = findViewById(R.id.comm_topbar_done);
        titleView = findViewById(R.id.comm_topbar_title);
        ssidEdit = findViewById(R.id.ssid_edit);
        hiddenCheck = findViewById(R.id.hidden_ssid_check);
        clearView = findViewById(R.id.edit_clear);
                
        // The clear button shows only while the field has focus and holds text.
        ssidEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    clearView.setVisibility((ssidEdit.length() > 0) ? View.VISIBLE : View.GONE);
                } else {
                    clearView.setVisibility(View.GONE);
                }
            }
        });
        
        ssidEdit.addTextChangedListener(ssidWatcher);
        ssidEdit.requestFocus();
        // Shows the soft keyboard 300 ms later on the timer's thread. This is also where
        // inputMethodManager is first set, so onTouchEvent cannot hide the keyboard before then.
        // Cancelling inside run ends the timer thread after its single run.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            
            @Override
            public void run() {
                inputMethodManager = (InputMethodManager) ssidEdit.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                
                inputMethodManager.showSoftInput(ssidEdit, 0);
                timer.cancel();
                
            }
        }, 300);
        
        hiddenCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hiddenChecked = isChecked;
                updateDoneButton();
            }
        });
        // Requires the account extra, because isGuest calls equals on accountName.
        if(isGuest()) {
            hiddenCheck.setVisibility(View.GONE);
        }
        cancelView.setOnClickListener(this);
        doneView.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }
    
    private void readExtras() {
        this.intent = getIntent();
        if(this.intent != null) {
            this.accountName = this.intent.getStringExtra("account");
            this.frequency = this.intent.getStringExtra("freq");
            this.originalSsid = this.intent.getStringExtra("ssid");
            // The ssid extra must be present, since new String throws on null. currentSsid starts
            // as a copy, so the first comparisons in updateDoneButton see no change.
            this.currentSsid = new String(this.originalSsid);
            this.originalHidden = this.intent.getBooleanExtra("hiddenssid", false);
            this.hiddenChecked = this.originalHidden;
        }
    }
    
    private void fillForm() {
        setTitleText();
        // This setText fires ssidWatcher, which clears firstTextChange.
        ssidEdit.setText(originalSsid);
        ssidEdit.setSelection(ssidEdit.getText().length());
        // If originalHidden is true, this fires the check listener. hiddenChecked already equals
        // originalHidden and the text is unchanged, so Done stays disabled.
        hiddenCheck.setChecked(originalHidden);
        clearView.setVisibility((ssidEdit.length() > 0) ? View.VISIBLE : View.GONE);
    }
    
    private void updateDoneButton() {
        if(Validator.isValidLength(currentSsid)) {
            // Example: original "Home" with hidden false. Typing "Home2" enables Done, and
            // deleting back to "Home" disables it again. With the text at "Home", ticking hidden
            // enables Done.
            doneView.setEnabled(!(hiddenChecked == originalHidden && currentSsid.equals(originalSsid)));
        }else {
            doneView.setEnabled(false);
        }
    }
    
    private void cancelAndExit() {
        // 257 signals cancel to the caller and carries no data.
        setResult(257);
        finish();
    }
    
    private boolean isSsidValid() {
        return Validator.isValidLength(currentSsid);
    }
    
    private void finishWithResult() {
        // Repeats the length check in case Done is pressed with an invalid name.
        if(!isSsidValid()) return;
        intent.putExtra("ssid", currentSsid);
        intent.putExtra("hiddenssid", hiddenChecked);
        // 256 signals success, and the caller reads "ssid" and "hiddenssid" from the same intent
        // it sent.
        setResult(256, intent);
        finish();
    }
    
    private boolean isGuest() {
        return accountName.equals("guest");
    }
    
    
    
    private void setTitleText() {
        titleView.setText(getString(R.string.title_ssid));
    }
    
    @Override
    public void onBackPressed() {
        cancelAndExit();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.comm_topbar_cancel:
            cancelAndExit();
            break;
        case R.id.comm_topbar_done:
            finishWithResult();
            break;
        case R.id.edit_clear:
            // Clearing fires ssidWatcher, which hides the clear button and re-evaluates Done.
            ssidEdit.setText("");
            break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ssid);
        // Extras come first because initViews needs accountName. fillForm must come
        // after the watcher is added, so that its setText counts as the first change.
        readExtras();
        initViews();
        fillForm();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the activity, not consumed by a child view, hides the keyboard from
        // the focused window.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                if(this.inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(
                            getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
