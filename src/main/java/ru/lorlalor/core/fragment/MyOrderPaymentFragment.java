/*
 * Shows the result of paying for an order, lets the user rate that order, and then offers the
 * organization's marketing campaigns. onActivityCreated reads the promo-code activation result and
 * the payment result that PrefUtil stored, binds the views and writes the receipt text.
 * checkRateOrder, called from onResume and after every rating request, decides from the order's
 * rated flag whether the like/dislike panel or the campaign panel is shown. Tapping like or
 * dislike opens a review form through rateOrder, and its button sends the rating through
 * trySendRateOrder. Campaign buying goes through the base class's confirmation dialog and ends in
 * onPaymentSuccess.
 */
package ru.lorlalor.core.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.List;

import ru.lorlalor.core.AppUtils;
import ru.lorlalor.core.PrefUtil;
import ru.lorlalor.core.R;
import ru.lorlalor.core.network.requst.RequestFactory;
import ru.lorlalor.core.network.requst.pojo.ActivatePromoCodeResult;
import ru.lorlalor.core.network.requst.pojo.BuyingCampaignResult;
import ru.lorlalor.core.network.requst.pojo.MarketingCampaigWitnOrganization;
import ru.lorlalor.core.network.requst.pojo.MarketingCampaign;
import ru.lorlalor.core.network.requst.pojo.Order;
import ru.lorlalor.core.network.requst.pojo.OrganizationInfo;
import ru.lorlalor.core.network.requst.pojo.OrganizationWithWallet;
import ru.lorlalor.core.network.requst.pojo.PaymentResult;
import ru.lorlalor.core.network.requst.pojo.PromoCode;
import ru.lorlalor.core.network.requst.pojo.RateOrder;
import ru.lorlalor.core.widget.CampaingView;

public class MyOrderPaymentFragment extends BuyCampaignBaseFragment {

    /**
     * Name of the private preferences file that holds only the app-store rating flag used by
     * showRateDialogIfNeded and makeDialog.
     */
    private static final String SHARED_PREF = "sharedPreff";
    private static final String IS_RATED = "isRated";
    private OrganizationWithWallet mOrganizationWithWallet;
    private OrganizationInfo mOrganizationInfo;
    private String mCurrency;
    private Order mOrder;
    /**
     * Prints amounts with at most two decimals and no trailing zeros, so 12.5 prints as "12.5" and
     * 1200.0 as "1200".
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("0.##");
    /**
     * Reused request body for the order rating; its order id and comment are filled in again
     * before each send.
     */
    private RateOrder mRateOrder;
    private static final boolean RATE_GOOD = true;
    private static final boolean RATE_BAD = false;
    private ActivatePromoCodeResult mActivatePromoCodeResult;
    private PaymentResult mResultPayOrder;
    private ImageView mImgPaid;
    private AppCompatTextView mResultBottomHint;
    private AppCompatTextView mResultTopHint;
    private LinearLayout mWrapCampaigns;
    private LinearLayout mListCampaign;
    /**
     * The pending campaign-list request, kept so that onPause can cancel it; it is null when
     * nothing is in flight.
     */
    private Request mRequestListCampaign;
    private View mDislike;
    private View mLike;
    private View mPanelLike;
    private TextView mTxtTellUsWhatYouLike;
    private LinearLayout mWrapReview;
    private EditText mEtComment;
    private Button mBtnRate;
    private AlertDialog mWaitDialog;
    private View mCampaignPanel;
    private View mRaitingPanel;
    private ScrollView mScrollView;

    /**
     * Sets up the inherited toolbar settings (shadow, back arrow, title) at construction, before
     * any view exists.
     */
    public MyOrderPaymentFragment() {
        mSettings.setToolbarShadow(true).setToolBar(true)
                .setBackArrow(true).setTitle(R.string.str_title_fragment_my_order_payment);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The content is inflated into mView and then wrapped in the action-bar layout; initViews
        // later looks up every view inside mView, so this must run first.
        mView = inflater.inflate(R.layout.fragment_my_order_payment, container, false);
        return getBarLayout(inflater, container, R.layout.fragment_action_bar, mView);
    }

