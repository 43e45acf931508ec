/*
 * Shows HTML passed in the launching intent inside a WebView, under a title taken from the same
 * intent. When a request cookie is stored, onCreate walks the stored cookie list before the views
 * are built. initView shows a progress dialog that the WebViewClient's onPageFinished dismisses.
 * initDatas wires up that client, escapes the HTML and loads it. Links other than the content
 * string itself are handed to an external browser.
 */
package cn.com.norvivel.buzz.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;

import java.util.List;
import java.util.Locale;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public class CouponDetailActivity extends BaseActivity {
    private TextView title;
    private String id;
    private WebView webView;
    private RelativeLayout back;
    private String titleStr, content;

    /**
     * These are set from the last cookie in the stored list. Only domain is read: it gates
     * isCookieHost.
     */
    int version = 0;
    String name = null;
    String value = null;
    String domain = null;
    String path = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_agreement);

        titleStr = getIntent().getStringExtra("title");
        id = getIntent().getStringExtra("id");
        content = getIntent().getStringExtra("content");

        String cookie = PreferencesUtils.getRequestCookie(this);
        if (cookie != null) {
            List<BasicClientCookie> listCookies = PreferencesUtils.getCookie(this);
            BasicCookieStore saveStore = new BasicCookieStore();
            // Each pass overwrites the fields, so after the loop they hold the last cookie in list
            // order; an empty list leaves them at their defaults.
            for (BasicClientCookie cookie1 : listCookies) {
                saveStore.addCookie(cookie1);

                version = cookie1.getVersion();
                name = cookie1.getName();
                value = cookie1.getValue();
                domain = cookie1.getDomain();
                path = cookie1.getPath();
            }
        }

        initView();
        initDatas();

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        title = (TextView) findViewById(R.id.title_text);
        back = (RelativeLayout) findViewById(R.id.title_left_back);
        // Shown before loading starts; onPageFinished cancels it.
        ProgressHelper.getInstance().show(this, "Load...");
        webView = (WebView) findViewById(R.id.wv_user_agreement);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    private void initDatas() {

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        title.setText(titleStr);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                ProgressHelper.getInstance().cancel(CouponDetailActivity.this);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, android.net.http.SslError error) {
                // Any certificate error aborts the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Saved credentials are looked up only for a host inside the stored cookie domain,
                // and only if the handler allows stored credentials; otherwise saved stays null
                // and the default handling runs.
                String[] saved = isCookieHost(host) && handler.useHttpAuthUsernamePassword()
                        ? view.getHttpAuthUsernamePassword(host, realm) : null;
                if (saved != null && saved.length == 2) { // once, with those saved for host and realm
                    handler.proceed(saved[0], saved[1]);
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result;
                // Only a URL equal, ignoring case, to the content string loads in the WebView. Any
                // other link goes to showBrowser, and returning true stops the WebView from
                // loading it.
                if (url.equalsIgnoreCase(content)) {
                    result = super.shouldOverrideUrlLoading(view, url);
                } else {
                    showBrowser(url);
                    result = true;
                }
                return result;
            }
        });

        // loadData without base64 treats the data as part of a URL, so '?', '%', '#' and the
        // single quote are percent-encoded first. For example "a?b%" becomes "a%3Fb%25". Because
        // '%' is mapped in the same single pass, the encoded output is never encoded twice.
        StringBuilder buf = new StringBuilder(content.length());
        for (char c : content.toCharArray()) {
            switch (c) {
                case '?':
                    buf.append("%3F");
                    break;
                case '%':
                    buf.append("%25");
                    break;
                case '#':
                    buf.append("%23");
                    break;
                case '\'':
                    buf.append("%27");
                    break;
                default:
                    buf.append(c);
            }
        }

        content = buf.toString();
        Log.d("content", content);
        webView.loadData(content, "text/html;charset=UTF-8", null);
    }

    private boolean isCookieHost(String host) {
        if (host == null || domain == null) {
            return false;
        }
        // Strips one leading dot and lowercases both sides, then matches the domain itself or any
        // subdomain. Domain ".example.com" matches "example.com" and "api.example.com" but not
        // "badexample.com", because the suffix match requires the dot.
        String d = (domain.startsWith(".") ? domain.substring(1) : domain).toLowerCase(Locale.US);
        String h = host.toLowerCase(Locale.US);
        return !d.isEmpty() && (h.equals(d) || h.endsWith("." + d));
    }

    private void showBrowser(String url) {
        String myUrl = null;
        if ((url.startsWith("http://")) || (url.startsWith("https://"))) {
            myUrl = url;
        } else {
            myUrl = "http://".concat(url);
        }

        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(myUrl);
        intent.setData(content_url);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
