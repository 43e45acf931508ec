/*
 * Shows the user agreement in a JavaScript-enabled WebView. It loads the remote page when the
 * network is available and a bundled asset copy otherwise. The progress dialog opened in initView
 * is closed by the WebViewClient's onPageFinished, so onCreateView calls initView before
 * initDatas.
 */
package cn.com.norvivel.buzz.fragment.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;

public class UserAgreementFragment extends BaseFragment {
	private WebView webView;

	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_agreement, null);
		initView(view);
		initDatas();
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleText(R.string.user_agreement);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView(View view) {
		// Progress is shown before any loading starts; the only place this class closes it is
		// onPageFinished below.
		ProgressHelper.getInstance().show(getActivity(), "Load...");
		webView = (WebView)view.findViewById(R.id.wv_user_agreement);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
	}

	private void initDatas() {
		// The client is installed before loadUrl, so the finish of the first load is caught and
		// the progress dialog is cancelled.
		webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
            	ProgressHelper.getInstance().cancel(getActivity());
            }
        });
		if (CommonUtils.isNetworkAvailable(getActivity())) {
			// The remote address goes through CookieHttpUtils.resolve before loading, while the
			// asset path is used as it stands.
			webView.loadUrl(CookieHttpUtils.resolve("https://club.example/resources/protocal.html"));
		} else {
			webView.loadUrl("file:///android_asset/protocal.html");
		}
		webView.reload();
	}
}
