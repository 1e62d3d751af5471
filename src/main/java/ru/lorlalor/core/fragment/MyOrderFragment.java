/*
 * Shows one order, read from a stored ActivatePromoCodeResult, and lets the user split its sum
 * between wallet bonus, a bound card with optional tips, and cash, then pays it. onActivityCreated
 * loads the stored data, binds views through ini, and fills in the texts. It wires the two
 * switches and the tips seek bar so that each change reruns checkerSwitcher, which recomputes
 * mBonusPay, mCardPay and mToPay. The pay button calls tryToPay, which sends an OrderPay request
 * guarded by a 30-second watchdog. Its answer goes to checkPaymentResult, which polls through
 * tryToGetPayResult while the state is in progress, and to checkResultPayOrder, which either saves
 * the result and opens MyOrderPaymentFragment or shows the error. onPause cancels requests and
 * queued runnables, and onResume resends a pending pay request, resumes polling and loads missing
 * bonus counts.
 */
package ru.lorlalor.core.fragment;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.lang.ref.WeakReference;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;

import ru.lorlalor.core.AppUtils;
import ru.lorlalor.core.ContextSingleton;
import ru.lorlalor.core.PrefUtil;
import ru.lorlalor.core.R;
import ru.lorlalor.core.network.requst.RequestFactory;
import ru.lorlalor.core.network.requst.pojo.ActivatePromoCodeResult;
import ru.lorlalor.core.network.requst.pojo.ErrorResponse;
import ru.lorlalor.core.network.requst.pojo.Order;
import ru.lorlalor.core.network.requst.pojo.OrderItem;
import ru.lorlalor.core.network.requst.pojo.OrderPay;
import ru.lorlalor.core.network.requst.pojo.OrganizationInfo;
import ru.lorlalor.core.network.requst.pojo.OrganizationWithWallet;
import ru.lorlalor.core.network.requst.pojo.PaymentResult;
import ru.lorlalor.core.network.requst.pojo.PromoCode;
import ru.lorlalor.core.network.requst.pojo.TipsInfo;
import ru.lorlalor.core.network.requst.pojo.TipsVariant;
import ru.lorlalor.core.network.requst.pojo.Wallet;
import ru.lorlalor.core.widget.OrderItemView;
import ru.lorlalor.core.widget.TipsSeekBar;

public class MyOrderFragment extends BaseFragment {

    /**
     * Order sum above which onActivityCreated disables the card switch. It is compared with
     * getOrderSumToPay directly, so it is in the same units as that sum.
     */
    public static final int CARD_PAY_LIMIT = 5000;

    /**
     * Tag set on the pay request so the watchdog in tryToPay can cancel it through cancelAll on
     * the shared request queue.
     */
    private static final String TAG_REQUEST_TRY_TO_PAY = "mRequestTryToPay";

    /**
     * States of the pay request in mTryToPay: NO means nothing is pending, ON_REQUEST means the
     * request was sent with no answer yet, so onResume sends it again, and DONE means the server
     * answered.
     */
    private static final int TRY_TO_PAY_NO = 0;
    private static final int TRY_TO_PAY_ON_REQUEST = 1;
    private static final int TRY_TO_PAY_DONE = 2;

    /**
     * Each request is kept so onPause can cancel it and clear the field.
     */
    private Request mRequestListCampaign;
    private Request mRequestBonusFalse;
    private Request mRequestBonusTrue;
    private Request mRequestTryToPay;
    private Request mRequsetGetResultPay;

    /**
     * Set once in onActivityCreated from the stored ActivatePromoCodeResult and read by every
     * later step.
     */
    private ActivatePromoCodeResult mActivatePromoCodeResult;
    private OrganizationWithWallet mOrganizationWithWallet;
    private OrganizationInfo mOrganizationInfo;
    private Wallet mWallet;
    private Order mOrder;

    /**
     * 2 * 60 * 1000 = 120000 ms. tryToGetPayResult stops polling once more time than this has
     * passed since mStartPayTime.
     */
    private static final long MAX_PAY_TIME_MS = 2 * 60 * 1000;

    private View mWrapUserBonus;
    private NetworkImageView mImgLogo;
    private AppCompatTextView mHouseTitle;
    private AppCompatTextView mHouseHint;
    private AppCompatTextView mHouseTotal;
    private AppCompatTextView mHouseBonus;
    private AppCompatTextView mWalletUser;
    private AppCompatTextView mUserCach;
    private AppCompatTextView mUserBonus;
    private AppCompatTextView mTextPayCard;
    private LinearLayout mListOrders;
    private AlertDialog mWaitDialog;

    private AppCompatButton mPayButton;
    private SwitchCompat mSwitchCard;
    private SwitchCompat mSwitchBonus;
    private TipsSeekBar mSeekBar;
    private TextView mPayCardUnable;

