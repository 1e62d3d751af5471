/*
 * Shows the license agreement in a WebView with JavaScript enabled, and hides the page behind a
 * progress bar while it loads. The stored agreement URL is used, unless no InformationUrls are
 * stored or the brand name matches the alternate brand string; then the license URL resource is
 * loaded. The inner listener only toggles the progress bar, so URL changes open nothing on this
 * screen.
 */
package ru.lorlalor.core.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

import ru.lorlalor.core.PrefUtil;
import ru.lorlalor.core.R;
import ru.lorlalor.core.network.requst.pojo.InformationUrls;

public class LicFragment extends BaseFragment {

    /**
     * Set in onViewCreated and read by the listener through its weak reference.
     */
    private ProgressBar mProgressBar;

    public LicFragment(){
        super();
        mSettings.setToolbarShadow(true)
                .setToolBar(true)
                .setBackArrow(true)
                .setIdMenu(R.id.menu_item_to_login)
                .setTitle(R.string.str_title_fragment_license);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);

        return getBarLayout(inflater, container, R.layout.fragment_action_bar, view);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WebView mWebView = (WebView)view.findViewById(R.id.webView);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        mWebView.getSettings().setJavaScriptEnabled(true);

        UpdateFragment updateLisneter = new UpdateFragment(this);

        mWebView.setWebViewClient(new WebClient(updateLisneter));

        mWebView.setWebChromeClient(new WebChromeClient());
        // When the two brand resources match, the stored agreement URL is ignored and the resource
        // URL is used.
        Boolean isAbr = getString(R.string.brand_name).equals(getString(R.string.brand_name_ab));
        InformationUrls urls = PrefUtil.getPojo(getActivity(), InformationUrls.class);
        if (urls != null && !isAbr){
            String licUrl = urls.getAgreementUrl();
            mWebView.loadUrl(licUrl);
        } else {
            mWebView.loadUrl(getString(R.string.url_lic));
        }
    }


    /**
     * Holds the fragment weakly so the WebView's client does not keep it reachable.
     * showProgressBar returns early if the fragment is gone or no longer added.
     */
    private class UpdateFragment implements UpdateListener{

        private WeakReference<LicFragment> mWeekThiz;

        UpdateFragment(LicFragment thiz){
            mWeekThiz = new WeakReference<LicFragment>(thiz);
        }

        /**
         * URL changes are ignored, so agreement links followed here do not open another
         * LicFragment.
         */
        @Override
        public void updateFragmentFromUrl(String url) {
            // nothing
        }

        @Override
        public void showProgressBar(boolean isShown, View viewWeb) {
            LicFragment thiz = mWeekThiz.get();
            if (thiz == null || !thiz.isAdded())
                return;
            // The page and the progress bar always have opposite visibility: the page is hidden
            // while loading and shown again afterwards.
            if (isShown){
                viewWeb.setVisibility(View.GONE);
                thiz.mProgressBar.setVisibility(View.VISIBLE);
            }else{
                thiz.mProgressBar.setVisibility(View.GONE);
                viewWeb.setVisibility(View.VISIBLE);;
            }
        }
    }
}
