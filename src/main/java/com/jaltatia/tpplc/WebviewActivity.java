/*
 * Shows either a web page or a page bundled in the app's assets inside a WebView, under a title
 * bar. Callers use openUrl or openLocalPage, which put the extras that onCreate reads. A missing
 * intent, URL or path is logged and the screen finishes before anything loads. Link taps load
 * inside the same view, back steps through its history, and the loading bar hides once a page
 * finishes.
 */
package com.jaltatia.tpplc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltatia.tpplc.util.Logger;

@SuppressLint("SetJavaScriptEnabled")
public class WebviewActivity extends BaseActivity implements
        View.OnClickListener {
    
    public static final String INTENT_KEY_URL = "INTENT_KEY_URL";
    public static final String INTENT_KEY_TITLE = "INTENT_KEY_TITLE";
    public static final String INTENT_KEY_IS_LOCAL = "INTENT_KEY_IS_LOCAL";
    public static final String INTENT_KEY_LOCAL_PATH = "INTENT_KEY_LOCAL_PATH"; 
    private static final String TAG = "WebviewActivity";
    
    private View backView;
    private ProgressBar loadingBar;
    private WebView webView;

    private String localPath; 
    private String url;
    private boolean isLocal;
    
    /**
     * ctx is only used to build the intent; parent starts it with its own animation.
     */
    public static void openUrl(BaseActivity parent, Context ctx, String title, String url) {
        Intent intent = new Intent(ctx, WebviewActivity.class);
        intent.putExtra(INTENT_KEY_IS_LOCAL, false);
        intent.putExtra(INTENT_KEY_URL, url);
        intent.putExtra(INTENT_KEY_TITLE, title);
        parent.startActivityWithAnim(intent);
    }
    
    public static void openLocalPage(BaseActivity parent, Context ctx, String title, String path) {
        Intent intent = new Intent(ctx, WebviewActivity.class);
        intent.putExtra(INTENT_KEY_IS_LOCAL, true);
        intent.putExtra(INTENT_KEY_LOCAL_PATH, path);
        intent.putExtra(INTENT_KEY_TITLE, title);
        parent.startActivityWithAnim(intent);
        
    }
    
    @Override
    public void onBackPressed() {
        // Steps back through the WebView's history first, and closes the screen only when there is
        // none.
        if(webView.canGoBack()) {
            webView.goBack();
        }else {
            super.onBackPressed();
        }
    }
    
    @Override
    public void onClick(View v) {
        // The top-bar back closes at once, unlike the system Back, which steps through history.
        if(v.getId() == R.id.comm_topbar_back) {
            finish();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        
        Intent intent = getIntent();
        if(intent != null) {
            isLocal = intent.getBooleanExtra(INTENT_KEY_IS_LOCAL, false);
            if(isLocal) {
                localPath = intent.getStringExtra(INTENT_KEY_LOCAL_PATH);
                // An empty path is treated like a missing one.
                if(localPath == null || localPath.length() == 0) {
                    Logger.verbose(TAG, "onCreate() localPath == null");
                    finish();
                    return;
                }
            }else {
                url = intent.getStringExtra(INTENT_KEY_URL);
                if(url == null || url.length() == 0) {
                    Logger.verbose(TAG, "onCreate() url == null");
                    finish();
                    return;
                }
            }
            String title = intent.getStringExtra(INTENT_KEY_TITLE);
            // Without a title extra, the layout's own title text stays.
            if(title != null && title.length() > 0) {
                ((TextView)findViewById(R.id.webview_title)).setText(title);
            }
            backView = findViewById(R.id.comm_topbar_back);
            backView.setOnClickListener(this);
        }else {
            Logger.verbose(TAG, "onCreate() intent == null");
            finish();
            return;
        }
        // Only reached after the intent checks, since each early return skips the WebView setup.
        loadingBar = findViewById(R.id.webview_init_loading_pb);
        webView = findViewById(R.id.content_wv);
        
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        // Form data and passwords entered in pages are not saved by the WebView.
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        
        webView.setWebChromeClient(new WebChromeClient() { });
        webView.setWebViewClient(new WebViewClient() {
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the bar when a page finishes; nothing here shows it again for later pages.
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web links open in this WebView rather than being handed to another app; a link to
                // a file or another scheme is not followed.
                String scheme = Uri.parse(url).getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    view.loadUrl(url);
                }
                // Returning true stops the WebView's own handling for every URL, so only http and
                // https links, loaded explicitly above, are followed.
                return true;
            }
            
        });
        webView.loadUrl(isLocal ?  ("file:///android_asset/" + localPath) : url);
        
    }
}
