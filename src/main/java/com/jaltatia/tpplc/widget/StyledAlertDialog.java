/*
 * Builds modal alert dialogs that show an optional title, either a message or a caller-supplied
 * view, and up to two buttons, in a centered rounded style or a full-width style pinned to the
 * bottom of the screen. The nested Builder gathers texts, colors and listeners through chained
 * setters. Its create() method then picks a theme from the style, inflates and fills the layout,
 * and wires each button to its listener or to dismiss. Last, it sets the content view and adjusts
 * the window's placement and width. Setters take effect only on a create() call that inflates a
 * new layout, because the reuse path adds the stored view again without reading any fields.
 */
package com.jaltatia.tpplc.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatia.tpplc.R;

/**
 * Adds only a constructor that takes a theme, and the Builder does all of the configuration.
 */
public class StyledAlertDialog extends Dialog {

    /**
     * Selects both the theme and the window placement that create() and applyWindowStyle use.
     */
    public enum DialogStyle {
        STYLE_CENTER_ROUND,
        STYLE_BOTTOM_RECT
    }

    /**
     * The theme is a style resource id, which create() picks from the DialogStyle.
     */
    public StyledAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Fields ending in Text, Color or Listener hold the configuration from the setters, while the
     * view fields are filled in by create() when it inflates the layout.
     */
    public static class Builder {
        private Context context;
        private View contentView;
        private TextView titleView;
        private TextView messageView;
        private Button confirmButton;
        private Button cancelButton;
        private String messageText;
        private String titleText;
        private String confirmText;
        private View customView;
        private String cancelText;
        /**
         * This holds a resolved color value, not a resource id, and 0 means no color was set. A
         * resolved color that is itself 0 is therefore treated as unset too.
         */
        private int confirmTextColor;
        private int cancelTextColor;
        private DialogInterface.OnClickListener confirmListener;
        /**
         * When true, create() applies a bold typeface to both buttons, keeping each button's
         * current font family.
         */
        private boolean boldText = false;
        private DialogInterface.OnClickListener cancelListener;
        private boolean cancelable = true;
        private DialogStyle style;
        private int titleColor;
        private int messageColor;
        /**
         * This is applied to the message TextView only, so it has no effect when a custom view
         * replaces the message.
         */
        private int messageGravity;

        public Builder(Context context) {
            this(context, DialogStyle.STYLE_CENTER_ROUND);
        }

        public Builder(Context context, DialogStyle style) {
            this.context = context;
            this.style = style;
            // Both colors are resolved once, when the builder is made, and are applied only when a
            // title or message text is present.
            titleColor = context.getResources().getColor(R.color.alert_title_color);
            messageColor = context.getResources().getColor(R.color.alert_message_color);
            messageGravity = Gravity.CENTER;
        }

        /**
         * Writes the width in pixels into the window attributes and passes them back through
         * onWindowAttributesChanged so that the window takes the new width.
         */
        private void setWindowWidth(Dialog dialog, int pixel) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = pixel;
            dialog.onWindowAttributesChanged(lp);
        }

        /**
         * The centered style keeps the placement and size set by its theme, so only the bottom
         * style changes the window here.
         */
        private void applyWindowStyle(final StyledAlertDialog dialog) {
            if (DialogStyle.STYLE_BOTTOM_RECT == style) {
                Window w = dialog.getWindow();
                w.setGravity(Gravity.BOTTOM);

                WindowManager wm = w.getWindowManager();
                DisplayMetrics dm = new DisplayMetrics();
                // For example, on a display 1080 pixels wide the window width becomes 1080, so the
                // dialog spans the whole screen at the bottom.
                wm.getDefaultDisplay().getMetrics(dm);
                setWindowWidth(dialog, dm.widthPixels);
            }

        }

        /**
         * Set the Dialog title from resource
         */
        public Builder setTitle(int title) {
            titleText = context.getResources().getString(title);
            return this;
        }

        /**
         * The color argument is a color resource id, which the String overload resolves.
         */
        public Builder setPositiveButton(int textColor, int positiveButtonText, DialogInterface.OnClickListener listener) {
            return setPositiveButton(textColor, context.getString(positiveButtonText), listener);
        }