    /**
     * Tip of the selected variant. It is null when no variant was picked or when the picked
     * variant's sum is 0, and getTipsSum passes it on only while the seek bar is visible.
     */
    private Double mTipsSum;

    /**
     * Written by checkerSwitcher: mBonusPay is taken from the wallet, mCardPay is charged to the
     * card, and mToPay is what is left in cash. tryToPay sends the first two.
     */
    private double mToPay;
    private double mBonusPay;
    private double mCardPay;
    private String mCurrency;

    /**
     * At most two decimals and no trailing zeros, so 12.5 prints as "12.5" and 12.0 prints as
     * "12"; rounding uses DecimalFormat's default HALF_EVEN mode.
     */
    private DecimalFormat mDecimalFormatter = new DecimalFormat("0.##");

    /**
     * Set on the card text while no card is bound, so tapping the text opens card registration.
     */
    private View.OnClickListener regClickListener;

    /**
     * Bonus the server reports for the order when paying with and without bonus. -1 means not
     * loaded yet and makes onResume request it. checkerSwitcher shows one of the two, depending on
     * the bonus switch.
     */
    private double mCountBonusFalse;
    private double mCountBonusTrue;

    /**
     * Values compared with PaymentResult.getPaymentState; PAY_RESULT_NO means no result has
     * arrived yet.
     */
    private static final int PAY_RESULT_NO = -1;
    private static final int PAY_RESULT_IN_PROGRES = 0;
    private static final int PAY_RESULT_SUCCESS = 1;
    private static final int PAY_RESULT_ERROR = 2;

    private int mPayResult;

    /**
     * Last payment result. On success it is saved to preferences before navigating away.
     */
    private PaymentResult mResultPayOrder;

    private Handler mHandler;

    /**
     * Time the payment tracking started, or -1 when no payment is tracked. tryToGetPayResult
     * starts the clock on -1 and measures MAX_PAY_TIME_MS from this value.
     */
    private long mStartPayTime = -1;
    /**
     * The one queued poll. tryToGetPayResult removes the old one before posting a new one, so
     * polls never stack up.
     */
    private Runnable mRunner;

    private int mTryToPay;


    public MyOrderFragment() {
        super();

        mSettings.setToolbarShadow(true).setToolBar(true).setBackArrow(true).setTitle(R.string.str_title_fragment_my_order);
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of fragment_my_order is the ScrollView that the posted runnable scrolls, so
        // mView must stay that view and not the wrapper returned below.
        mView = inflater.inflate(R.layout.fragment_my_order, container, false);

        // Posted so it runs after layout, when getTop and getHeight hold real values instead of 0.
        mView.post(new Runnable() {
            @Override
            public void run() {
                Display display = ((AppCompatActivity) getContext()).getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                // A fixed 80 px is taken off the display height; it is raw pixels, not dp.
                int height = 80;
                int heightScreen = size.y - height;

                // Offset that brings the bottom of mUserBonus's first line to the bottom of the
                // view: the tops of its nested containers, plus one line height, minus the view
                // height. With tops 600, 100 and 40, a line height of 20 and a view height of 500,
                // the offset is 260.
                int scrollTo = mWrapUserBonus.getTop() + mView.findViewById(R.id.bonusGroup).getTop()
                        + mUserBonus.getTop() + mUserBonus.getLineHeight() - mView.getHeight();


                // Uses that offset only if the span from the top of mHouseTotal down to that line
                // fits in heightScreen; otherwise it scrolls to mHouseTotal so the total stays
                // visible. With heightScreen 1000, scrollTo 260, a total top of 300 and a view
                // height of 500, the span is 460, so the view scrolls to 260.
                int scrollTo1 = heightScreen > (scrollTo - mHouseTotal.getTop() + mView.getHeight()) ? scrollTo : mHouseTotal.getTop();

                ((ScrollView) mView).scrollTo(0, scrollTo1);
            }
        });

        // Wraps mView in the action-bar layout. The wrapper is what the fragment shows, while
        // mView stays the inner ScrollView.
        return getBarLayout(inflater, container, R.layout.fragment_action_bar, mView);

    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created on the main thread, so posted runnables and polls run there. onPause empties its
        // queue but keeps the handler.
        mHandler = new Handler();

        // Marks both bonus counts as not loaded, so onResume requests them.
        mCountBonusFalse = -1;
        mCountBonusTrue = -1;

        // No pay request is pending.
        mTryToPay = TRY_TO_PAY_NO;
        mPayResult = PAY_RESULT_NO;

        // Clears four flags on the stored PromoCode and writes it back. registerCard sets
        // MustShowAfterRegCard again when it opens card registration.
        PromoCode promoCode = PrefUtil.getPojo(getActivity(), PromoCode.class);
        if (promoCode != null) {
            promoCode.setMustShow(false);
            promoCode.setMustShowAfterRegCard(false);
            promoCode.setOfflineMode(false);
            promoCode.setOfflinePay(false);
            PrefUtil.setPojo(getActivity(), PromoCode.class, promoCode);
        }

        // The order, organization and wallet all come from this stored result. When none is
        // stored, the fragment leaves through a back press.
        mActivatePromoCodeResult = PrefUtil.getPojo(getActivity(), ActivatePromoCodeResult.class);
        if (mActivatePromoCodeResult == null) {
            getActivity().onBackPressed();
        }


        // Binds every view field, so it must run before any of them is used below.
        ini();

        // The card text and switch are hidden unless brand_name equals the other brand string.
        // INVISIBLE keeps their space in the layout. checkPayButton runs the same comparison.
        Boolean originalBrand = getString(R.string.brand_name).equals(getString(R.string.brand_name_plazius));
        if (!originalBrand) {
            mTextPayCard.setVisibility(View.INVISIBLE);
            mSwitchCard.setVisibility(View.INVISIBLE);
        }

        // get data
        mOrganizationWithWallet = mActivatePromoCodeResult.getOrganization();

        mOrganizationInfo = mOrganizationWithWallet.getOrganization();

        mWallet = mOrganizationWithWallet.getWallet();

        mOrder = mActivatePromoCodeResult.getOrder();

        // Currency name appended to every sum this fragment shows.
        mCurrency = mOrganizationInfo.getCurrency().getCurrencyName();

        // Wait dialog shown by tryToPay. It is hidden on a final result, an error, the watchdog
        // timeout or the polling timeout.
        ProgressBar pb = new ProgressBar(getActivity());
        pb.setPadding(0, 0, 0, AppUtils.dpToPx(getActivity(), 16f));
        mWaitDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.str_settings_dialog_wait)
                .setView(pb).create();

