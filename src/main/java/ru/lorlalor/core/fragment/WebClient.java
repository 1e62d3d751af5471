/*
 * Hands each URL the WebView would navigate to to the UpdateListener instead of loading it in
 * place, and reports page start and finish to the same listener so it can show or hide a progress
 * bar. One fixed address is also passed to an external viewer activity. Certificate errors cancel
 * the load.
 */
package ru.lorlalor.core.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.lorlalor.core.AppUtils;

class WebClient extends WebViewClient {
    private UpdateListener mUpdateListener;

    WebClient(UpdateListener updateListener) {
        mUpdateListener = updateListener;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every certificate error ends in cancel, so such a page is not loaded.
        handler.cancel();
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i(">>>", url);
        mUpdateListener.updateFragmentFromUrl(url);

        if ("http://gift.service.example/".equals(url)) {
             final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://gift.service.example/"));
              if (AppUtils.isIntentActivities(view.getContext(), browserIntent)) {
                 view.getContext().startActivity(browserIntent);
              }
        }

        // Returning true for every URL means the WebView never navigates by itself; what is shown
        // is left to the updateFragmentFromUrl call above.
        return true;
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favIcon) {
        super.onPageStarted(view, url, favIcon);
        Log.d("onPageStarted url :", url);
        mUpdateListener.showProgressBar(true, view);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.d("onPageFinished url :", url);
        mUpdateListener.showProgressBar(false, view);
    }
}