        /**
         * Leaves confirmTextColor unchanged, so the button keeps the layout's color unless an
         * earlier call set one.
         */
        public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
            this.confirmText = context.getString(positiveButtonText);
            this.confirmListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textColor, String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.confirmTextColor = context.getResources().getColor(textColor);
            this.confirmText = positiveButtonText;
            this.confirmListener = listener;
            return this;
        }

        /**
         * The custom view replaces everything in the message panel, so any message text is
         * ignored, while the title and buttons still apply.
         */
        public Builder setCustomView(View view) {
            this.customView = view;
            return this;
        }

        public Builder setMessage(String message) {
            this.messageText = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public StyledAlertDialog create() {
            int theme;
            // Only STYLE_BOTTOM_RECT gets the bottom theme, and any other value, including null,
            // gets the round theme.
            if (DialogStyle.STYLE_BOTTOM_RECT == style) {
                theme = R.style.RectShowFromBottomDialog;
            } else {
                theme = R.style.RoundDialog;
            }

            final StyledAlertDialog dialog = new StyledAlertDialog(context, theme);
            LayoutInflater inflater = LayoutInflater.from(context);
            // The inflated layout is kept in contentView. Once a dialog holds it, a later create()
            // on the same builder inflates a new one, with listeners for the new dialog.
            if (contentView != null && contentView.getParent() == null) {
                dialog.setContentView(contentView);
            } else {
                // inflate the layout and set the title
                contentView = inflater.inflate(R.layout.shane_alert_dialog, null);

                this.titleView = contentView.findViewById(R.id.title);
                if (titleText != null) {
                    titleView.setText(titleText);
                    titleView.setTextColor(titleColor);
                } else {
                    titleView.setVisibility(View.GONE);
                }

                // set the content message
                if (customView != null) {
                    LinearLayout contentLayout = contentView.findViewById(R.id.dialog_message_panel);
                    contentLayout.removeAllViews();
                    contentLayout.addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    this.messageView = contentView.findViewById(R.id.message);
                    messageView.setGravity(messageGravity);
                    if (messageText != null) {
                        messageView.setText(messageText);
                        messageView.setTextColor(messageColor);
                    } else {
                        messageView.setVisibility(View.GONE);
                    }
                }

                this.confirmButton = contentView.findViewById(R.id.alert_confirm_btn);
                this.cancelButton = contentView.findViewById(R.id.alert_cancel_btn);

                confirmButton.setTypeface(confirmButton.getTypeface(), boldText ? Typeface.BOLD : Typeface.NORMAL);
                cancelButton.setTypeface(cancelButton.getTypeface(), boldText ? Typeface.BOLD : Typeface.NORMAL);

                // With both texts, both buttons show. With one text, the other button is hidden
                // and the remaining one gets the single-button background. With neither, the whole
                // button bar is hidden.
                if (confirmText != null && cancelText != null) {
                    confirmButton.setText(confirmText);
                    cancelButton.setText(cancelText);

                    if (confirmTextColor != 0) {
                        confirmButton.setTextColor(confirmTextColor);
                    }
                    if (cancelTextColor != 0) {
                        cancelButton.setTextColor(cancelTextColor);
                    }

                } else if (confirmText != null) {
                    cancelButton.setVisibility(View.GONE);
                    confirmButton.setText(confirmText);
                    if (confirmTextColor != 0) {
                        confirmButton.setTextColor(confirmTextColor);
                    }
                    confirmButton.setBackgroundResource(R.drawable.dialog_single_btn_select);
                } else if (cancelText != null) {
                    confirmButton.setVisibility(View.GONE);
                    cancelButton.setText(cancelText);
                    if (cancelTextColor != 0) {
                        cancelButton.setTextColor(cancelTextColor);
                    }
                    cancelButton.setBackgroundResource(R.drawable.dialog_single_btn_select);
                } else {
                    contentView.findViewById(R.id.alert_btns).setVisibility(View.GONE);
                }

                // set the confirm button
                if (confirmListener != null) {
                    confirmButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                } else {
                    confirmButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }

                // set the cancel button
                if (cancelListener != null) {
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                } else {
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            }
            // Touches outside the window do not cancel the dialog.
            dialog.setCanceledOnTouchOutside(false);
            // The content fills the window width and wraps its height, and in the bottom style the
            // window width is then set to the screen width.
            dialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // This must run after the content is set, because it works on the dialog's window
            // attributes.
            applyWindowStyle(dialog);
            return dialog;
        }

        /**
         * Set the Dialog message from resource
         */
        public Builder setMessage(int message) {
            messageText = context.getResources().getString(message);
            return this;
        }

        /**
         * The text resource is resolved here, and the String overload resolves the color resource.
         */
        public Builder setNegativeButton(int textColor, int negativeButtonText, DialogInterface.OnClickListener listener) {
            return setNegativeButton(textColor, context.getString(negativeButtonText), listener);
        }

        /**
         * Leaves cancelTextColor unchanged, so the button keeps the layout's color unless an
         * earlier call set one.
         */
        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
            cancelText = context.getString(negativeButtonText);
            cancelListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textColor, String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.cancelTextColor = context.getResources().getColor(textColor);
            cancelText = negativeButtonText;
            cancelListener = listener;
            return this;
        }
    }
}