    /**
     * Sends a like or dislike with the user's comment for the current order. Success and failure
     * both end in checkRateOrder: after success the order is marked rated and the campaign panel
     * appears, and after a failure the order is still unrated, so the like buttons are enabled
     * again.
     */
    public void trySendRateOrder(final boolean like, @Nullable String comment) {
        final WeakReference<MyOrderPaymentFragment> weakFragment = new WeakReference<>(this);
        final MyOrderPaymentFragment fragment = weakFragment.get();

        // Both rating buttons stay disabled while the request is pending, so repeated taps cannot
        // send the rating twice.
        mLike.setEnabled(false);
        mDislike.setEnabled(false);
        mRateOrder.setLike(like);
        mRateOrder.setOrderId(mOrder.getOrderId());
        mRateOrder.setComment(comment);
        Request request = RequestFactory.reqSetOrderRate(fragment.getContext(),
                mRateOrder,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (fragment != null) {
                            mOrder.setRated(true);
                            // Saves the activation result back to preferences after the order was
                            // marked rated, so the rated state is stored with it.
                            PrefUtil.setPojo(fragment.getContext(), ActivatePromoCodeResult.class, mActivatePromoCodeResult);
                            checkRateOrder();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (fragment != null) {
                            // The base fragment's error handler shows the network error; this
                            // class only adds the panel refresh.
                            MyOrderPaymentFragment.super.onErrorResponse(error);
                            checkRateOrder();
                        }
                    }
                });
        addToRequsetQue(request);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Удалим из памяти сохранённый промо код
        PromoCode promoCode = PrefUtil.getPojo(getActivity(), PromoCode.class);
        if (promoCode != null) {
            promoCode.setMustShow(false);
            promoCode.setMustShowAfterRegCard(false);
            promoCode.setOfflineMode(false);
            promoCode.setOfflinePay(false);
            // Removes the stored promo code, so a later screen does not find it and show it again.
            PrefUtil.setPojo(getActivity(), PromoCode.class, null);
        }


