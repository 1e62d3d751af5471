/*
 * Second login step: the user enters the four-digit SMS code for the phone stored by the previous
 * step. A correct code stores the login and token, sends a heartbeat when a push registration id
 * is saved, and then either activates a pending promo code or closes the flow. Promo activation
 * can start a payment poll that runs on mHandler at intervals the server gives, until the payment
 * succeeds or fails. A second runnable on the same handler refreshes a ten-minute countdown label;
 * onPause removes both runnables and onResume restarts them.
 */
package ru.lorlalor.core.fragment.login;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lorlalor.core.AppUtils;
import ru.lorlalor.core.Constants;
import ru.lorlalor.core.ContextSingleton;
import ru.lorlalor.core.PrefUtil;
import ru.lorlalor.core.R;
import ru.lorlalor.core.activity.LoginActivity;
import ru.lorlalor.core.fragment.BaseFragment;
import ru.lorlalor.core.fragment.OnlineMainFragment;
import ru.lorlalor.core.network.requst.RequestFactory;
import ru.lorlalor.core.network.requst.pojo.ActivatePromoCodeResult;
import ru.lorlalor.core.network.requst.pojo.PaymentResult;
import ru.lorlalor.core.network.requst.pojo.PromoCode;
import ru.lorlalor.core.network.requst.pojo.UserIdAndToken;
import ru.lorlalor.core.network.requst.pojo.UserLogin;
import ru.lorlalor.core.widget.ActionRegExp;

public class SmsLoginFragment extends BaseFragment {
    private AppCompatButton mSmsLoginButton;
    private AppCompatEditText mSmsPin;
    private AppCompatTextView mRetry;

    /**
     * The latest payment-result request; each poll replaces it.
     */
    private Request mRequsetGetResultPay;

    /**
     * Refreshes the countdown label; created in onActivityCreated and posted again once a minute
     * by setTextTyRetry.
     */
    private Runnable mRunner;
    /**
     * The payment poll waiting on mHandler, null once it has run.
     */
    private Runnable mPayRunner;
    private Handler mHandler;

    /**
     * One minute (60,000 ms) is the label refresh step; ten minutes (600,000 ms) is how long the
     * countdown runs.
     */
    private final static long TIME_TO_UPDATE_MINUTE_1 = 60 * 1000;
    private final static long TIME_TO_UPDATE_MINUTE_10 = 10 * TIME_TO_UPDATE_MINUTE_1;
    /**
     * Start of the countdown, set in onActivityCreated.
     */
    private long mRunTime;
    /**
     * True while the countdown runs, so onResume knows to refresh the label and restart its timer.
     */
    private boolean mIsRetry;

    public SmsLoginFragment() {
        mSettings.setToolbarShadow(true).setToolBar(true).setBackArrow(true).setIdMenu(R.id.menu_item_to_login).setTitle(R.string.str_title_fragment_phone);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_login_sms, container, false);

        // The phone saved by LoginFragment goes into the heading; without a stored login the
        // heading keeps its layout text.
        UserLogin userLogin = PrefUtil.getPojo(getActivity(), UserLogin.class);
        if (userLogin != null) {
            AppCompatTextView mess = (AppCompatTextView) mView.findViewById(R.id.textTitleTop);
            mess.setText(getString(R.string.str_login_sms_send_phone, userLogin.getUserPhone()));
        }


