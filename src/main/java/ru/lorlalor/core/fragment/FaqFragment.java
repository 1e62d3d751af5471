/*
 * Shows a help page in a WebView with JavaScript enabled, and swaps the page for a progress bar
 * while it loads. The address is the stored FAQ URL, unless no InformationUrls are stored or the
 * brand name equals the alternate brand string; then a URL string resource is loaded instead. The
 * WebClient is given the inner listener, whose callbacks toggle the progress bar and open
 * LicFragment when a URL equals the stored agreement URL.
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

public class FaqFragment extends BaseFragment {

    /**
     * Set in onViewCreated and read by the listener through its weak reference.
     */
    private ProgressBar mProgressBar;

    public FaqFragment() {
        super();
        mSettings.setToolbarShadow(true)
                .setToolBar(true)
                .setBackArrow(true)
                .setIdMenu(R.id.menu_item_to_login)
                .setTitle(R.string.str_menu_help);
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

        InformationUrls urls = PrefUtil.getPojo(getActivity(), InformationUrls.class);
        // True when the two brand resources match; in that case the stored FAQ URL is ignored.
        Boolean isAbr = getString(R.string.brand_name).equals(getString(R.string.brand_name_ab));
        if (urls != null && !isAbr){
            String faqUrl = urls.getFaqUrl();
            mWebView.loadUrl(faqUrl);
        } else {
            mWebView.loadUrl(getString(R.string.url_faq));
        }
    }


    /**
     * Holds the fragment weakly so the WebView's client does not keep it reachable. Each callback
     * returns early if the fragment has been collected or is no longer added.
     */
    private class UpdateFragment implements UpdateListener{

        private WeakReference<FaqFragment> mWeekThiz;

        UpdateFragment(FaqFragment thiz){
            mWeekThiz = new WeakReference<FaqFragment>(thiz);
        }

        @Override
        public void updateFragmentFromUrl(final String url) {
            FaqFragment thiz = mWeekThiz.get();
            if (thiz == null || !thiz.isAdded())
                return;
            InformationUrls urls = PrefUtil.getPojo(thiz.getActivity(), InformationUrls.class);
            if (urls != null){
                // The incoming URL is compared with the stored agreement URL. A match opens
                // LicFragment, and any other URL does nothing here.
                String faqUrl = urls.getAgreementUrl();
                if (faqUrl != null && faqUrl.equals(url)) {
                    thiz.addFragment(new LicFragment(),true, false);
                }
            }
        }

        @Override
        public void showProgressBar(boolean isShown, View viewWeb) {
            FaqFragment thiz = mWeekThiz.get();
            if (thiz == null || !thiz.isAdded())
                return;
            // The page is hidden while loading and shown again once loading ends, always opposite
            // to the progress bar.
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
