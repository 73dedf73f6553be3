package com.galnotec.remoteassistant.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnotec.remoteassistant.CacheHelper;
import com.galnotec.remoteassistant.R;

import junit.framework.Assert;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * Fragment that contains webView.
 */
public class AppWebViewFragment extends RoboFragment {
    public final static String TAG = AppWebViewFragment.class.getSimpleName();

    /**
     * Built in onCreate, which runs before onViewCreated loads it.
     */
    private String _autologinEndpoint;

    /**
     * Interface that will be triggered on some actions received from web page.
     */
    public interface WebActionsListener {
        /**
         * Triggered when user change application style.
         *
         * @param styleName
         * Name of the current style.
         */
        void onAppStyleChanged(String styleName);

        /**
         * Triggered on logout.
         */
        void onLogOut();
    }

    @InjectView(R.id.webview)
    private WebView _webView;

    private volatile WebActionsListener _webActionsListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    /**
     * JavaScript and the "android" bridge are enabled for every page this WebView loads, not just
     * the login endpoint.
     */
    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only API 21+ has this setting. It allows some insecure subresources on https pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        _webView.setWebViewClient(new InsecureWebViewClient());
        _webView.setVerticalScrollbarOverlay(true);
        _webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        _webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        _webView.addJavascriptInterface(new JsInterface(), "android");
        _webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            _webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Restoring keeps the current page and back history after recreation instead of logging in
        // again.
        if (savedInstanceState != null) {
            _webView.restoreState(savedInstanceState);
        } else {
            _webView.loadUrl(_autologinEndpoint);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement WebActionsListener, or attaching throws
        // ClassCastException.
        _webActionsListener = (WebActionsListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //Do not keep reference to activity because we can replace it on orientation
        // changes and it will cause memory leaks.
        _webActionsListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The endpoint must be cached before this fragment is created. A null value fails the
        // assertion.
        String loginUrl = CacheHelper.getAutoLoginEndpoint(getActivity());
        Assert.assertNotNull(loginUrl);

        //If url contains leading or trailing slashes - remove them.
        if (loginUrl.startsWith("/")) {
            loginUrl = loginUrl.substring(1);
        }
        if (loginUrl.endsWith("/")) {
            loginUrl = loginUrl.substring(0, loginUrl.length() - 1);
        }

        _autologinEndpoint = "https://portal.example/" + loginUrl;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Pairs with restoreState in onViewCreated.
        _webView.saveState(outState);
    }

    /**
     * Returns true when web history consumed the back press. On false the caller handles it.
     */
    public boolean checkBackButtonClick() {
        if (_webView.canGoBack()) {
            _webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Bridge methods are called from a WebView background thread. The listener is read once, so a
     * call arriving during or after onDetach sees it whole or not at all; the host posts its UI
     * changes to its own thread.
     */
    public class JsInterface {
        @JavascriptInterface
        public void setVisualStyle(String json) {
            final WebActionsListener listener = _webActionsListener;
            if (listener != null) {
                listener.onAppStyleChanged(json);
            }
        }
    }

    private class InsecureWebViewClient extends WebViewClient{

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel() ; // Do not load pages with SSL certificate errors
        }

        /*
        Listen resource loadings and, when a logout or sign-in page is found, trigger
         onLogOut callback.
        */
        @Override
        public void onLoadResource(WebView view, String url) {
            // Substring match on every loaded resource, subresources included. "SignIn?" only
            // matches when a query string follows. Each match calls onLogOut again.
            if (url.contains("/Home/LogOut") || url.contains("/Home/SignIn?")) {
                _webActionsListener.onLogOut();
            } else {
                super.onLoadResource(view, url);
            }
        }

    }
}
