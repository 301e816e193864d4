/*
 * Loads a store web page into a WebView. The URL is the store_url string resource plus page(),
 * which subclasses override to choose the path.
 */
package me.obroria.wumiapp.Store;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.obroria.wumiapp.R;

/**
 * 商城首页：在WebView中显示商城网站首页。
 */
public class StoreHome extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        WebView webView = (WebView) inflater.inflate(R.layout.store_page, container, false);
        // 链接在本页内打开
        webView.setWebViewClient(new WebViewClient());
        // For example page() "/cart" loads store_url + "/cart"; this base class returns "", so the
        // bare store URL is loaded.
        webView.loadUrl(getString(R.string.store_url) + page());
        return webView;
    }

    /** 本页在商城网站上的路径 */
    protected String page()
    {
        return "";
    }
}