        // The whole screen depends on this stored result, which gives the organization, the order
        // and the payment card; when it is missing the screen is left through the back action.
        mActivatePromoCodeResult = PrefUtil.getPojo(getActivity(), ActivatePromoCodeResult.class);
        if (mActivatePromoCodeResult == null) {
            getActivity().onBackPressed();
        }
        // Amounts paid by bonuses, by card and as tips come from this stored payment result and
        // are read in checkResultPayOrder.
        mResultPayOrder = PrefUtil.getPojo(getActivity(), PaymentResult.class);
        mRateOrder = new RateOrder();
        // View fields must be assigned before the listeners and the receipt below use them.
        initViews();
        mOrganizationWithWallet = mActivatePromoCodeResult.getOrganization();
        mOrganizationInfo = mOrganizationWithWallet.getOrganization();
        mOrder = mActivatePromoCodeResult.getOrder();
        mCurrency = mOrganizationInfo.getCurrency().getCurrencyName();
        // Sets the order id and an empty comment as defaults; trySendRateOrder overwrites both
        // before sending.
        mRateOrder.setOrderId(mOrder.getOrderId());
        mRateOrder.setComment("");
        mLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateOrder(RATE_GOOD);
            }
        });
        mDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateOrder(RATE_BAD);
            }
        });
        // Writes the receipt once here; onResume only refreshes the rating and campaign panels.
        checkResultPayOrder();
        ProgressBar progressBar = new ProgressBar(getActivity());
        progressBar.setPadding(0, 0, 0, AppUtils.dpToPx(getActivity(), 16));

        // A non-cancellable-looking wait dialog with a spinner is prepared here, with bottom
        // padding of 16dp converted to pixels.
        mWaitDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.str_dialog_campaing_wait_title)
                .setView(progressBar)
                .setMessage(R.string.str_dialog_campaing_wait_message)
                .create();

    }

    @Override
    protected void onPaymentSuccess(BuyingCampaignResult response) {
        // Runs after a campaign bought from this screen was paid for; the campaign type is set to
        // 2, then the campaign is stored for CampaignFragment, which is opened next.
        MarketingCampaign marketingCampaign = mCampaign.getMarketingCampaign();
        marketingCampaign.setType(2);
        mCampaign.setMarketingCampaign(marketingCampaign);
        PrefUtil.setPojo(getActivity(), MarketingCampaigWitnOrganization.class, mCampaign);
        addFragment(new CampaignFragment(), true, false);
    }

    /**
     * Turns a like or dislike tap into the review form. For a dislike the "didn't" word plus a
     * space is inserted into the prompt and the comment template, and for a like an empty string
     * is inserted, so both use the same format strings.
     */
    private void rateOrder(final boolean rating) {
        mRaitingPanel.setVisibility(View.GONE);
        mWrapReview.setVisibility(View.VISIBLE);
        final WeakReference<MyOrderPaymentFragment> weakFragment = new WeakReference<>(this);
        final MyOrderPaymentFragment fragment = weakFragment.get();

        // Scrolls after the layout pass, once the newly shown review form has a size, so the form
        // and its button end up in view.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });

        mTxtTellUsWhatYouLike.setText(getString(R.string.tell_us_what_you_like, rating ? "" : getString(R.string.str_didnt) + " "));
        mEtComment.setText(getString(R.string.comment_template, rating ? "" : getString(R.string.str_didnt) + " "));
        // The listener captures this rating, so a later tap on like or dislike replaces it with
        // one for the new choice.
        mBtnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment != null) {
                    trySendRateOrder(rating, mEtComment.getText().toString());
                }
            }
        });
        mEtComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Clears the comment only while it still equals the pre-filled template for the
                // same rating, so text the user typed is kept when focus returns.
                if (fragment != null && hasFocus && mEtComment.getText().toString().equals(getString(R.string.comment_template, rating ? "" : getString(R.string.str_didnt) + " "))) {
                    mEtComment.setText("");
                }
            }
        });
    }

    /**
     * Shows the app-store rating dialog until the user once taps its rate button; pressing the
     * negative button leaves the flag false, so the dialog can appear again on a later call.
     */
    public void showRateDialogIfNeded() {
        SharedPreferences preferences = getActivity().getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        boolean isRated = preferences.getBoolean(IS_RATED, false);
        if (!isRated) {
            makeDialog();
        }
    }

    public void makeDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rating_dialog_title)
                .setMessage(R.string.rating_dialog_message)
                .setPositiveButton(R.string.rating_dialog_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences preferences = getActivity().getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        // The flag is written only on the rate button, before the store is opened.
                        editor.putBoolean(IS_RATED, true);
                        editor.apply();
                        ratingAppInGoogle();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.rating_dialog_no, null).create();
        dialog.show();
    }


    /**
     * Opens the app's store page through the market scheme; flags keep the store screen out of
     * this app's back stack and in its own task.
     */
    public void ratingAppInGoogle() {
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // When no installed app handles the market scheme, the same page is opened as a web
            // address instead.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
    }

    /**
     * Chooses the visible panel from the order's rated flag. A rated order hides the rating and
     * review parts and shows the campaigns, loading them only while the list is still empty, so
     * returning to the screen does not add duplicate entries.
     */
    public void checkRateOrder() {
        if (mOrder.isRated()) {
            mRaitingPanel.setVisibility(View.GONE);

            mWrapReview.setVisibility(View.GONE);
            mPanelLike.setVisibility(View.GONE);
            mCampaignPanel.setVisibility(View.VISIBLE);

            final WeakReference<MyOrderPaymentFragment> weakFragment = new WeakReference<>(this);
            // An empty list also covers the case where onPause cancelled an earlier load, so
            // onResume asks for the campaigns again.
            if (mListCampaign.getChildCount() == 0) {
                mRequestListCampaign = RequestFactory.reqGetOrganizationCampaigns(weakFragment.get().getContext(), mOrganizationInfo.getId(), new Response.Listener<List<MarketingCampaign>>() {
                    @Override
                    public void onResponse(List<MarketingCampaign> response) {
                        MyOrderPaymentFragment fragment = weakFragment.get();
                        if (fragment != null) {

                            // An empty response hides the whole campaign block instead of showing
                            // an empty list.
                            if (response.size() == 0) {
                                mWrapCampaigns.setVisibility(View.GONE);
                            } else {

                                mWrapCampaigns.setVisibility(View.VISIBLE);
                                // Each campaign is paired with this order's organization, so the
                                // buy and show actions receive both in one object.
                                for (final MarketingCampaign marketingCampaign : response) {
                                    CampaingView campaingView = new CampaingView(getActivity());
                                    final MarketingCampaigWitnOrganization marketingCampaigWitnOrganization = new MarketingCampaigWitnOrganization();
                                    marketingCampaigWitnOrganization.setMarketingCampaign(marketingCampaign);
                                    marketingCampaigWitnOrganization.setOrganization(mOrganizationInfo);
                                    campaingView.bindData(marketingCampaigWitnOrganization);
                                    campaingView.getmButtonBy().setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The buy button sets the campaign for the base class
                                            // before its confirmation dialog, and onPaymentSuccess
                                            // later reads the same field.
                                            mCampaign = marketingCampaigWitnOrganization;
                                            showBuyConfirmationDialog(view.getTag());
                                        }
                                    });
                                    // The show button and a tap anywhere on the item share this
                                    // listener, which stores the campaign and opens
                                    // CampaignFragment.
                                    View.OnClickListener showOnClick = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mCampaign = marketingCampaigWitnOrganization;
                                            if (mCampaign != null) {
                                                PrefUtil.setPojo(getActivity(), MarketingCampaigWitnOrganization.class, mCampaign);
                                                addFragment(new CampaignFragment(), true, false);
                                            }
                                        }
                                    };
                                    campaingView.getmButtonShow().setOnClickListener(showOnClick);
                                    campaingView.setOnClickListener(showOnClick);
                                    mListCampaign.addView(campaingView);
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MyOrderPaymentFragment fragment = weakFragment.get();
                        if (fragment != null) {
                            MyOrderPaymentFragment.super.onErrorResponse(error);
                        }
                    }
                });
                addToRequsetQue(mRequestListCampaign);
            }
        } else {
            // An unrated order shows the rating panel with both buttons enabled; this is also the
            // state after a failed rating request.
            mRaitingPanel.setVisibility(View.VISIBLE);
            mCampaignPanel.setVisibility(View.GONE);
            mLike.setEnabled(true);
            mDislike.setEnabled(true);
            mPanelLike.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the receipt as HTML: the top text gives organization, waiter or a placeholder, table
     * and the sum to pay, and the bottom text lists bonus, card and tip payments and then the cash
     * still needed.
     */
    public void checkResultPayOrder() {

        String strCheck = getString(R.string.str_orderpayment_check,
                mOrganizationInfo.getName(),
                (mOrder.getWaiter() != null) ? mOrder.getWaiter() : getString(R.string.str_no_waiter),
                mOrder.getTableNumber(),
                mDecimalFormat.format(mOrder.getOrderSumToPay()), mCurrency);
        mResultTopHint.setText(Html.fromHtml(strCheck));

        StringBuilder sb = new StringBuilder();
        if (mResultPayOrder.getPayedByBonuses() > 0) {

            sb.append(getString(R.string.str_orderpayment_check2,
                    mDecimalFormat.format(mResultPayOrder.getPayedByBonuses()), mCurrency));
        } else {
            // Without a bonus payment a line break takes the place of the bonus line.
            sb.append("<br>");
        }

        if (mResultPayOrder.getPayedByCard() > 0) {
            sb.append(getString(R.string.str_orderpayment_by_card));
            sb.append(" ");
            // The card type and number fragment are added only when the activation result has a
            // payment card, so the card line still prints without them.
            if (mActivatePromoCodeResult.getPaymentCard() != null) {
                sb.append(mActivatePromoCodeResult.getPaymentCard().getCardType());
                sb.append(" ");
                sb.append(mActivatePromoCodeResult.getPaymentCard().getPanFragment());
            }
            sb.append(": <b>");
            sb.append(mDecimalFormat.format(mResultPayOrder.getPayedByCard()));
            sb.append(" ");
            sb.append(mCurrency);
            sb.append("<br>");
            sb.append("</b>");
        }


        // Tips add a line only when their state is error or success; any other state adds nothing.
        if (mResultPayOrder.getTipsState() == PaymentResult.TipsState.TipsStateError.getValue()) {
            sb.append(getString(R.string.str_tips_no_paied));
            sb.append("<br>");
        } else if (mResultPayOrder.getTipsState() == PaymentResult.TipsState.TipsStateSuccess.getValue()) {
            sb.append(getString(R.string.str_tips_paied_details,
                    mDecimalFormat.format(mResultPayOrder.getPaidTips()), mCurrency));
            sb.append("<br>");
        }


        sb.append("<br><br><h2>");
        sb.append(getString(R.string.additional_payment_cash));

        // The remaining sum decides the cash line: for a sum of 1000 with 300 paid by bonuses and
        // 700 by card the result is 0, so no cash is needed and the paid image is shown. For 1000
        // with 200 and 500 the result is 300, and then the cash amount printed is the payment
        // result's required cash sum, not this difference.
        if (mOrder.getOrderSumToPay() - mResultPayOrder.getPayedByBonuses() - mResultPayOrder.getPayedByCard() <= 0)

        {
            sb.append(" ");
            sb.append(getString(R.string.str_orderpayment_isnot_needed));
            mImgPaid.setVisibility(View.VISIBLE);
        } else

        {
            sb.append(": ");
            sb.append(mDecimalFormat.format(mResultPayOrder.getRequiredCashPaymentSum()));
            sb.append(" ");
            sb.append(mCurrency);
        }

        sb.append("</h2>");

        mResultBottomHint.setText(Html.fromHtml(sb.toString()));

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the panels on every return to the screen, which also restarts a campaign load
        // cancelled by onPause.
        checkRateOrder();
    }

    @Override
    public void onPause() {
        // Cancelling the pending campaign request stops its listeners from adding views while the
        // fragment is paused; setting it to null marks that nothing is pending.
        if (mRequestListCampaign != null) {
            mRequestListCampaign.cancel();
            mRequestListCampaign = null;
        }
        super.onPause();
    }

    /**
     * Looks up every view inside the inflated content in mView; it must run after onCreateView and
     * before any method that uses these fields.
     */
    private void initViews() {
        mImgPaid = (ImageView) mView.findViewById(R.id.imgPaid);
        mResultBottomHint = (AppCompatTextView) mView.findViewById(R.id.textResultBottom);
        mResultTopHint = (AppCompatTextView) mView.findViewById(R.id.textResultTop);
        mWrapCampaigns = (LinearLayout) mView.findViewById(R.id.wrapCampaigns);
        mListCampaign = (LinearLayout) mView.findViewById(R.id.listCampaign);
        mDislike = mView.findViewById(R.id.imgSmailBad);
        mLike = mView.findViewById(R.id.imgSmailGood);
        mPanelLike = mView.findViewById(R.id.smailPanel);
        mTxtTellUsWhatYouLike = (TextView) mView.findViewById(R.id.txtTellUsWhatYouLike);
        mWrapReview = (LinearLayout) mView.findViewById(R.id.wrapReview);
        mEtComment = (EditText) mView.findViewById(R.id.etComment);
        mBtnRate = (Button) mView.findViewById(R.id.btnRate);
        mCampaignPanel = mView.findViewById(R.id.campaignPanel);
        mRaitingPanel = mView.findViewById(R.id.raitingPanel);
        mScrollView = (ScrollView) mView.findViewById(R.id.webview);
    }
}
