/*
 * Runs the buy-or-save flow for one marketing campaign inside a fragment. A confirmation dialog
 * leads to saving a promo when its tag is 1 and to buying otherwise. Both paths need a stored user
 * id and token; without them a login activity is started, and onActivityResult restarts the flow.
 * Buying chains Volley requests in this order: payment card, payment limits, payment, then polling
 * of the payment result through a Handler until success, error or a time limit. Each listener
 * holds the fragment weakly and acts only while it is added. Subclasses receive the successful
 * result through onPaymentSuccess.
 */
package ru.lorlalor.core.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import junit.framework.Assert;

import ru.lorlalor.core.AppUtils;
import ru.lorlalor.core.ContextSingleton;
import ru.lorlalor.core.PrefUtil;
import ru.lorlalor.core.R;
import ru.lorlalor.core.activity.CardActivity;
import ru.lorlalor.core.activity.LoginActivity;
import ru.lorlalor.core.network.requst.GsonRequest;
import ru.lorlalor.core.network.requst.RequestFactory;
import ru.lorlalor.core.network.requst.pojo.BuyingCampaignResult;
import ru.lorlalor.core.network.requst.pojo.ByCampaignParam;
import ru.lorlalor.core.network.requst.pojo.CampaignPaymentItem;
import ru.lorlalor.core.network.requst.pojo.CampaignPaymentLimit;
import ru.lorlalor.core.network.requst.pojo.CampaignPaymentLimitParam;
import ru.lorlalor.core.network.requst.pojo.MarketingCampaigWitnOrganization;
import ru.lorlalor.core.network.requst.pojo.PaymentCard;
import ru.lorlalor.core.network.requst.pojo.UserIdAndToken;

public abstract class BuyCampaignBaseFragment extends BaseFragment {
    /**
     * The window is measured from mStartCycleTime, which is set when the first payment response
     * reports in progress, not when the purchase starts.
     */
    private final static int MAX_TIME_MS = 120000; //максимальное время которое мы потратим на проверку готовности рекламной компании

    /**
     * The card activity also uses this code, so returning from card entry restarts the flow the
     * same way a login does.
     */
    public static final int REQUEST_CODE_LOGIN = 4;
    /**
     * Any result other than 0, which equals Activity.RESULT_CANCELED, counts as a successful login
     * in onActivityResult.
     */
    public static final int RESULT_CODE_LOGIN_FAIL = 0;

    /**
     * Only PayCampaignCampaignResultListener writes this field, so later polls extend an existing
     * window and never reset it.
     */
    private long mStartCycleTime;
    private Handler mHandler;
    /**
     * Holds the one pending poll so that it can be removed before a new one is posted; at most one
     * poll is scheduled at a time.
     */
    private Runnable mRunner;
    private AlertDialog mErrorDialog;
    private AlertDialog mBuyConfirmationDialog;
    private AlertDialog mWaitDialog;
    /**
     * Holds the last save or pay request body; checkPaymentState resends it, so each poll asks
     * about the same transaction id.
     */
    private ByCampaignParam mParam;

