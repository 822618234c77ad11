/*
 * Turns plain text into text with clickable phrases. Each LinkSpec's phrase is found in the text
 * and wrapped in a span that has no underline, takes the given colour resource and calls that
 * spec's listener on click. setLinkFromResources and setLinkText wrap a single phrase into a list
 * and pass it to setLinks, the only method that builds and sets the span text.
 */
package com.jaltatia.tpplc.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class ExtendableTextView extends AppCompatTextView {
    /**
     * Hold the text, links and colour passed to the last setLinks call that got past its first
     * checks.
     */
    private ArrayList<LinkSpec> links;
    private String text;
    private int colorRes;

    public static interface LinkClickListener {
        void onLinkClick(View v);
    }

    public static class LinkSpec {
        String text;
        LinkClickListener listener;

        public LinkSpec(String text, LinkClickListener listener) {
            this.text = text;
            this.listener = listener;
        }

    }

    public ExtendableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ExtendableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * textRes is formatted with the link text as its argument, so a format "Read %1$s" with
     * "terms" shows "Read terms" and links "terms".
     */
    public void setLinkFromResources(int textRes, int linkTextRes, int linkColorRes, LinkClickListener listener) {
        Context context = getContext();
        String linkText = context.getString(linkTextRes);

        setLinkText(context.getString(textRes, linkText), linkText, linkColorRes, listener);
    }

    public void setLinkText(String text, String linkText, int linkColorRes,
                            LinkClickListener listener) {
        ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();
        links.add(new LinkSpec(linkText, listener));

        setLinks(text, linkColorRes, links);
    }

    public void setLinks(String text, int linkColorRes, ArrayList<LinkSpec> links) {
        // Empty text, an empty list or a zero colour id leaves the current text unchanged.
        if (TextUtils.isEmpty(text) || links.size() == 0 || linkColorRes == 0) {
            return;
        }

        this.text = text;
        this.links = links;
        this.colorRes = linkColorRes;
        SpannableString spannableString = new SpannableString(this.text);
        for (LinkSpec linkSpec : links) {
            final String linkText = linkSpec.text;
            final LinkClickListener listener = linkSpec.listener;
            // any link text missing from the text cancels the whole update
            if (!(!TextUtils.isEmpty(linkText) && this.text.contains(linkText))) {
                return;
            }

            // Only the first occurrence of a phrase is linked; repeats stay plain.
            int start = this.text.indexOf(linkText);
            if (this.text.length() - start < linkText.length()) {
                return;
            }

            // This is a colour resource id, resolved on each draw through ContextCompat.getColor.
            final int linkColor = linkColorRes;
            spannableString.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // A null listener makes the span colour-only, with no click action.
                    if (listener != null) {
                        listener.onLinkClick(widget);
                    }
                }

                @Override
                public void updateDrawState(TextPaint textDrawState) {
                    super.updateDrawState(textDrawState);

                    // hide link underline
                    textDrawState.setUnderlineText(false);
                    // set link text color
                    textDrawState.setColor(ContextCompat.getColor(getContext(), linkColor));
                }

            }, start, start + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // setText is reached only when every phrase was found, so the spans replace the whole text
        // at once.
        ExtendableTextView.this.setText(spannableString);
    }

}
