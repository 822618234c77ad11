/*
 * Lets the user rename the application's current device and submits the new name off the main
 * thread. onCreate takes the device from AppContext. initViews then picks the MAC to use, resolves
 * the stored name into originalName, fills the field and calls rename with false. The text watcher
 * compares the edited text with originalName to set the Done state, and the back button treats an
 * enabled Done button as unsaved changes. Done checks each character, picks the MAC and network
 * host by device type, and submitName runs rename with true on a worker thread whose result
 * reaches handler, which closes the screen only on success.
 */
package com.jaltatia.tpplc;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.core2.Device;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.NetworkDevice;
import com.jaltatia.tpplc.core2.PlcDevice;
import com.jaltatia.tpplc.util.StringUtils;
import com.jaltatia.tpplc.util.ToastUtil;
import com.jaltatia.tpplc.util.Validator;
import com.jaltatia.tpplc.widget.LoadingDialog;
import com.jaltatia.tpplc.widget.StyledAlertDialog;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Edits the name of the current device.
 */
public class NameActivity extends BaseActivity implements View.OnClickListener
{
    private View backButton;
    private TextView titleView;
    private View doneButton;
    private View clearButton;
    private EditText nameInput;
    private InputMethodManager inputMethodManager;
    private Device device;
    private LoadingDialog waitingDialog;
    /**
     * Set once in initViews and not changed after a submit; while the trimmed text equals it, the
     * watcher keeps Done disabled.
     */
    private String originalName;