        // initialize views
        // initialize card switch according to PAYMENT_CARD/PAY_BY_CARD
        mSwitchCard.setChecked(mActivatePromoCodeResult.isPayByCard() && mActivatePromoCodeResult.getPaymentCard() != null);

        // initialize bonus switch according to PAY_BY_BONUS
        mSwitchBonus.setChecked(mActivatePromoCodeResult.isPayByBonus());

        regClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerCard();
            }
        };

        // The tips bar is shown only while the card is on and tips variants exist. With a bound
        // card any change reruns the split. Without one, any change opens registration and forces
        // the switch off. The listener is detached for that setChecked(false), so the reset does
        // not call this method again, and is then reattached as this.
        mSwitchCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked && mActivatePromoCodeResult.getTipsInfo() != null
                        && mActivatePromoCodeResult.getTipsInfo().getVariants() != null) {
                    mSeekBar.setVisibility(View.VISIBLE);
                } else {
                    mSeekBar.setVisibility(View.GONE);
                }

                if (mActivatePromoCodeResult.getPaymentCard() != null) {
                    checkerSwitcher();
                } else {
                    mSwitchCard.setOnCheckedChangeListener(null);
                    registerCard();
                    mSwitchCard.setChecked(false);
                    mSwitchCard.setOnCheckedChangeListener(this);
                }
            }
        });

        // Any change of the bonus switch reruns the split.
        mSwitchBonus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkerSwitcher();
            }
        });

        // fill in fields
        // fill in currency
        mImgLogo.setImageUrl(mOrganizationInfo.getLogoImageUrl(), getImageLoader());
        mHouseTitle.setText(mOrganizationInfo.getName());
        mHouseHint.setText(mOrganizationInfo.getAddress());

        // fill in sums and make sure that everything is consistent
        mHouseTotal.setText(Html.fromHtml(getActivity().getString(R.string.str_order_total,
                mDecimalFormatter.format(mOrder.getOrderSumToPay()), mCurrency)));
        mHouseBonus.setText(Html.fromHtml(getActivity().getString(R.string.str_order_bonus,
                mDecimalFormatter.format(mWallet.getBalance()), mCurrency)));

        // Above CARD_PAY_LIMIT the card cannot be used. checkerSwitcher, called below, rewrites or
        // hides this cash text according to the split.
        if (mOrder.getOrderSumToPay() > CARD_PAY_LIMIT) {
            mSwitchCard.setEnabled(false);
            mUserCach.setText(Html.fromHtml(getActivity().getString(R.string.str_order_cache,
                    mOrder.getOrderSumToPay(), mCurrency)));
        }

        mWalletUser.setText(Html.fromHtml(getActivity().getString(R.string.str_summ_int_green,
                mWallet.getBalance(), mCurrency)));

        // setListOrder appends rows to mListOrders, so it is called once here.
        setListOrder();

        // First split, computed before checkPayButton. If checkPayButton unchecks a checked card
        // switch, the switch listener recomputes the split.
        checkerSwitcher();

        mPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryToPay();
            }
        });
        // Runs after the listeners are set, so its setChecked(false) goes through them.
        // createTipsView comes last because it reads the card switch state.
        checkPayButton();
        createTipsView();
    }

    /**
     * Acts only when no card is bound and a PromoCode is stored. It flags the PromoCode and opens
     * CardFragment.
     */
    private void registerCard() {
        if (mActivatePromoCodeResult.getPaymentCard() == null) {
            PromoCode promoCode = PrefUtil.getPojo(getActivity(), PromoCode.class);
            if (promoCode != null) {
                promoCode.setMustShowAfterRegCard(true);
                PrefUtil.setPojo(getActivity(), PromoCode.class, promoCode);
                addFragment(new CardFragment(), true, false);
            }
        }
    }

    /**
     * initialize tips view. set default tip.
     * create seek bar with ui for tips
     */
    private void createTipsView(){
        // The bar stays hidden when there is no tips info or no variant list.
        final TipsInfo tipsInfo = mActivatePromoCodeResult.getTipsInfo();
        if (tipsInfo == null) {
            mSeekBar.setVisibility(View.GONE);
        } else {

            ArrayList<TipsVariant> variants = tipsInfo.getVariants();
            if (variants == null) {
                mSeekBar.setVisibility(View.GONE);
            } else {
                // The layout starts the bar hidden; it shows here when the card switch starts on.
                mSeekBar.setVisibility(mSwitchCard.isChecked() ? View.VISIBLE : View.GONE);
                // The seek progress is used as an index into the variants. The header shows that
                // variant's sum, a sum of 0 is stored as null so no tip is sent, and then the
                // split is rerun.
                mSeekBar.setChangeingListener(new TipsSeekBar.TipsSeekBarChanged() {
                    @Override
                    public void tipsSeekBarChanged(int progress) {
                        TipsVariant timpsVariant = tipsInfo.getVariants().get(progress);
                        String headerText = getActivity().getString(R.string.str_summ_int_green,
                                mDecimalFormatter.format(timpsVariant.getTipsSum()),
                                mCurrency);
                        mSeekBar.setHeaderViewPrice(headerText);

                        mTipsSum = timpsVariant.getTipsSum();

                        if (mTipsSum != null && mTipsSum.doubleValue() == 0) {
                            mTipsSum = null;
                        }
                        checkerSwitcher();
                    }
                });



                // Labels show the integer part of each percentage, so 12.5 becomes "12%".
                ArrayList<String> seekBareValues = new ArrayList<>(variants.size());
                for (TipsVariant variant : variants) {
                    String seekBareValue = variant.getPercentageOfOrderSum().intValue() + "%";
                    seekBareValues.add(seekBareValue);
                }

                mSeekBar.setSeekerValues(seekBareValues);

                // The default variant is applied only if its index is set and within the list.
                // Otherwise the bar keeps its own starting position.
                if (tipsInfo.getDefaultVariantIndex() != null &&
                        variants.size() > tipsInfo.getDefaultVariantIndex()) {
                    mSeekBar.setProgress(tipsInfo.getDefaultVariantIndex().intValue());
                }
            }

        }
    }

    /**
     *
     * @param result The response from server
     */
    public void checkPaymentResult (PaymentResult result) {

        // A null result changes nothing.
        if (result != null) {
            mResultPayOrder = result;
            mPayResult = result.getPaymentState();
            // Only the in-progress state schedules another poll, after the server's nextRetryMs.
            // Success and error are handled by checkResultPayOrder, and any other state value
            // leads to no action.
            switch (mPayResult) {
                // еще не готов
                case PAY_RESULT_IN_PROGRES:
                    tryToGetPayResult(result.getNextRetryMs());
                    break;
            }

            checkResultPayOrder(result.getError());
        }
    }

    /**
     * On success, which also needs a stored result, it stops the timer, hides the dialog, saves
     * the result to preferences and replaces the parent with MyOrderPaymentFragment. On error it
     * gives the pay button back and shows the error text. In any other state it does nothing.
     * onResume calls it with a null error for a success that arrived earlier.
     */
    public void checkResultPayOrder (String error) {
        if (mResultPayOrder != null && mPayResult == PAY_RESULT_SUCCESS) {

            mStartPayTime = -1;
            mWaitDialog.hide();

            PrefUtil.setPojo(getActivity(), PaymentResult.class, mResultPayOrder);

            addFragmentWithReplaceParent(new MyOrderPaymentFragment());

        } else if (PAY_RESULT_ERROR == mPayResult) {

            mStartPayTime = -1;
            mWaitDialog.hide();

            mPayButton.setEnabled(true);
            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * The seek bar is visible only while the card is on and tips variants exist, so a hidden bar
     * means no tip.
     */
    private Double getTipsSum () {
        return mSeekBar.getVisibility() == View.VISIBLE ? mTipsSum : null;
    }

    /**
     * The button stays disabled and the dialog stays up until an answer, an error or the watchdog.
     */
    public void tryToPay() {
        mPayButton.setEnabled(false);
        mWaitDialog.show();

        boolean canPayTips = false;
        Double tipsSum = getTipsSum();
        // Tips are sent only when a tip is selected and the card switch is on.
        if (tipsSum != null && mSwitchCard.isChecked()) {
            canPayTips = true;
        }

        // CEILING with "#.##" rounds each amount up to two decimals: 10.001 formats as "10.01" and
        // parses back as 10.01. On a ParseException the unrounded values set above are kept.
        DecimalFormat df = new DecimalFormat("#.##");
        df.setRoundingMode(RoundingMode.CEILING);

        double bonusPay = this.mBonusPay;
        double cardPay = this.mCardPay;

        try {
            bonusPay = df.parse(df.format(this.mBonusPay)).doubleValue();
            cardPay = df.parse(df.format(this.mCardPay)).doubleValue();
        } catch (ParseException e) {

        }

        OrderPay orderPay = new OrderPay();
        orderPay.setOrderId(mOrder.getOrderId());
        orderPay.setBonus(bonusPay);
        orderPay.setCard(cardPay);
        orderPay.setBonusPayment(mSwitchBonus.isChecked());
        orderPay.setCardPayment(mSwitchCard.isChecked());

        // don't pay tips if card is disabled
        orderPay.setTips(canPayTips ? tipsSum : null);

        // Watchdog: if the dialog is still showing 30 seconds after sending, it cancels the tagged
        // request and resets the screen. Both pay callbacks remove it first, so it fires only when
        // no answer has come.
        final Runnable chechServer = new Runnable() {
            @Override
            public void run() {
                if (mWaitDialog.isShowing()) {

                    ContextSingleton.getInstance(getActivity()).getRequestQueue().cancelAll(TAG_REQUEST_TRY_TO_PAY);

                    mWaitDialog.hide();
                    // As on an error: the pay button comes back and a resume sends nothing.
                    mPayButton.setEnabled(true);
                    mTryToPay = TRY_TO_PAY_NO;

                    Toast.makeText(getActivity(), getString(R.string.str_no_response_from_server),
                                   Toast.LENGTH_LONG).show();
                }
            }
        };

        // On an answer it starts the polling clock, drops the watchdog, and marks the request DONE
        // so onResume will not resend it. Then it evaluates the result.
        mRequestTryToPay = RequestFactory.reqTryToPayOrder(
                getActivity(),
                orderPay,
                new Response.Listener<PaymentResult>() {
                    @Override
                    public void onResponse(PaymentResult response) {
                        mStartPayTime = System.currentTimeMillis();

                        if (mHandler != null) {
                            mHandler.removeCallbacks(chechServer);
                        }

                        mTryToPay = TRY_TO_PAY_DONE;

                        checkPaymentResult(response);
                    }
                }, new Response.ErrorListener() {
                    // Stops tracking, drops the watchdog and gives the pay button back. An HTTP
                    // 500 whose body carries code 702 opens the settings dialog. Every other error
                    // goes to BaseFragment's handler.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mStartPayTime = -1;
                        mWaitDialog.hide();

                        if (mHandler != null) {
                            mHandler.removeCallbacks(chechServer);
                        }

                        mPayButton.setEnabled(true);

                        mTryToPay = TRY_TO_PAY_NO;

                        NetworkResponse nrError = error.networkResponse;
                        // The body of an HTTP 500 is read as an ErrorResponse. Code 702 opens the
                        // personal-info dialog and skips the generic error handling. A body that
                        // is not one (an HTML page, no message or code) counts as no body.
                        if (nrError != null && nrError.statusCode == 500 && nrError.data != null) {
                            // detect common error 702 - need to fill in personal info
                            ErrorResponse errorResponse = ErrorResponse.fromBody(nrError.data);

                            if (errorResponse != null && "702".equals(errorResponse.getCode())) {
                                // need to fill in settings
                                openSettings();
                                return;
                            }
                        }

                        // local handling
                        MyOrderFragment.super.onErrorResponse(error);
                    }
                });

        // The tag is set before queueing, so the watchdog's cancelAll can find the request.
        mRequestTryToPay.setTag(TAG_REQUEST_TRY_TO_PAY);
        addToRequsetQue(mRequestTryToPay);

        // retried from onResume while set
        mTryToPay = TRY_TO_PAY_ON_REQUEST;

        // mHandler is null only before onActivityCreated. 30 * 1000 = 30000 ms.
        if (mHandler != null) {
            mHandler.postDelayed(chechServer, 30 * 1000); // 30 sec
        }
    }

    /**
     * Asks the user to fill in personal info, or to pay without bonus and card.
     */
    private void openSettings() {
        // Positive: opens SettingsFragment in place of the main frame, on the back stack, and pops
        // it once the profile is updated. Negative: turns both switches off and pays again.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        // The dialog's button holds only a weak reference, so an open dialog does not keep the
        // fragment alive. A collected fragment makes the button do nothing.
        final WeakReference<MyOrderFragment> weakThis = new WeakReference<>(this);

        dialog.setMessage(R.string.str_need_fill_personal_info);
        dialog.setPositiveButton(R.string.str_need_fill_personal_info_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyOrderFragment thiz = weakThis.get();

                if (thiz != null) {
                    FragmentManager fragmentManager = ((AppCompatActivity) thiz.getContext()).getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    SettingsFragment settingsFragment = new SettingsFragment();
                    settingsFragment.setProfileUpdatedHandler(new SettingsFragment.ProfileUpdatedHandler() {
                        @Override
                        public void onProfileUpdated() {
                            MyOrderFragment.super.getActivity().getSupportFragmentManager().popBackStack();
                        }
                    });
                    fragmentTransaction.replace(R.id.mainFrameForTopBarFragment, settingsFragment);
                    fragmentTransaction.addToBackStack(settingsFragment.getClass().getName());
                    fragmentTransaction.commit();
                }
            }
        });

        dialog.setNegativeButton(R.string.str_need_fill_personal_info_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unchecking the bonus switch runs its listener, which recomputes the split before
                // tryToPay reads it.
                mSwitchBonus.setChecked(false);
                mSwitchCard.setChecked(false);
                tryToPay();
            }
        });

        dialog.create();
        dialog.show();
    }

    // try get pay result
    public void tryToGetPayResult (long delayMs) {

        // The first call starts the clock. Later calls stop once more than MAX_PAY_TIME_MS has
        // passed: with a start at t and a call at t + 125000, the gap of 125000 exceeds 120000, so
        // the dialog hides, a toast shows and no further poll is queued.
        if (mStartPayTime == -1) {
            mStartPayTime = System.currentTimeMillis();
        } else {
            long curTime = System.currentTimeMillis();
            // max pay time 2 min
            if ((curTime - mStartPayTime) > MAX_PAY_TIME_MS) {
                mStartPayTime = -1;
                mWaitDialog.hide();

                Toast.makeText(getActivity(), R.string.str_max_time, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Removes a poll that is still queued, so only the new one remains.
        mHandler.removeCallbacks(mRunner);
        mRunner = new Runnable() {
            @Override
            public void run() {
                // Each poll asks for the order's payment result. An answer goes back through
                // checkPaymentResult, which may queue the next poll. An error marks the payment
                // failed, reports it through checkResultPayOrder, then passes it to BaseFragment.
                mRequsetGetResultPay = RequestFactory.reqGetPayOrderResult(
                        getActivity(),
                        mOrder.getOrderId(),
                        new Response.Listener<PaymentResult>() {
                            @Override
                            public void onResponse(PaymentResult response) {
                                checkPaymentResult(response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mPayResult = PAY_RESULT_ERROR;
                        mResultPayOrder = null;

                        checkResultPayOrder(error.toString());

                        // local handling
                        MyOrderFragment.super.onErrorResponse(error);
                    }
                });

                addToRequsetQue(mRequsetGetResultPay);
            }
        };

        mHandler.postDelayed(mRunner, delayMs);
    }

    // minCardPaymentSum - минимальная сумма заказа, с которой оплата безналом доступна.
    private void checkPayButton (){
        Boolean originalBrand = getString(R.string.brand_name).equals(getString(R.string.brand_name_plazius));
        if (originalBrand) {
            if (mActivatePromoCodeResult.getMinCardPaymentSum() != 0
                    && mOrder.getOrderSumToPay() <= mActivatePromoCodeResult
                        .getMaxCardPaymentSum()) {
                mPayCardUnable.setVisibility(View.GONE);
            }
            else {
                mPayCardUnable.setVisibility(View.VISIBLE);
                if (mActivatePromoCodeResult.getMinCardPaymentSum() == 0) {
                    mPayCardUnable.setText(getString(R.string.str_order_impossible_card_pay));
                }
                else {
                    mPayCardUnable.setText(getString(R.string.str_order_card_max_sum));
                }
                mSwitchCard.setChecked(false);
                mSwitchCard.setEnabled(false);
                mPayButton.setEnabled(true);
            }
        }
        if (mActivatePromoCodeResult.getPaymentCard() != null) {
            mTextPayCard.setTextColor(ContextCompat.getColor(getActivity(), R.color.c_black_100));
            mTextPayCard.setOnClickListener(null);
            mTextPayCard.setText(getActivity().getString(R.string.str_order_card,
                                                          mActivatePromoCodeResult.getPaymentCard().getCardType(),
                                                          mActivatePromoCodeResult.getPaymentCard().getPanFragment()));
        } else {
            mTextPayCard.setOnClickListener(regClickListener);
            mTextPayCard.setTextColor(ContextCompat.getColor(getActivity(), R.color.c_prime));
            mTextPayCard.setText(R.string.str_order_bind_card);
            mSwitchCard.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A pay request cancelled by onPause is sent again.
        if (mTryToPay == TRY_TO_PAY_ON_REQUEST) {
            tryToPay();
        }

        // A payment still in progress is polled again after 10 ms. A success that arrived earlier
        // is completed now.
        switch (mPayResult) {
            case PAY_RESULT_IN_PROGRES:
                tryToGetPayResult(10);
                break;
            case PAY_RESULT_SUCCESS:
                checkResultPayOrder(null);
                break;
        }

        // Each bonus count is requested only while it is still -1. Errors go to this fragment's
        // onErrorResponse, and each answer reruns the split so the bonus text updates.
        if (mCountBonusFalse < 0) {
            mRequestBonusFalse = RequestFactory.reqGetCountBonusForOrder(getActivity(), mOrder.getOrderId(), false, new Response.Listener<Double>() {
                @Override
                public void onResponse(Double response) {
                    mCountBonusFalse = response;
                    checkerSwitcher();
                }
            }, this);

            addToRequsetQue(mRequestBonusFalse);
        }

        if (mCountBonusTrue < 0) {
            mRequestBonusTrue = RequestFactory.reqGetCountBonusForOrder(getActivity(), mOrder.getOrderId(), true, new Response.Listener<Double>() {
                @Override
                public void onResponse(Double response) {
                    mCountBonusTrue = response;
                    checkerSwitcher();
                }
            }, this);

            addToRequsetQue(mRequestBonusTrue);
        }
    }

    @Override
    public void onPause() {
        // Cancelled Volley requests deliver no callbacks, so nothing touches the views while the
        // fragment is paused. The pending poll and watchdog go too; onResume starts them again.
        mHandler.removeCallbacksAndMessages(null);
        if (mRequestListCampaign != null) {
            mRequestListCampaign.cancel();
            mRequestListCampaign = null;
        }
        if (mRequestBonusFalse != null) {
            mRequestBonusFalse.cancel();
            mRequestBonusFalse = null;
        }
        if (mRequestBonusTrue != null) {
            mRequestBonusTrue.cancel();
            mRequestBonusTrue = null;
        }
        if (mRequestTryToPay != null) {
            mRequestTryToPay.cancel();
            mRequestTryToPay = null;
        }
        if (mRequsetGetResultPay != null) {
            mRequsetGetResultPay.cancel();
            mRequsetGetResultPay = null;
        }
        // The base class is paused only after this fragment's requests and runnables are gone.
        super.onPause();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
    }

    /**
     * Splits the order sum: bonus first, then card, then cash for the rest. Bonus is min(balance,
     * sum, max bonus sum) when the switch is on and both balance and sum are above 0. Card is
     * min(rest, max card sum) when the switch is on and the rest is above 0 and at least the
     * minimum card sum. Example: sum 1000, balance 300 and max bonus 200 give a bonus of 200 and a
     * rest of 800; with the card on, a minimum of 100 and a maximum of 500, the card pays 500 and
     * 300 is left as cash.
     */
    private synchronized void  checkerSwitcher() {
        mToPay = mOrder.getOrderSumToPay();
        mBonusPay = 0;
        mCardPay = 0;

        if (mWallet.getBalance() <= 0 || !mSwitchBonus.isChecked() || mToPay <= 0) {
            mSwitchBonus.setText(Html.fromHtml(getActivity().getString(R.string.str_summ_int_green, mDecimalFormatter.format(0), mCurrency)));
        } else {

            mBonusPay = (mWallet.getBalance() > mToPay) ? mToPay : mWallet.getBalance();
            if (mBonusPay > mActivatePromoCodeResult.getMaxBonusPaymentSum()) {
                mBonusPay = mActivatePromoCodeResult.getMaxBonusPaymentSum();
            }

            mToPay -= mBonusPay;
            // Never lets the rest go below 0.
            mToPay = mToPay < 0 ? 0 : mToPay; // sanity check
            mSwitchBonus.setText(Html.fromHtml(getActivity().getString(R.string.str_summ_int_green, mDecimalFormatter.format(mBonusPay), mCurrency)));

        }

        // Card gets 0 when the switch is off, nothing is left, or the rest is under the minimum
        // card sum.
        if (!(mSwitchCard.isChecked() && mToPay > 0) || mToPay < mActivatePromoCodeResult.getMinCardPaymentSum()) {
            mSwitchCard.setText(Html.fromHtml(getActivity().getString(R.string.str_summ_int_green, mDecimalFormatter.format(0), mCurrency)));
        } else {

            if (mActivatePromoCodeResult.getMaxCardPaymentSum() < mToPay) {
                mCardPay = mActivatePromoCodeResult.getMaxCardPaymentSum();
            } else {
                mCardPay = mToPay;
            }

            mToPay -= mCardPay;

            mSwitchCard.setText(Html.fromHtml(getActivity().getString(R.string.str_summ_int_green, mDecimalFormatter.format(mCardPay), mCurrency)));
        }

        // The cash line shows only when something is left after bonus and card.
        if (mToPay > 0) {
            mUserCach.setText(Html.fromHtml(getActivity().getString(R.string.str_order_cache, mDecimalFormatter.format(mToPay), mCurrency)));
            mUserCach.setVisibility(View.VISIBLE);
        } else {
            mUserCach.setVisibility(View.GONE);
        }

        // With both switches off the button reads as collecting bonus instead of paying.
        if (!mSwitchBonus.isChecked() && !mSwitchCard.isChecked()) {
            mPayButton.setText(getString(R.string.str_button_amass));
        } else {
            mPayButton.setText(getString(R.string.str_button_pay));
        }

        // Shows the bonus the user earns for the case that matches the bonus switch.
        mUserBonus.setText(Html.fromHtml(getActivity().getString(R.string.str_order_bonus_to,
                                                                 mSwitchBonus.isChecked() ? mDecimalFormatter.format(mCountBonusTrue) : mDecimalFormatter.format(mCountBonusFalse),
                                                                 mCurrency + "* ", mOrganizationInfo.getName())));
    }

    /**
     * Adds one row per order item. Two extra rows, the full sum and the discount, follow when the
     * sum to pay is below the full sum. Example: full 1000 and to pay 850 give a distance of 150
     * and a percentage of 15.
     */
    private void setListOrder() {
        for (OrderItem orderItem : mOrder.getOrderItems()) {
            OrderItemView orderItemView = new OrderItemView(getActivity());
            orderItemView.setOrderItem(orderItem, mCurrency);
            mListOrders.addView(orderItemView);
        }

        double full = mOrder.getOrderFullSum();
        double toPay = mOrder.getOrderSumToPay();

        double dist = full - toPay;

        double procent = (100 * dist / full);

        if (procent > 0) {
            OrderItemView orderItem = new OrderItemView(getActivity());
            orderItem.setOrderText(getActivity().getString(R.string.str_order_without_discount), null, mDecimalFormatter.format(mOrder.getOrderFullSum()) + " " + mCurrency);
            mListOrders.addView(orderItem);

            OrderItemView orderItem1 = new OrderItemView(getActivity());
            orderItem1.setOrderText(getActivity().getString(R.string.str_order_discount, procent), null, mDecimalFormatter.format(dist) + " " + mCurrency);
            mListOrders.addView(orderItem1);
        }

    }

    /**
     * Binds the view fields from mView, so onCreateView must already have inflated it.
     */
    private void ini() {
        mSwitchCard = ((SwitchCompat) mView.findViewById(R.id.switcCard));
        mSwitchBonus = ((SwitchCompat) mView.findViewById(R.id.switchBonus));


        mImgLogo = (NetworkImageView) mView.findViewById(R.id.imgHouse);
        mHouseTitle = (AppCompatTextView) mView.findViewById(R.id.textHouseTitle);
        mHouseHint = (AppCompatTextView) mView.findViewById(R.id.textHouseHint);
        mHouseTotal = (AppCompatTextView) mView.findViewById(R.id.textHouseTotal);
        mPayButton = (AppCompatButton) mView.findViewById(R.id.buttonTrayPay);
        mHouseBonus = (AppCompatTextView) mView.findViewById(R.id.textBonusIIKO);

        mWalletUser = (AppCompatTextView) mView.findViewById(R.id.textBonus);


        mUserCach = (AppCompatTextView) mView.findViewById(R.id.textBonusTitle);


        mTextPayCard = (AppCompatTextView) mView.findViewById(R.id.textPayCard);

        mUserBonus = (AppCompatTextView) mView.findViewById(R.id.textBonuProve);


        mListOrders = (LinearLayout) mView.findViewById(R.id.listItem);

        mPayCardUnable = (TextView) mView.findViewById(R.id.payCardUnable);

        mSeekBar = (TipsSeekBar) mView.findViewById(R.id.tips_seek_bar);

        mWrapUserBonus = mView.findViewById(R.id.wrapUserBonus);
    }
}
