/*
 * Takes over the paste action of the context menu. It reads the clipboard's first item as text and
 * strips spaces and hyphens. If Validator.isAlphaOnly accepts the result, it spreads the text in
 * four-character groups over the four fields given by setPartViews, then focuses the last field it
 * filled with the caret at its end. Every other context-menu action falls through to the normal
 * EditText handling.
 */
package com.jaltatia.tpplc.widget;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

import com.jaltatia.tpplc.util.Validator;

public class CopyableEditText extends EditText {
    /**
     * Kept to reach the clipboard service and to coerce clip items to text during paste.
     */
    private Context context;
    private EditText firstPart;
    private EditText secondPart;
    private EditText thirdPart;
    private EditText fourthPart;
    public CopyableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Must be called before a paste reaches the split below, because the part fields are
     * dereferenced there without null checks.
     */
    public void setPartViews(EditText firstPart,EditText secondPart,
                           EditText thirdPart, EditText fourthPart) {
        this.firstPart = firstPart;
        this.secondPart = secondPart;
        this.thirdPart = thirdPart;
        this.fourthPart = fourthPart;
    }
    /**
     * NewApi is suppressed because the clipboard calls sit behind the runtime SDK_INT check.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onTextContextMenuItem(int id) {
        // Paste gets custom handling and returns true; the other items get the default handling.
        switch (id) {
            case android.R.id.paste:
                // Below API 11 nothing is pasted, yet the paste action still counts as handled.
                if (Build.VERSION.SDK_INT >= 11) {
                    EditText tempEditText = null;
                    ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // With no primary clip nothing changes, and the paste is still consumed.
                    if (clip.hasPrimaryClip()) {
                        ClipData cd = clip.getPrimaryClip();
                        ClipData.Item item = cd.getItemAt(0);
                        String content = item.coerceToText(context).toString();
                        content = content.trim();
                        // Spaces and hyphens are removed wherever they occur, so "ABCD-EFGH IJ"
                        // becomes "ABCDEFGHIJ".
                        content = content.replace(" ", "");
                        content = content.replace("-","");
                        if (Validator.isAlphaOnly(content)) {
                            int length = content.length();
                            // Everything from index 12 on goes into the fourth field, so a
                            // 15-character string leaves it 3 characters and an 18-character one
                            // 6.
                            if (length >= 12) {
                                firstPart.setText(content.substring(0, 4));
                                secondPart.setText(content.substring(4, 8));
                                thirdPart.setText(content.substring(8, 12));
                                fourthPart.setText(content.substring(12, length));
                                tempEditText = fourthPart;
                                fourthPart.requestFocus();

                            } else if (length < 12 && length >= 8) {
                                // Worked case: "ABCDEFGHIJ" (length 10) fills "ABCD", "EFGH" and
                                // "IJ" and focuses the third field; the fourth keeps its old text.
                                firstPart.setText(content.substring(0, 4));
                                secondPart.setText(content.substring(4, 8));
                                thirdPart.setText(content.substring(8, length));
                                tempEditText = thirdPart;
                                thirdPart.requestFocus();

                            } else if (length < 8 && length >= 4) {
                                firstPart.setText(content.substring(0, 4));
                                secondPart.setText(content.substring(4, length));
                                tempEditText = secondPart;
                                secondPart.requestFocus();

                            } else {
                                // Lengths 0 to 3 go wholly into the first field; fields after the
                                // last one filled are not cleared.
                                firstPart.setText(content.substring(0, length));
                                tempEditText = firstPart;
                                firstPart.requestFocus();
                            }

                            // tempEditText is set on every branch above, so the caret lands at the
                            // end of whichever field got the final group.
                            tempEditText.setSelection(tempEditText.getText().length());
                        }
                    }
                }
                break;
            default:
                return super.onTextContextMenuItem(id);
        }
        return true;
    }
}