    private TextWatcher nameWatcher = new TextWatcher()
    {
        private StringBuilder previousText = new StringBuilder();
        private boolean selfChange = false;

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after)
        {
            if (selfChange)
            {
                selfChange = false;
                return;
            }
            previousText.delete(0, previousText.length()).append(s);
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Any non-empty text enables Done, and the check below turns it off again when the
            // trimmed text matches originalName. This emptiness test does not trim, so a field of
            // only spaces enables Done.
            if (s.length() > 0)
            {
                clearButton.setVisibility(View.VISIBLE);
                doneButton.setEnabled(true);
            }
            else
            {
                clearButton.setVisibility(View.GONE);
                doneButton.setEnabled(false);
            }
            
            // Example: with originalName "Office", the text "Office " trims to "Office" and leaves
            // Done disabled, while "Office2" keeps it enabled. The comparison is case-sensitive.
            if(s.toString().trim().equals(originalName))
            {
                doneButton.setEnabled(false);
            }
        }
    };

    private void initViews()
    {
        backButton = findViewById(R.id.comm_topbar_back);
        titleView = findViewById(R.id.comm_topbar_title);
        doneButton = findViewById(R.id.comm_topbar_done);
        nameInput = findViewById(R.id.simple_item_edit);
        clearButton = findViewById(R.id.edit_clear);

        titleView.setText(R.string.title_name);

        // HyFi devices prefer the MAC of their inner PLC part and fall back to their own MAC when
        // there is no PLC part or its MAC is empty.
        if (device instanceof HyFiDevice)
        {
            PlcDevice plc = ((HyFiDevice) device).getPlcDevice();

            String mac = "";
            if (plc != null)
            {
                mac = plc.getMac();
            }

            mac = (StringUtils.isEmpty(mac)) ? device.getMac() : mac;
            // Example: "a0:b1:c2:d3:e4:f5" becomes "A0-B1-C2-D3-E4-F5" before the name is resolved
            // and the rename call is made.
            mac = formatMacAddress(mac);
            originalName = device.resolveName(this, mac);
            nameInput.setText(originalName);

            // submitName later makes the same rename call with true; here it runs with false, on
            // the main thread, using the formatted MAC and the name just shown. The cast requires
            // a HyFiDevice to also be a NetworkDevice.
            device.rename(mac, originalName, this,
                    ((NetworkDevice) device), false);
        }
        else
        {
            // Other devices use their own MAC unformatted, both to resolve the name and for the
            // rename call.
            originalName = device.resolveName(this, device.getMac());
            nameInput.setText(originalName);

            if (device instanceof NetworkDevice)
            {
                device.rename(device.getMac(), originalName, this,
                        ((NetworkDevice) device), false);
            }
            else
            {
                // A device that is not a NetworkDevice is cast to PlcDevice, so the current device
                // must be one of the two. Its network host is passed as the NetworkDevice
                // argument.
                device.rename(device.getMac(), originalName, this,
                        ((PlcDevice) device).getNetHost(), false);
            }
        }

        // While focused, the clear button shows only when the field is non-empty; on losing focus
        // it is always hidden. The watcher also shows it on any non-empty text.
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus && nameInput.length() > 0)
                {
                    clearButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
        nameInput.addTextChangedListener(nameWatcher);

        backButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        // Hidden at start; focus and text changes set it afterwards.
        clearButton.setVisibility(View.GONE);

        // The caret goes after the last character, so typing appends to the resolved name.
        nameInput.requestFocus();
        nameInput.setSelection(nameInput.getText().length());
        // After a 300 ms delay the soft keyboard is requested on the Timer's own thread. Until
        // this task runs, inputMethodManager is null, which onTouchEvent checks for. Cancelling
        // the timer inside the task ends its thread after this single run.
        Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                inputMethodManager = (InputMethodManager) nameInput
                        .getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(nameInput, 0);
                timer.cancel();
            }

        }, 300);
    }

    /**
     * Shows a loading dialog, then runs rename with true on a worker thread. The boolean
     * result is posted to handler, so the dialog and toasts are touched only on the main thread.
     * The dialog is created once and reused on later submits.
     */
    private void submitName(final String mac, final String name,
            final Context context, final NetworkDevice networkDevice)
    {
        if (waitingDialog == null)
        {
            waitingDialog = new LoadingDialog(NameActivity.this);
            waitingDialog.setMessage(R.string.title_waiting);
        }

        waitingDialog.show();

        new Thread()
        {
            public void run()
            {
                boolean success = device.rename(mac, name, context,
                        networkDevice, true);

                // obtainMessage binds the message to handler, so sendToTarget delivers the
                // autoboxed result on the thread handler was created on.
                Message msg = handler.obtainMessage();
                msg.what = MSG_RENAME_RESULT;
                msg.obj = success;
                msg.sendToTarget();
            }
        }.start();
    }

    /**
     * Runs on Done. If any single character fails Validator.isPrintable, it shows a toast and
     * submits nothing. originalName stays the stored name, so a rejected or failed name still
     * counts as a change.
     */
    private void saveName()
    {
        String name = nameInput.getText().toString();
        
        int length = name.length();
        // An empty name passes this loop, but Done is disabled for empty text, so the button does
        // not reach it that way. The text is submitted as typed, untrimmed, although the Done
        // state compared it trimmed.
        for (int i = 0; i < length; i++)
        {
            char currentChar = name.charAt(i);
            if (!Validator.isPrintable(String.valueOf(currentChar)))
            {
                ToastUtil.showToast(this, R.string.msg_character_invalid);
                return;
            }
        }
        
        // HyFi devices submit under the inner PLC's MAC, unformatted. A plain PlcDevice, a plain
        // network device and a HyFi device without a PLC part submit under their own MAC.
        if (device instanceof HyFiDevice && ((HyFiDevice) device).getPlcDevice() != null)
        {
            PlcDevice plc = ((HyFiDevice) device).getPlcDevice();

            submitName(plc.getMac(), nameInput.getText().toString(), this,
                    plc.getNetHost());
        }
        else if (device instanceof PlcDevice)
        {
            submitName(device.getMac(), nameInput.getText().toString(), this,
                    ((PlcDevice) device).getNetHost());
        }
        else if (device instanceof NetworkDevice)
        {
            // A device matching none of these branches submits nothing and shows no dialog.
            submitName(device.getMac(), name, this, (NetworkDevice) device);
        }
    }

    /**
     * Message code shared by submitName and handler.
     */
    private static final int MSG_RENAME_RESULT = 0x01;
    /**
     * Created while the activity is constructed on the main thread, so the dialog dismissal,
     * toasts and finish run there. Returning false lets Handler.handleMessage also run, which does
     * nothing by default.
     */
    private Handler handler = new Handler(new Handler.Callback()
    {

        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_RENAME_RESULT:
                    waitingDialog.dismiss();
                    // Success shows a toast and closes the screen. Failure keeps the screen open
                    // with the typed text so the user can try again.
                    if ((Boolean) msg.obj)
                    {
                        ToastUtil.showToastRes(NameActivity.this,
                                R.string.title_success);
                        finish();
                    }
                    else
                    {
                        ToastUtil.showToastResLong(NameActivity.this,
                                R.string.common_failed);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Turns colon separators into dashes and upper-cases with the default locale; text with no
     * colons is only upper-cased. Empty input yields a fixed dashed string instead.
     */
    private String formatMacAddress(String mac)
    {
        if (!StringUtils.isEmpty(mac))
        {
            return mac.replace(':', '-').toUpperCase(Locale.getDefault());
        }
        else
        {
            return "00-00-00-00-00-00";
        }

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.comm_topbar_back:
                // An enabled Done button counts as unsaved changes, meaning the text is non-empty
                // and differs from originalName after trimming. The positive button only dismisses
                // the dialog and the negative one leaves the screen.
                if (doneButton.isEnabled())
                {
                    new StyledAlertDialog.Builder(this)
                            .setMessage(R.string.alert_unsaved_changes)
                            .setPositiveButton(R.color.dialog_blue_color, R.string.title_cancel,
                                            new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which)
                                                {
                                                    dialog.dismiss();
                                                }
                                            })
                            .setNegativeButton(R.color.dialog_blue_color, R.string.leave,
                                            new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which)
                                                {
                                                    dialog.dismiss();
                                                    finish();
                                                }
                                            }).create().show();
                }
                else
                {
                    finish();
                }
                break;
            case R.id.edit_clear:
                // Clearing fires the watcher, which hides the clear button and disables Done.
                nameInput.setText("");
                break;
            case R.id.comm_topbar_done:
                saveName();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_item_edit);

        // device must be set before initViews reads it.
        device = ((AppContext) getApplication()).getCurrentDevice();

        initViews();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Activity.onTouchEvent receives only touches that no view consumed, so a press on empty
        // space hides the keyboard. If the delayed task in initViews has not yet set
        // inputMethodManager, nothing is hidden.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if (getCurrentFocus() != null
                    && getCurrentFocus().getWindowToken() != null)
            {
                if (inputMethodManager != null)
                {
                    inputMethodManager.hideSoftInputFromWindow(
                            getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        return super.onTouchEvent(event);
    }

}
