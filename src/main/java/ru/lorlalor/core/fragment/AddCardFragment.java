/*
 * Binds a payment card by polling the server for its binding state through requestFirstLoading,
 * which onResume starts. An in-progress answer polls again after the delay the server gives. The
 * first AUTHREQUIRED answer shows the auth page in a WebView, and the first navigation to the
 * redirect host hides the page and polls again. Success either opens the online main screen for a
 * forced promo code or closes the screen with RESULT_CODE_CARD_ADDED.
 */
package ru.lorlalor.core.fragment;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import ru.lorlalor.core.PrefUtil;
import ru.lorlalor.core.R;
import ru.lorlalor.core.network.requst.RequestFactory;
import ru.lorlalor.core.network.requst.pojo.PaymentCardBindResult;
import ru.lorlalor.core.network.requst.pojo.PromoCode;

public class AddCardFragment extends BaseFragment
{
    public static final int RESULT_CODE_CARD_ADDED = 5;

    public AddCardFragment()
    {
        super();

        mSettings.setToolBar(true)
                .setBackArrow(true)
                .setTitle(R.string.str_title_fragment_card);
    }

    private WebView mWebView;
    /**
     * Set once the redirect URL has been caught, so later matching URLs are blocked like any other
     * navigation; it is cleared only when an auth page is loaded.
     */
    private boolean mIsWait;
    /**
     * Once a redirect has been caught this stays true, and any further AUTHREQUIRED answer only
     * schedules another poll instead of reloading the auth page.
     */
    private boolean mIsRedirect;
    private View mHiderWebView;
    private String mRedirectHost;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_card_reg, container, false);
        mHiderWebView = mView.findViewById(R.id.hiderWebView);
        return getBarLayout(inflater, container, R.layout.fragment_action_bar, mView);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mWebView = (WebView) mView.findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true keeps the WebView from following a link. Only a URL that contains
                // the redirect host, seen while not waiting, gets through, and that URL hides the
                // page and schedules a poll.
                boolean res = true;
                if (!mIsWait && url != null && url.contains(mRedirectHost)) {
                    res = false;
                    mIsWait = true;
                    mHiderWebView.setVisibility(View.VISIBLE);
                    mIsRedirect = true;
                    // The auth page is no longer shown, so a resume polls again.
                    mIsFirstLoading = false;
                    nextRequset(2250);
                    view.loadUrl(url);
                }
                return res;
            }
        });
        mHandler = new Handler();
    }

    private Handler mHandler;
    private Runnable mRunner;

    /**
     * Removes any queued poll before posting a new one, so at most one is pending. mHandler must
     * already exist from onActivityCreated when this runs.
     */
    private synchronized void nextRequset(int next)
    {
        mHandler.removeCallbacks(mRunner);
        mRunner = new Runnable()
        {
            @Override
            public void run()
            {
                requestFirstLoading();
            }
        };
        mHandler.postDelayed(mRunner, next);
    }

    @Override
    public void onPause()
    {
        // Only the queued poll is dropped here; the request already in flight is cancelled by
        // BaseFragment.onPause through mRequest.
        mHandler.removeCallbacks(mRunner);
        mWebView.stopLoading();
        super.onPause();
    }

    /**
     * True while the auth page is on screen and waiting for the user; onResume then only reveals
     * the page instead of polling.
     */
    private boolean mIsFirstLoading;

    private void requestFirstLoading()
    {
        // Cleared on every poll, so a later resume polls again unless an AUTHREQUIRED answer sets
        // it back.
        mIsFirstLoading = false;
        mHiderWebView.setVisibility(View.VISIBLE);
        mRequest = RequestFactory.reqGetResultBindCard(getActivity(), new Response.Listener<PaymentCardBindResult>()
        {
            @Override
            public void onResponse(PaymentCardBindResult response)
            {
                switch (response.getPaymentState()) {
                    case PaymentCardBindResult.INPROGRESS:
                        nextRequset(response.getNextRetryMs());
                        break;
                    case PaymentCardBindResult.SUSCESS:
                        final PromoCode promoCode = PrefUtil.getPojo(getActivity(), PromoCode.class);
                        final String load = PrefUtil.getStr(getActivity(), "Load");
                        if (promoCode != null && promoCode.isMustShowAfterRegCard()) { // Принудительно показываем промо код
                            promoCode.setMustShow(true);
                            promoCode.setMustShowAfterRegCard(false);
                            PrefUtil.setPojo(getActivity(), PromoCode.class, promoCode);
                            // Replaces the screen with an OnlineMainFragment that carries the
                            // open-promo flag and clears the back stack. It then leaves the switch
                            // without setting a result or closing the activity.
                            final Bundle args = new Bundle();
                            args.putBoolean("ru.lorlalor.mobile.fragment.OnelineMainFragment.KEY_OPEN_PROMO", true);
                            final OnlineMainFragment omFragment = OnlineMainFragment.newInstance(args);
                            addFragment(omFragment, false, true);
                            break;
                        }
                        // The Load preference becomes done only when it was already present.
                        if (load != null) PrefUtil.setStr(getActivity(), "Load", "done");
                        getActivity().setResult(RESULT_CODE_CARD_ADDED);
                        // With no calling activity the screen was not started for a result, so it
                        // just goes back; otherwise finish delivers RESULT_CODE_CARD_ADDED.
                        if (getActivity().getCallingActivity() == null) {
                            getActivity().onBackPressed();
                        } else {
                            getActivity().finish();
                        }
                        break;
                    case PaymentCardBindResult.AUTHREQUIRED:
                        if (!mIsRedirect) {
                            mRedirectHost = response.getAuthData().getRedirectHost();
                            mWebView.loadUrl(response.getAuthData().getUri());
                            mHiderWebView.setVisibility(View.INVISIBLE);
                            mIsWait = false;
                            mIsFirstLoading = true;
                        } else {
                            nextRequset(response.getNextRetryMs());
                        }
                        break;
                    default:
                        // Any other state shows an error and schedules no further poll.
                        Toast.makeText(mView.getContext(), R.string.str_error_card_bind, Toast.LENGTH_LONG).show();
                }
            }
        }, this);
        // Kept in mRequest so that BaseFragment.onPause can cancel it. Network failures reach
        // onErrorResponse, because this fragment was passed as the error listener, and no retry
        // follows them.
        addToRequsetQue(mRequest);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A fresh resume polls; when the auth page is waiting for input, only the overlay is
        // lifted.
        if (!mIsFirstLoading) {
            requestFirstLoading();
        } else {
            mHiderWebView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        super.onErrorResponse(error);
    }
}