        return getBarLayout(inflater, container, R.layout.fragment_action_bar, mView);
    }

    /**
     * Button and PIN field are switched together so no second code can be sent while a request
     * runs.
     */
    private void setEmableUI(boolean emable) {
        mSmsLoginButton.setEnabled(emable);
        mSmsPin.setEnabled(emable);
    }

    private void tryLoginByPin(@NonNull final String pin) {

        // Without a stored login nothing is sent and the UI stays as it is.
        UserLogin userLogin = PrefUtil.getPojo(getActivity(), UserLogin.class);
        if (userLogin != null) {
            setEmableUI(false);
            // The new UserLogin carries the stored phone and culture plus the pin; it is saved
            // only after the server accepts it.
            final UserLogin newUserLogin = new UserLogin(userLogin.getUserPhone(), userLogin.getCulture(), pin);
            mRequest = RequestFactory.reqAuthByPin(
                    newUserLogin,
                    new com.android.volley.Response.Listener<UserIdAndToken>() {
                        @Override
                        public void onResponse(UserIdAndToken userIdAndToken) {
                            //сохранить заново
                            PrefUtil.setPojo(getActivity(), UserLogin.class, newUserLogin);
                            PrefUtil.setPojo(getActivity(), UserIdAndToken.class, userIdAndToken);
                            // tryTosendPushId runs before the promo branch, and its request is not
                            // awaited.
                            tryTosendPushId();
                            PromoCode promoCode = PrefUtil.getPojo(getActivity(), PromoCode.class);
                            // The must-show flag is cleared and saved before the activation
                            // request, so the promo is not activated again even if that request
                            // fails.
                            if (promoCode != null && promoCode.isMustShow()) {
                                promoCode.setMustShow(false);
                                PrefUtil.setPojo(getActivity(), PromoCode.class, promoCode);

                                //активировать промокод и получить результат
                                mRequest = RequestFactory.reqActivatePromo(
                                        getActivity(),
                                        new com.android.volley.Response.Listener<ActivatePromoCodeResult>() {
                                            @Override
                                            public void onResponse(ActivatePromoCodeResult response) {
                                                PrefUtil.setPojo(getActivity(), ActivatePromoCodeResult.class, response);
                                                // The order status picks the outcome: 0 marks the
                                                // promo offline and finishes with
                                                // RESULT_PROMO_CODE_CAN_PAY, -1 to 3 start the
                                                // payment poll after 250 ms, and 4 shows an error
                                                // and finishes with RESULT_PROMO_NO_DATA.
                                                switch (response.getOrderStatus()) {
                                                    case 0: //новый заказ, не оплачен
                                                        PromoCode promoCode = PrefUtil.getPojo(getActivity(), PromoCode.class);
                                                        if (promoCode != null) {
                                                            promoCode.setOfflineMode(true);
                                                        }
                                                        PrefUtil.setPojo(getActivity(), PromoCode.class, promoCode);

                                                        //убрать сообщение, закрыть окно
                                                        setEmableUI(true);
                                                        finishLoginActivity(LoginActivity.RESULT_PROMO_CODE_CAN_PAY);
                                                        break;

                                                    case -1: //заказ отменен
                                                    case 1://ожидает открытия
                                                    case 2://открыт
                                                    case 3://авторизовано
                                                        tryToGetPayResult(250);

                                                        break;
                                                    case 4://оплачен
                                                        Toast.makeText(mView.getContext(), R.string.str_error_not_order, Toast.LENGTH_LONG).show();
                                                        setEmableUI(true);
                                                        finishLoginActivity(LoginActivity.RESULT_PROMO_NO_DATA);
                                                        break;
                                                }

                                            }
                                        },
                                        new com.android.volley.Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // An activation failure still ends the flow, with
                                                // RESULT_PROMO_ERROR, because the login itself has
                                                // already succeeded.
                                                setEmableUI(true);
                                                finishLoginActivity(LoginActivity.RESULT_PROMO_ERROR);
                                            }
                                        }
                                );
                                addToRequsetQue(mRequest);
                            } else {

                                setEmableUI(true);
                                finishLoginActivity(LoginActivity.RESULT_NO_PROMO);
                            }
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            setEmableUI(true);
                            // A server body is read as UTF-8 JSON and its 'message' field is shown
                            // as it is; a body that cannot be decoded or parsed gives the generic
                            // not-authorized toast. With no response body the UI is enabled again
                            // without any toast.
                            if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                                try {
                                    String errMessage = new JSONObject(new String(error.networkResponse.data, "UTF-8")).getString("message");
                                    Toast.makeText(mView.getContext(), errMessage, Toast.LENGTH_LONG).show();
                                } catch (UnsupportedEncodingException e) {
                                    Toast.makeText(mView.getContext(), R.string.str_error_not_autorize, Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    Toast.makeText(mView.getContext(), R.string.str_error_not_autorize, Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

            addToRequsetQue(mRequest);
        }
    }

    private void tryTosendPushId() {
        // Reads the saved push registration id; the heartbeat is sent only when one exists.
        String token = PrefUtil.getStr(getActivity(), "push_app_reg_id");

        System.out.println(">>APP_id:" + (token != null));

        if (token != null) {
            Request requestHeartbeat = RequestFactory.reqSendHeartbeat(getActivity(),
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String str) {
                            System.out.println(">>" + str);
                        }
                    },

                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }

            );

            // The heartbeat goes straight onto the shared request queue, so it does not replace
            // mRequest and its result only reaches the console.
            ContextSingleton.getInstance(getActivity()).getRequestQueue().add(requestHeartbeat);
        }
    }


    /**
     * Inside LoginActivity the result code is returned and the activity finishes; under any other
     * activity the screen is replaced by OnlineMainFragment.
     */
    private void finishLoginActivity(int res) {
        Log.e("LOGIN", "finishLoginActivity: " + res);
        if (getActivity() instanceof LoginActivity) {
            Log.e("LOGIN", "instanceof: ");

            getActivity().setResult(res);
            getActivity().finish();
        } else {
            Log.e("LOGIN", "no instanceof: ");
            addFragment(new OnlineMainFragment(), false, true);
        }
    }


    public void checkPaymentResult(PaymentResult paymentResult) {
        // The payment state picks the next step: in progress schedules another poll after the
        // server's nextRetryMs, success stores the result, marks the promo as paid offline and
        // finishes, and any other state shows an error and finishes with an error code.
        switch (paymentResult.getPaymentState()) {
            case Constants.PROMO_PAY_STATUS_IN_PROGRESS://оплата не завершена, продолжить делать запросы
                tryToGetPayResult(paymentResult.getNextRetryMs());
                break;
            case Constants.PROMO_PAY_STATUS_IN_SUCCESS://оплачен
                PrefUtil.setPojo(getActivity(), PaymentResult.class, paymentResult);

                PromoCode promoCode = PrefUtil.getPojo(getActivity(), PromoCode.class);
                if (promoCode != null) {
                    promoCode.setOfflinePay(true);
                    PrefUtil.setPojo(getActivity(), PromoCode.class, promoCode);
                }

                setEmableUI(true);
                finishLoginActivity(LoginActivity.RESULT_PROMO_PAY_STATUS_IN_SUCCESS);
                break;

            default:
                Toast.makeText(mView.getContext(), R.string.str_error_pay_problem, Toast.LENGTH_LONG).show();
                setEmableUI(true);
                finishLoginActivity(LoginActivity.RESULT_PROMO_PAY_STATUS_IN_ERROR);
                break;
        }
    }

    public void tryToGetPayResult(long delayMs) {

        // The poll has its own runnable, apart from the retry-label timer in mRunner. Removing it
        // before replacing it keeps at most one poll pending on mHandler.
        mHandler.removeCallbacks((mPayRunner));

        mPayRunner = new Runnable() {
            @Override
            public void run() {
                // Clearing the field first marks this poll as run, so onResume does not send it
                // again.
                mPayRunner = null;

                // The order id comes from the activation result saved earlier; if it is missing,
                // polling ends with RESULT_NO_ACTIVATE_PROMO_RESULT.
                ActivatePromoCodeResult apr = PrefUtil.getPojo(getActivity(), ActivatePromoCodeResult.class);
                if (apr == null || apr.getOrder() == null) {
                    setEmableUI(true);
                    finishLoginActivity(LoginActivity.RESULT_NO_ACTIVATE_PROMO_RESULT);
                } else {
                    String orderId = apr.getOrder().getOrderId();


                    mRequsetGetResultPay = RequestFactory.reqGetPayOrderResult(
                            getActivity(), orderId,
                            new com.android.volley.Response.Listener<PaymentResult>() {
                                @Override
                                public void onResponse(PaymentResult paymentResult) {
                                    checkPaymentResult(paymentResult);
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // The base fragment's error handling runs before this screen's
                                    // own toast and finish.
                                    SmsLoginFragment.super.onErrorResponse(error);
                                    Toast.makeText(mView.getContext(), R.string.str_error_pay_problem, Toast.LENGTH_LONG).show();
                                    setEmableUI(true);
                                    finishLoginActivity(LoginActivity.RESULT_PROMO_PAY_STATUS_IN_ERROR_2);
                                }
                            }
                    );
                    addToRequsetQue(mRequsetGetResultPay);
                }
            }


        };

        // A delay of 0, as onResume uses, runs the poll as soon as the handler's queue reaches it.
        mHandler.postDelayed(mPayRunner, delayMs);
    }


    public void setTextTyRetry() {
        // The time since mRunTime decides whether the countdown is still running.
        long timeBelow = System.currentTimeMillis() - mRunTime;
        if (timeBelow > TIME_TO_UPDATE_MINUTE_10) {
            mRetry.setEnabled(true);
            // Past ten minutes the countdown stops: mIsRetry is cleared so onResume no longer
            // restarts it, and the label is enabled.
            mIsRetry = false;
            mRetry.setText(R.string.str_login_sms_get_pass);
        } else {

            mRetry.setEnabled(false);
            String s;

            // Minutes left is ten minus the whole minutes elapsed: after 3.5 minutes it is 10 - 3
            // = 7, after 9 min 59 s it is 1, and at the start it is 10.
            int minute = 10 - (int) (timeBelow / 1000 / 60);

            // The unit word takes one form for 1, another for 2 to 4, and a third for every other
            // count, such as 5 to 10.
            switch (minute) {
                case 1:
                    s = getString(R.string.str_minut1);
                    break;
                case 2:
                case 3:
                case 4:
                    s = getString(R.string.str_minut234);
                    break;
                default:
                    s = getString(R.string.str_minuts);
            }

            mRetry.setText(getString(R.string.str_login_sms_not_come, minute, s));

            // Any pending refresh is removed first so only one minute timer is queued.
            mHandler.removeCallbacks((mRunner));
            mHandler.postDelayed(mRunner, TIME_TO_UPDATE_MINUTE_1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume this starts the countdown, since onActivityCreated has just set
        // mIsRetry.
        if (mIsRetry) setTextTyRetry();
        // A poll still waiting (onPause removed it) is sent now.
        if (mPayRunner != null) tryToGetPayResult(0);
    }

    @Override
    public void onPause() {
        // The pending callbacks are removed so neither the label timer nor the payment poll runs
        // while paused.
        mHandler.removeCallbacks((mRunner));
        mHandler.removeCallbacks((mPayRunner));
        super.onPause();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The Handler is created here, before the first onResume and onPause, which both use it.
        mHandler = new Handler();
        mRunner = new Runnable() {
            @Override
            public void run() {
                setTextTyRetry();
            }
        };
        // Each call here restarts the countdown from now, including when the activity is
        // recreated.
        mRunTime = System.currentTimeMillis();

        mSmsLoginButton = (AppCompatButton) mView.findViewById(R.id.buttonSMSLogin);
        mSmsPin = (AppCompatEditText) mView.findViewById(R.id.inputSmsPinCode);
        mRetry = (AppCompatTextView) mView.findViewById(R.id.textHintBottom);
        mRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the enabled label leaves this screen through the activity's back
                // handling.
                getActivity().onBackPressed();
            }
        });

        mIsRetry = true;

        // The keyboard action sends the PIN only when it is exactly four digits, the same rule the
        // button applies.
        mSmsPin.setOnEditorActionListener(new ActionRegExp("^[0-9]{4}$") {
            @Override
            public void onMatch(String text) {
                tryLoginByPin(text);
            }

            @Override
            public void notMatch() {
                Toast.makeText(mView.getContext(), R.string.str_not_valid_sms_pin, Toast.LENGTH_LONG).show();
            }
        });

        mSmsLoginButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.hideKeyboard(getActivity(), mSmsPin);

                        String text = mSmsPin.getText().toString();

                        if (text.matches("^[0-9]{4}$")) {
                            tryLoginByPin(text);
                        } else {
                            Toast.makeText(mView.getContext(), R.string.str_not_valid_sms_pin, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}
