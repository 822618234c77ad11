/*
 * Lets the user edit a password received in the "pwd" extra and returns the edited value to the
 * calling activity. onCreate reads the extras, binds the views, then fills the field before
 * attaching the watcher. The watcher rejects any edit that leaves a character failing
 * Validator.isValidCharset by restoring the text saved before that edit. It also keeps
 * currentPassword in step with the field and enables Done only for a changed password of at least
 * 8 characters. Done returns the caller's own intent with the new "pwd" under result code 0x100,
 * while Cancel and back return 0x101 with no data.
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
import android.widget.EditText;
import android.widget.TextView;

import com.jaltatia.tpplc.util.ToastUtil;
import com.jaltatia.tpplc.util.Validator;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Edits a password and returns it to the caller in the "pwd" extra.
 */
public class PasswordActivity extends BaseActivity implements View.OnClickListener
{
    private TextView doneButton;
    private TextView cancelButton;
    private TextView titleView;
    private View clearButton;
    private EditText passwordInput;
    private InputMethodManager inputMethodManager;
    private String freq;
    private String originalPassword;
    private String account;
    private Intent resultIntent;
    /**
     * Field text after the latest watcher pass, and the value returnPassword sends; it starts as a
     * copy of the original password.
     */
    private String currentPassword;

    private TextWatcher passwordWatcher = new TextWatcher()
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
            // Saves the text before each edit so a rejected edit can be rolled back. When the
            // rollback sets selfChange, the clearing edit skips this save once.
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
            currentPassword = passwordInput.getText().toString();
            // Every character in the field is checked, not only the new ones; the first failing
            // one triggers the rollback.
            int length = s.length();
            for (int i =0; i < length; i++)
            {
                char currentChar = s.charAt(i);
                if (!Validator.isValidCharset(String.valueOf(currentChar)))
                {
                    ToastUtil.showToastResLong(PasswordActivity.this, R.string.msg_character_invalid);
                    
                    // restore the last valid text without recording it again
                    selfChange = true;
                    // clear and append are edits of their own, so they fire this watcher again,
                    // and the check and Done state are rerun on the restored text.
                    s.clear();
                    s.append(previousText.toString());
                    break;
                }
            }
            // Example: with original "abcdefgh", typing "abcdefg" (7 characters) or going back to
            // "abcdefgh" disables Done, while "abcdefgh1" enables it. No trimming is done here.
            doneButton.setEnabled(!(currentPassword.equals(originalPassword)) && s.length() >= 8);
            clearButton.setVisibility(passwordInput.length() > 0 ? View.VISIBLE : View.GONE);
        }
    };

    private void readExtras()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            account = intent.getStringExtra("account");
            freq = intent.getStringExtra("freq");
        }
        // The caller must supply "pwd": if it is missing, originalPassword is null and new String
        // throws.
        originalPassword = intent.getStringExtra("pwd");
        currentPassword = new String(originalPassword);
        // The incoming intent is reused as the result, so the caller gets back its own extras
        // together with the updated "pwd".
        resultIntent = intent;
    }

    private void initViews()
    {
        cancelButton = findViewById(R.id.comm_topbar_cancel);
        doneButton = findViewById(R.id.comm_topbar_done);
        doneButton.setText(getString(R.string.title_done));
        titleView = findViewById(R.id.comm_topbar_title);
        clearButton = findViewById(R.id.edit_clear);
        passwordInput = findViewById(R.id.pwd_simple_item_edit);
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus && passwordInput.length() > 0)
                {
                    clearButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
        clearButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
    }

    /**
     * Must run after initViews has bound the views. setText comes before the watcher
     * is added, so the initial password is neither validated nor snapshotted.
     */
    private void setupPasswordInput()
    {
        titleView.setText(R.string.title_password);
        passwordInput.setText(originalPassword);
        passwordInput.addTextChangedListener(passwordWatcher);
        passwordInput.requestFocus();
        passwordInput.setSelection(passwordInput.getText().length());
        // Shows the keyboard after 300 ms on the Timer's thread. inputMethodManager stays null
        // until then, which onTouchEvent checks.
        Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                inputMethodManager = (InputMethodManager) passwordInput
                        .getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(passwordInput, 0);
                timer.cancel();
            }

        }, 300);

        // Set here because the initial setText ran before the watcher that normally updates the
        // clear button was attached.
        clearButton.setVisibility(passwordInput.length() > 0 ? View.VISIBLE
                : View.GONE);
    }

    private void returnPassword()
    {
        resultIntent.putExtra("pwd", currentPassword);
        // Result code 0x100 marks a saved password; cancelAndExit uses 0x101 and sends no intent.
        setResult(0x100, resultIntent);
        finish();
    }

    private void cancelAndExit()
    {
        setResult(0x101);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        cancelAndExit();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.comm_topbar_cancel:
                cancelAndExit();
                break;
            case R.id.edit_clear:
                // Clearing runs the watcher, which disables Done (length 0 is under 8) and hides
                // the clear button.
                passwordInput.setText("");
                break;
            case R.id.comm_topbar_done:
                returnPassword();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        readExtras();

        initViews();

        setupPasswordInput();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only touches that no view consumed reach here. On a press, the keyboard is hidden once
        // the delayed task has set inputMethodManager.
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