    /**
     * Must be set through setCampaign before any dialog or request method runs, because they
     * dereference it without a null check.
     */
    protected MarketingCampaigWitnOrganization mCampaign;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Building the handler and the dialogs here means the dialog and request methods work only
        // after the view exists.
        mHandler = new Handler();
        createDialogs();
    }

    @Override
    public void onDestroyView() {
        if (mHandler != null) {
            // A null token removes every pending poll, so no poll fires for a destroyed view;
            // Volley responses still in flight are stopped by the isAdded checks.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    private void createDialogs() {
        // Holding the fragment weakly keeps the dialog listener from keeping a detached fragment
        // in memory.
        final WeakReference<BuyCampaignBaseFragment> weekThis = new WeakReference<>(this);
        mErrorDialog = new AlertDialog.Builder(getActivity()).
                setTitle(R.string.str_dialog_campaing_error_title).
                setMessage(R.string.str_dialog_campaing_error_message).
                setNegativeButton(R.string.str_dialog_campaing_error_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final BuyCampaignBaseFragment thiz = weekThis.get();
                        if (thiz != null && thiz.isAdded()) {
                            // Closes the wait dialog and also the confirmation dialog, which stays
                            // null until showBuyConfirmationDialog has run once.
                            thiz.mWaitDialog.cancel();
                            if (thiz.mBuyConfirmationDialog != null) {
                                thiz.mBuyConfirmationDialog.cancel();
                            }
                        }
                    }
                }).create();
        // The wait dialog has only a progress view and no buttons; each request path closes it
        // with cancel when it finishes.
        LinearLayout waitProgressBarCustomView = (LinearLayout) getLayoutInflater(null).inflate(R.layout.custom_view_wait_progress_bar, null);
        mWaitDialog = new AlertDialog.Builder(getActivity()).setView(waitProgressBarCustomView).create();
    }

    protected void showBuyConfirmationDialog(final Object tag) {
        int title = R.string.str_dialog_campaign_by_title;
        String message = getActivity().getString(R.string.str_dialog_campaign_by_message, mCampaign.getMarketingCampaign().getName());
        int posButton = R.string.str_dialog_campaign_by_positive;

        // The tag 1 is boxed to Integer, so only an Integer 1 picks saving; a String "1" or a Long
        // 1 goes to buying, and a null tag throws.
        if (tag.equals(1)) {
            message = getActivity().getString(R.string.str_dialog_campaign_save_message, mCampaign.getMarketingCampaign().getName());
            posButton = R.string.str_settings_dialog_positive_save;
        }
        final WeakReference<BuyCampaignBaseFragment> weekThis = new WeakReference<>(this);
        // The message is passed through AppUtils.makeMarkdownedString. The negative button has no
        // listener, so it only closes the dialog.
        mBuyConfirmationDialog = new AlertDialog.Builder(getActivity()).setTitle(title).
                setMessage(AppUtils.makeMarkdownedString(message)).
                setPositiveButton(posButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final BuyCampaignBaseFragment thiz = weekThis.get();
                        if (thiz != null && thiz.isAdded()) {
                            if (tag.equals(1)) {
                                thiz.tryToSavePromo();
                            } else {
                                thiz.tryToBuyCampaign();
                            }

                        }
                    }
                }).setNegativeButton(R.string.str_dialog_campaign_by_negative, null).create();
        mBuyConfirmationDialog.show();
    }

    protected void tryToSavePromo() {
        // Requires showBuyConfirmationDialog to have run first, including when onActivityResult
        // calls this method after a login.
        mBuyConfirmationDialog.dismiss();

        UserIdAndToken userIdAndToken = PrefUtil.getPojo(getActivity(), UserIdAndToken.class);
        // Without a stored id and token the user is sent to log in; the result returns through
        // onActivityResult, which calls this method again.
        if (userIdAndToken == null) {
            final Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(intent, REQUEST_CODE_LOGIN);
        } else {
            mWaitDialog.show();
            Request requestSave;
            mParam = new ByCampaignParam();

            // The utm source key is sent as a JSON string in the marketing code, and only when it
            // is present.
            if (mCampaign.getUtmSourceKey() != null) {
                String sourceKeyString = GsonRequest.getGson().toJson(mCampaign.getUtmSourceKey());
                mParam.setMarketingCode(sourceKeyString);
            }
            mParam.setUserId(userIdAndToken.getUserId());
            mParam.setCampaignId(mCampaign.getMarketingCampaign().getId());
            mParam.setReferrerId(mCampaign.getReferrerId());
            mParam.setUserToken(userIdAndToken.getToken());
            requestSave = RequestFactory.reqSaveCampaign(mParam, new BuyCampaignBaseFragment.SaveCampaignResponseListener(this), new SaveCampaignResponseErrorListener(this));
            ContextSingleton.getInstance(getActivity()).getRequestQueue().add(requestSave);
        }

    }

    protected void tryToBuyCampaign() {
        mBuyConfirmationDialog.cancel();
        UserIdAndToken userIdAndToken = PrefUtil.getPojo(getActivity(), UserIdAndToken.class);
        if (userIdAndToken == null) {
            final Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(intent, REQUEST_CODE_LOGIN);
        } else {
            mWaitDialog.show();
            // Opens the buy chain: GetPayCardResponseListener either continues to continueToBuy or
            // asks for a card first.
            GsonRequest<?> requestPayment = RequestFactory.reqGetPayCard(getActivity(), new GetPayCardResponseListener(this), new ErrorListener(this));
            // Throws an AssertionFailedError if the factory returns no request, before anything is
            // queued.
            Assert.assertNotNull(requestPayment);
            ContextSingleton.getInstance(getActivity()).getRequestQueue().add(requestPayment);
        }
    }

    /**
     * Runs only after GetPayCardResponseListener has found a card. That listener already cancelled
     * the wait dialog, so this limits request runs with no wait dialog shown until payCampaign
     * shows it again.
     */
    private void continueToBuy() {
        UserIdAndToken userIdAndToken = PrefUtil.getPojo(getActivity(), UserIdAndToken.class);
        // The user was checked in tryToBuyCampaign, and this assert throws if the stored
        // credentials have gone since then.
        Assert.assertNotNull(userIdAndToken);

        CampaignPaymentLimitParam paymentLimitParam = new CampaignPaymentLimitParam();
        paymentLimitParam.setUserId(userIdAndToken.getUserId());
        paymentLimitParam.setUserToken(userIdAndToken.getToken());
        Request request = RequestFactory.reqCampaignPaymentLimits(mCampaign.getMarketingCampaign().getId(), paymentLimitParam,
                new CampaignPaymentLimitsResponseListener(this), new ErrorListener(this));

        ContextSingleton.getInstance(getActivity()).getRequestQueue().add(request);
    }

    /**
     * Each call builds a new param with a new random transaction id, so every call starts a
     * separate payment. The wait dialog is shown before the user check.
     */
    protected void payCampaign(ArrayList<CampaignPaymentItem> paymentItems) {
        mWaitDialog.show();
        mParam = new ByCampaignParam();
        UserIdAndToken userIdAndToken = PrefUtil.getPojo(getActivity(), UserIdAndToken.class);

        if (userIdAndToken != null) {

            if (mCampaign.getUtmSourceKey() != null) {
                String sourceKeyString = GsonRequest.getGson().toJson(mCampaign.getUtmSourceKey());
                mParam.setMarketingCode(sourceKeyString);
            }

            mParam.setUserId(userIdAndToken.getUserId());
            mParam.setCampaignId(mCampaign.getMarketingCampaign().getId());
            mParam.setPaymentItems(paymentItems);
            // checkPaymentState later resends this same mParam, so every poll refers to this
            // transaction id.
            mParam.setTransactionId(UUID.randomUUID().toString());
            mParam.setUserToken(userIdAndToken.getToken());
            Request requestBuy = RequestFactory.reqPayCampaign(mParam, new PayCampaignCampaignResultListener(this), new PayCampaignCampaignResponseErrorListener(this));

            ContextSingleton.getInstance(getActivity()).getRequestQueue().add(requestBuy);
        }
    }

    /**
     * The elapsed time is checked before the next poll is scheduled, so the last poll can run
     * after the limit. For example, with a 3000 ms delay requested each time, a check at 119000 ms
     * passes and posts a poll for 122000 ms; the next check sees at least 120000 ms, shows the
     * toast and stops.
     */
    private void retryStateCampaign(int nextRetryMs) {
        long curTime = System.currentTimeMillis();
        if (curTime - mStartCycleTime >= MAX_TIME_MS) {
            Log.e("BuyCampaignHelper", "timeSpent: " + (curTime - mStartCycleTime));
            Toast.makeText(getActivity(), R.string.str_max_time, Toast.LENGTH_SHORT).show();
            mWaitDialog.cancel();

        } else {
            if (mHandler == null) {
                // Recreated here in case onViewCreated has not created the handler.
                mHandler = new Handler();
            }
            // Drops the earlier scheduled poll, so overlapping responses cannot leave two polls
            // pending.
            mHandler.removeCallbacks(mRunner);
            mRunner = new Runnable() {
                @Override
                public void run() {
                    checkPaymentState();
                }
            };
            mHandler.postDelayed(mRunner, nextRetryMs);
        }
    }

    /**
     * Sends mParam to the result endpoint; BuyingCampaignResultResponseListener either calls
     * retryStateCampaign again or ends the loop.
     */
    private void checkPaymentState() {
        Request requestCheckPaymentState = RequestFactory.reqGetCampaignBuyResult(mParam,
                new BuyingCampaignResultResponseListener(this), new ErrorListener(this));

        ContextSingleton.getInstance(getActivity()).getRequestQueue().add(requestCheckPaymentState);
    }

    public void setCampaign(MarketingCampaigWitnOrganization campaign) {
        mCampaign = campaign;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login and card entry both return here with code 4. Campaigns of type 1 are saved and all
        // others are bought, the same split as tag 1 in the confirmation dialog.
        if (requestCode == REQUEST_CODE_LOGIN && resultCode != RESULT_CODE_LOGIN_FAIL) {
            if (mCampaign.getMarketingCampaign().getType() == 1) {
                tryToSavePromo();
            } else {
                tryToBuyCampaign();
            }
        }
    }

    /**
     * Called on the main thread after the wait dialog is closed and the new-coupon preference flag
     * is set.
     */
    protected abstract void onPaymentSuccess(BuyingCampaignResult response);

    //response listeners

    private class BuyingCampaignResultResponseListener implements Response.Listener<BuyingCampaignResult> {
        private WeakReference<BuyCampaignBaseFragment> mWeakThis;

        BuyingCampaignResultResponseListener(BuyCampaignBaseFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onResponse(BuyingCampaignResult response) {
            final BuyCampaignBaseFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                //получен результат - повторить запрос или прервать
                if (response.getPaymentState() == BuyingCampaignResult.PAYMENT_STATE_INPROGRESS) {
                    // Polls again after the delay the server asks for; mStartCycleTime is left
                    // unchanged, so the 120-second window keeps counting.
                    thiz.retryStateCampaign(response.getNextRetryMs());
                } else if (response.getPaymentState() == BuyingCampaignResult.PAYMENT_STATE_SUCCESS) {
                    thiz.mWaitDialog.cancel();
                    // Sets a boolean preference under the KEY_NEW_COUPON key before the subclass
                    // callback runs. A state other than these three schedules nothing and leaves
                    // the wait dialog as it is.
                    PrefUtil.setBoolean(thiz.getActivity(), "ru.lorlalor.core.fragment.CampaignRecyclerFragment.KEY_NEW_COUPON", true);
                    thiz.onPaymentSuccess(response);
                } else if (response.getPaymentState() == BuyingCampaignResult.PAYMENT_STATE_ERROR) {
                    thiz.mWaitDialog.cancel();
                    Toast.makeText(thiz.getActivity(), response.getError(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles a transport or HTTP failure of the payment request itself by showing the error
     * dialog and closing the wait dialog.
     */
    private class PayCampaignCampaignResponseErrorListener implements Response.ErrorListener {
        private WeakReference<BuyCampaignBaseFragment> mWeakThis;


        PayCampaignCampaignResponseErrorListener(BuyCampaignBaseFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            final BuyCampaignBaseFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mErrorDialog.show();
                thiz.mWaitDialog.cancel();
            }
        }
    }

    private class PayCampaignCampaignResultListener implements Response.Listener<BuyingCampaignResult> {
        private WeakReference<BuyCampaignBaseFragment> mWeakThis;


        PayCampaignCampaignResultListener(BuyCampaignBaseFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onResponse(BuyingCampaignResult response) {
            final BuyCampaignBaseFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                //получен результат - повторить запрос или прервать
                if (response.getPaymentState() == BuyingCampaignResult.PAYMENT_STATE_INPROGRESS) {
                    // The time-limit window starts at this first in-progress answer, not when the
                    // payment request was sent.
                    thiz.mStartCycleTime = System.currentTimeMillis();
                    thiz.retryStateCampaign(response.getNextRetryMs());
                } else {
                    thiz.mWaitDialog.cancel();
                    if (response.getPaymentState() == BuyingCampaignResult.PAYMENT_STATE_ERROR) {
                        Toast.makeText(thiz.getActivity(), response.getError(), Toast.LENGTH_SHORT).show();
                    } else {
                        PrefUtil.setBoolean(thiz.getActivity(), "ru.lorlalor.core.fragment.CampaignRecyclerFragment.KEY_NEW_COUPON", true);
                        thiz.onPaymentSuccess(response);
                    }
                }
            }
        }
    }

    private class SaveCampaignResponseListener implements Response.Listener<MarketingCampaigWitnOrganization> {
        private WeakReference<BuyCampaignBaseFragment> mWeakThis;

        SaveCampaignResponseListener(BuyCampaignBaseFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onResponse(MarketingCampaigWitnOrganization response) {
            final BuyCampaignBaseFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mWaitDialog.cancel();
                // Sets the local campaign's type to 4, so a later onActivityResult no longer
                // routes it to saving. The campaign is then stored in preferences, and a
                // CampaignFragment is opened.
                thiz.mCampaign.getMarketingCampaign().setType(4);
                PrefUtil.setPojo(thiz.getContext(), MarketingCampaigWitnOrganization.class, thiz.mCampaign);
                thiz.addFragment(new CampaignFragment(), true, false);
            }
        }
    }

    private class CampaignPaymentLimitsResponseListener implements Response.Listener<List<CampaignPaymentLimit>> {
        private WeakReference<BuyCampaignBaseFragment> mWeakThis;

        CampaignPaymentLimitsResponseListener(BuyCampaignBaseFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onResponse(List<CampaignPaymentLimit> responopses) {
            final BuyCampaignBaseFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                CampaignPaymentLimit limit = null;
                // Only a list of exactly one limit is used directly. An empty list or a list of
                // two or more limits leaves limit null and goes to SpasiboFragment.
                if (responopses.size() == 1) {
                    limit = responopses.iterator().next();
                }
                // A single card limit pays the full campaign price by card. For example, [CARD]
                // pays at once, while [CARD, other] or a single non-card limit opens
                // SpasiboFragment with the whole list.
                if (limit != null && limit.getCode().equals(CampaignPaymentLimit.PAYMENT_LIMIT_TYPE_CARD)) {
                    ArrayList<CampaignPaymentItem> paymentItems = new ArrayList<>();
                    CampaignPaymentItem paymentItem = new CampaignPaymentItem();
                    paymentItem.setCode(CampaignPaymentLimit.PAYMENT_LIMIT_TYPE_CARD);
                    paymentItem.setSum(thiz.mCampaign.getMarketingCampaign().getPrice());
                    paymentItems.add(paymentItem);
                    thiz.payCampaign(paymentItems);

                } else {
                    thiz.mWaitDialog.cancel();
                    SpasiboFragment fragment = new SpasiboFragment();
                    fragment.setCampaign(thiz.mCampaign);
                    fragment.setPaymentLimits(responopses);
                    thiz.addFragment(fragment, true, false);
                }
            }
        }
    }

    /**
     * Shared by the pay card, payment limits and polling requests. A failed poll ends polling,
     * because nothing schedules another one.
     */
    private class ErrorListener implements Response.ErrorListener {
        private WeakReference<BuyCampaignBaseFragment> mWeakThis;

        ErrorListener(BuyCampaignBaseFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            final BuyCampaignBaseFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mErrorDialog.show();
                thiz.mWaitDialog.cancel();
            }
        }
    }


    /**
     * Handles a failed save the same way as the other error listeners: the error dialog is shown
     * and the wait dialog is closed.
     */
    private class SaveCampaignResponseErrorListener implements Response.ErrorListener {
        private WeakReference<BuyCampaignBaseFragment> mWeakThis;

        SaveCampaignResponseErrorListener(BuyCampaignBaseFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            final BuyCampaignBaseFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mErrorDialog.show();
                thiz.mWaitDialog.cancel();
            }
        }
    }

    private class GetPayCardResponseListener implements Response.Listener<PaymentCard> {
        private WeakReference<BuyCampaignBaseFragment> mWeakThis;

        GetPayCardResponseListener(BuyCampaignBaseFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onResponse(PaymentCard response) {
            final BuyCampaignBaseFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                // The wait dialog is closed before the card check, so continueToBuy runs without
                // it.
                thiz.mWaitDialog.cancel();

                boolean cardIsAdded = false;
                PaymentCard paymentCard = response;
                // The response is stored even when its pan fragment is empty. A card counts as
                // added only when the response is non-null and its pan fragment is non-empty.
                if (paymentCard != null) {
                    PrefUtil.setPojo(thiz.getActivity(), PaymentCard.class, response);
                    String cardNum = paymentCard.getPanFragment();
                    if ((cardNum != null) && (!cardNum.isEmpty())) {
                        cardIsAdded = true;
                    }
                }

                if (cardIsAdded) {
                    thiz.continueToBuy();
                } else {
                    // The card activity returns with REQUEST_CODE_LOGIN, so onActivityResult
                    // restarts the flow, which fetches the card again before going on.
                    final Intent cardIntent = new Intent(thiz.getActivity(), CardActivity.class);
                    Bundle args = new Bundle();
                    args.putBoolean("ru.lorlalor.mobile.fragment.CardFragment.KEY_IS_MAYBE_LATER", false);
                    args.putBoolean("ru.lorlalor.mobile.fragment.CardFragment.KEY_EXIT_AFTER_CARD_AUTH", true);
                    cardIntent.putExtras(args);
                    thiz.startActivityForResult(cardIntent, REQUEST_CODE_LOGIN);
                }
            }
        }
    }
}
