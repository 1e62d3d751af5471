/*
 * Runs the main online screen: a three-page tab view under a collapsible app bar, a promo-code
 * field, an optional QR scan button and a barcode fetched from the server. Promo codes pass
 * through preferences: typing, the activate button or a scan stores a PromoCode, and
 * promoCodeAction reads it back and either opens an order screen or sends an activation request.
 * The activation result is saved and then polled by tryToGetPayResult and checkPaymentResult until
 * the payment state is no longer 0. mStatusPromo and the input field's enabled flag follow that
 * flow; onPause cancels the open requests, and onResume resets the state and refetches the barcode
 * and wallet total. A broadcast receiver, registered only between onResume and onPause, shows or
 * hides the campaign tab badge.
 */
package ru.lorlalor.core.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.DecimalFormat;
import java.util.List;

import ru.lorlalor.core.AppUtils;
import ru.lorlalor.core.ContextSingleton;
import ru.lorlalor.core.PrefUtil;
import ru.lorlalor.core.R;
import ru.lorlalor.core.activity.CardActivity;
import ru.lorlalor.core.activity.QRCodeActivity;
import ru.lorlalor.core.helpers.AppLocationManager;
import ru.lorlalor.core.helpers.PermissionsHelper;
import ru.lorlalor.core.network.requst.GsonRequest;
import ru.lorlalor.core.network.requst.RequestFactory;
import ru.lorlalor.core.network.requst.pojo.ActivatePromoCodeResult;
import ru.lorlalor.core.network.requst.pojo.BarCode;
import ru.lorlalor.core.network.requst.pojo.GeoListParam;
import ru.lorlalor.core.network.requst.pojo.PaymentCard;
import ru.lorlalor.core.network.requst.pojo.PaymentResult;
import ru.lorlalor.core.network.requst.pojo.PromoCode;
import ru.lorlalor.core.network.requst.pojo.UserIdAndToken;
import ru.lorlalor.core.network.requst.pojo.WalletListItem;
import ru.lorlalor.core.widget.ActionRegExp;
import ru.lorlalor.core.widget.BarcoderView;
import ru.lorlalor.core.widget.CoderView;

public class OnlineMainFragment extends BaseFragment {
    /**
     * Argument flag read in onResume; when true, the stored promo code is marked to show and
     * activated once, and the flag is then cleared in the arguments so later resumes don't repeat
     * it.
     */
    public static final String KEY_OPEN_PROMO = "ru.lorlalor.mobile.fragment.OnelineMainFragment.KEY_OPEN_PROMO";

    /**
     * Request codes for startActivityForResult, handled in onActivityResult; they are distinct
     * from MY_PERMISSIONS_REQUEST_CAMERA, which goes to the permission callback instead.
     */
    public static final int REQUEST_ACTIVATE_PROMO = 1;
    public static final int REQUEST_BUY_CAMPAIGN = 2;
    public static final int REQUEST_SCAN_QRCODE = 3;
    /**
     * Static handle on the page-0 campaign fragment, assigned by Adapter.getItem(0) and used for
     * the login result in onActivityResult.
     */
    public static CampaignRecyclerFragment sCampaign;

    /**
     * States of the promo flow: NONE while idle, WAIT_ACTIVATE_PROMO from queuing the activation
     * request until its answer, WAIT_RESULT_PAY while payment polling is pending.
     */
    private final static int STATUS_PROMO_NONE = 0,
            STATUS_PROMO_WAIT_ACTIVATE_PROMO = 1,
            STATUS_PROMO_WAIT_RESULT_PAY = 2;

    private int mStatusPromo;
    private Handler mHandler;
    /**
     * mRunner is the pending payment poll, replaced on each tryToGetPayResult call; mRunBarcode is
     * made once by updateBarCode and reused.
     */
    private Runnable mRunner, mRunBarcode;
    private Context mContext;

    private AppCompatTextView mBonuses;
    private AppCompatTextView mRedCircle;
    private BarcoderView mBarCoderView;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Campaign id from the latest broadcast, empty or null when the badge is hidden.
     */
    private String mIdCamp;
    private FloatingActionButton mFab;
    private PermissionsHelper mCameraHelper;

    /**
     * Both detectors only feed the app bar's expand and collapse; the first serves the coordinator
     * layout and app bar, the second the tab layout and toolbar trees.
     */
    final GestureDetector mGestureDetector = new GestureDetector(new AppbarGestureListener());
    final GestureDetector mTabLayoutGestureDetector = new GestureDetector(new TabLayoutGestureListener());
    private CoordinatorLayout mCoordinatorLayout;
    private AppBarLayout mAppbar;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private CoderView mCoderView;
    private Toolbar mToolbar;

    /**
     * Kept so onPause can cancel whichever requests are still in flight and drop the references.
     */
    private Request
            mRequestActivatePromo,
            mRequestBarCode,
            mRequsetGetResultPay;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 10;

    /**
     * Configures the inherited screen settings: toolbar shown, side menu enabled and this screen's
     * menu item marked.
     */
    public OnlineMainFragment() {
        mSettings.setToolBar(true)
                .setLeftMenu(true)
                .setIdMenu(R.id.menu_item_main_online);
    }

    public static OnlineMainFragment newInstance(Bundle args) {
        OnlineMainFragment fragment = new OnlineMainFragment();
        // With null args no arguments are set, so getArguments() can return null; onResume checks
        // for that.
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the handler is created in onActivityCreated, which may not have run
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunBarcode);
            mHandler.removeCallbacks(mRunner);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The context is taken from the container, so this needs a non-null parent; it is also
        // used by requests and preferences later.
        mContext = container.getContext();
        // mView is inflated but mRootView is what gets returned; mView still serves as the context
        // source for toasts.
        mView = inflater.inflate(R.layout.fragment_main_online, container, false);

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A non-empty campaign id shows the badge with "1"; a missing or empty one, as
                // in the broadcast sent when the pushed campaign is tapped, hides it.
                if (intent != null) {
                    mIdCamp = intent.getStringExtra("idMarketingCampaign");
                    if (mIdCamp != null && !mIdCamp.isEmpty()) {
                        mRedCircle.setText("1");
                        mRedCircle.setVisibility(View.VISIBLE);
                    } else {
                        mRedCircle.setVisibility(View.GONE);
                    }
                }
            }
        };

        mRootView = getBarLayout(inflater, container, R.layout.fragment_action_bar_main_online, null);

        // The FAB is looked up only for this brand, so mFab stays null for other brands, and every
        // later use of it is guarded by the same check or a null test.
        Boolean originalBrand = getString(R.string.brand_name).equals(getString(R.string.brand_name_plazius));

        if (originalBrand)
            mFab = (FloatingActionButton) mRootView.findViewById(R.id.fab);

        mCoordinatorLayout = (CoordinatorLayout) mRootView.findViewById(R.id.coordinatorLayout);
        mToolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);
        mAppbar = (AppBarLayout) mRootView.findViewById(R.id.appbar);
        mCoderView = (CoderView) mRootView.findViewById(R.id.coder);
        mViewPager = (ViewPager) mRootView.findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) mRootView.findViewById(R.id.tabs);
        mBarCoderView = (BarcoderView) mRootView.findViewById(R.id.barcoder);

        // Custom tab views are set after setupWithViewPager because that call creates one tab per
        // adapter page (three here).
        Adapter adapter = new Adapter(getChildFragmentManager());
        mViewPager.setAdapter(adapter);

        mTabLayout.setupWithViewPager(mViewPager);

        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            tab.setCustomView(getTabView(i));
        }

        // Choosing a tab collapses the app bar and switches the page; reselecting only collapses.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mAppbar.setExpanded(false);
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                mAppbar.setExpanded(false);
            }
        });

        mViewPager.setCurrentItem(0);

        // Returning true consumes the touch on the coordinator layout and app bar, so their events
        // go only to the fling detector.
        mCoordinatorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });

        mAppbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });

        mTabLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mTabLayoutGestureDetector.onTouchEvent(event);

                return true;
            }
        });

        // This replaces the listener set just above on mTabLayout itself with one returning false,
        // so the tab layout and each child still get their own touch handling after the detector
        // sees the event.
        setGestureDetectorToChildren(mTabLayout);
        setGestureDetectorToChildren(mToolbar);

        // A tap on the toolbar reopens the collapsed app bar.
        mToolbar.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                mAppbar.setExpanded(true);
            }
        });


        mStatusPromo = STATUS_PROMO_NONE;

        // TWatcher shows or hides the activate button as the code is typed.
        mCoderView.getmInputeCode().addTextChangedListener(new TWatcher());
        mCoderView.activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A valid code is four digits, '#', four digits, such as "1234#5678"; it is stored
                // in preferences, where promoCodeAction reads it back with userClick true.
                if (mCoderView.getmInputeCode().getText().toString().matches("^[0-9]{4}#[0-9]{4}$")) {
                    PromoCode promoCode = new PromoCode(mCoderView.getmInputeCode().getText().toString(), true);
                    PrefUtil.setPojo(mContext, PromoCode.class, promoCode);
                    promoCodeAction();
                } else {
                    Toast toast = Toast.makeText(mView.getContext(), R.string.str_not_valid_promocode, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        // The keyboard action applies the same pattern as the button, with a longer toast when it
        // fails.
        mCoderView.getmInputeCode().setOnEditorActionListener(new ActionRegExp("^[0-9]{4}#[0-9]{4}$") {

            @Override
            public void onMatch(String text) {
                PromoCode promoCode = new PromoCode(text, true);
                PrefUtil.setPojo(mContext, PromoCode.class, promoCode);
                promoCodeAction();
            }

            @Override
            public void notMatch() {
                Toast toast = Toast.makeText(mView.getContext(), R.string.str_not_valid_promocode, Toast.LENGTH_LONG);
                toast.show();
            }
        });

        // Once the camera permission is held, the QR scanner opens and its result comes back as
        // REQUEST_SCAN_QRCODE.
        mCameraHelper = new PermissionsHelper(PermissionsHelper.PERMISSION_CAMERA, this, MY_PERMISSIONS_REQUEST_CAMERA, new PermissionsHelper.PermissionGrantedHandler() {
            @Override
            public void onPermissionGranted() {
                Intent qrCodeIntent = new Intent(getActivity(), QRCodeActivity.class);
                startActivityForResult(qrCodeIntent, REQUEST_SCAN_QRCODE);
            }
        });

        if (mFab != null)
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCameraHelper.access();
                }
            });

        if (mBarCoderView != null)
            mBarCoderView.getmBarcoderProgress().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBarCoderView.setEnabled(false);
                    getBarcode();
                }
            });

        mBonuses = (AppCompatTextView) mRootView.findViewById(R.id.bonuses);
        return mRootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded so the helper can match its own request code and launch the scanner when
        // granted.
        mCameraHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Walks the whole view tree, giving each view a listener that feeds the tab-layout detector
     * and returns false, so clicks and tab selection keep working while flings still move the app
     * bar.
     */
    private void setGestureDetectorToChildren(ViewGroup vg) {

        vg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mTabLayoutGestureDetector.onTouchEvent(event);
                return false;
            }
        });

        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof ViewGroup) {
                setGestureDetectorToChildren((ViewGroup) v);
            } else {
                v.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        mTabLayoutGestureDetector.onTouchEvent(event);
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Made once, on a fresh start and on a restore from saved state alike; updateBarCode and
        // onDestroy check it for null.
        if (mHandler == null)
            mHandler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered for the "PUSH_BRO" action; mRedCircle was already set by getTabView in
        // onCreateView, so the receiver can update the badge at once.
        if (mBroadcastReceiver != null)
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter("PUSH_BRO"));

        // The barcode view stays disabled until the fresh barcode arrives; checkBarCode meanwhile
        // shows the cached one from preferences.
        if (mBarCoderView != null) mBarCoderView.setEnabled(false);
        getBarcode();
        // Schedules one more fetch 30 seconds from now.
        updateBarCode();
        // Fills the field from the stored code, which also runs TWatcher and sets the button's
        // visibility.
        checkPromoCode();
        checkBarCode();

        // Every state returns to NONE with input enabled, since onPause has already cancelled the
        // request whose answer the state was waiting for.
        switch (mStatusPromo) {
            case STATUS_PROMO_NONE:
            case STATUS_PROMO_WAIT_ACTIVATE_PROMO:
            case STATUS_PROMO_WAIT_RESULT_PAY:
                mStatusPromo = STATUS_PROMO_NONE;
                mCoderView.getmInputeCode().setEnabled(true);
                break;

        }

        if (getArguments() != null && getArguments().getBoolean(KEY_OPEN_PROMO, false)) {
            PromoCode promoCode = PrefUtil.getPojo(mContext, PromoCode.class);
            if (promoCode != null) {
                promoCode.setMustShow(true);
                PrefUtil.setPojo(mContext, PromoCode.class, promoCode);
            }
            getArguments().putBoolean(KEY_OPEN_PROMO, false);
            promoCodeAction(false);
        }

        downloadWallets();
    }

    private void downloadWallets() {

        // The wallet list is only requested when a user id and token are stored; otherwise the
        // bonus text stays as it is.
        UserIdAndToken userIdAndToken = PrefUtil.getPojo(mContext, UserIdAndToken.class);
        if (userIdAndToken != null) {
            GeoListParam geoListParam = new GeoListParam();
            geoListParam.setUserId(userIdAndToken.getUserId());
            geoListParam.setUserToken(userIdAndToken.getToken());
            // Offset 0 with limit 9999 asks for the whole list in one page.
            geoListParam.setLimit(9999);
            geoListParam.setOffset(0);

            Location location = AppLocationManager.getSharedInstance().getLocation();
            // Without a known location, latitude and longitude are both sent as 0.
            double lat = location == null ? 0 : location.getLatitude();
            double longitude = location == null ? 0 : location.getLongitude();

            geoListParam.setLatitude(lat);
            geoListParam.setLongitude(longitude);

            GsonRequest<?> requestDownloadWallet = RequestFactory.reqGetListWalletsUser(geoListParam,
                    new Response.Listener<List<WalletListItem>>() {
                        @Override
                        public void onResponse(List<WalletListItem> response) {
                            // Sums all wallet balances. "0.##" drops trailing zeros: 3.0 shows
                            // "3", 12.5 shows "12.5", and an empty list shows "0". Errors leave
                            // the text unchanged, and so does an answer that comes after the
                            // fragment is gone.
                            if (!isAdded()) return;
                            double bonuses = 0d;
                            for (WalletListItem item : response)
                                bonuses += item.getWallet().getBalance();
                            DecimalFormat decimalFormatter = new DecimalFormat("0.##");
                            String bonuseString = decimalFormatter.format(bonuses);
                            bonuseString = String.format(getString(R.string.str_total_bonus), bonuseString);
                            mBonuses.setText(bonuseString);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
            ContextSingleton.getInstance(mContext).getRequestQueue().add(requestDownloadWallet);
        }
    }

    private void checkPromoCode() {
        PromoCode promoCode = PrefUtil.getPojo(mContext, PromoCode.class);
        String promo = null;

        if (promoCode != null)
            promo = promoCode.getPromo();

        // A missing code sets null, which TextView shows as empty, so a cleared promo also clears
        // the field.
        mCoderView.getmInputeCode().setText(promo);
    }

    private void checkBarCode() {
        BarCode barCode = PrefUtil.getPojo(mContext, BarCode.class);

        // Shows whatever barcode is stored, whether cached from an earlier run or just saved by
        // getBarcode.
        if (barCode != null && mBarCoderView != null)
            mBarCoderView.setBarCode(barCode);
    }

    @Override
    public void onPause() {

        super.onPause();


        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered;
        // that case is logged, not rethrown.
        if (mBroadcastReceiver != null)
            try {
                getContext().unregisterReceiver(mBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                Log.e("LOG", "ERROR", e);
            }
        // Cancelled requests don't deliver to their listeners, so none of these callbacks runs
        // after the pause.
        if (mRequestActivatePromo != null) {
            mRequestActivatePromo.cancel();
            mRequestActivatePromo = null;

        }
        if (mRequestBarCode != null) {
            mRequestBarCode.cancel();
            mRequestBarCode = null;
        }

        if (mRequsetGetResultPay != null) {
            mRequsetGetResultPay.cancel();
            mRequsetGetResultPay = null;
        }
    }

    public void checkPaymentResult(PaymentResult response) {
        // State 0 polls again after the server-supplied delay. State 1 stores the result and opens
        // the payment screen. Any other state ends with an error toast.
        switch (response.getPaymentState()) {
            case 0:
                tryToGetPayResult(response.getNextRetryMs());
                break;

            case 1:
                mCoderView.getmInputeCode().setEnabled(true);
                mStatusPromo = STATUS_PROMO_NONE;
                // The result is saved before the payment screen is added.
                PrefUtil.setPojo(mContext, PaymentResult.class, response);
                addFragment(new MyOrderPaymentFragment(), true, false);
                break;

            default:
                Toast toast = Toast.makeText(mView.getContext(), R.string.str_error_pay_problem, Toast.LENGTH_LONG);
                toast.show();
                mCoderView.getmInputeCode().setEnabled(true);
                mStatusPromo = STATUS_PROMO_NONE;
                break;
        }
    }

    public void tryToGetPayResult(long delay) {
        // Removing the old runner first keeps at most one poll pending, even when a response and
        // an activation overlap.
        mHandler.removeCallbacks(mRunner);
        mRunner = new Runnable() {
            @Override
            public void run() {
                // The order id comes from the activation result saved by promoCodeAction's
                // response listener; each poll's answer goes to checkPaymentResult, which calls
                // back here while the state is 0, forming the poll loop.
                ActivatePromoCodeResult activatePromoCodeResult = PrefUtil.getPojo(mContext, ActivatePromoCodeResult.class);
                if (activatePromoCodeResult != null && activatePromoCodeResult.getOrder() != null) {
                    String orderId = activatePromoCodeResult.getOrder().getOrderId();
                    mRequsetGetResultPay = RequestFactory.reqGetPayOrderResult(
                            mContext,
                            orderId,
                            new Response.Listener<PaymentResult>() {
                                @Override
                                public void onResponse(PaymentResult response) {
                                    checkPaymentResult(response);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    OnlineMainFragment.super.onErrorResponse(error);
                                    Toast toast = Toast.makeText(mView.getContext(), R.string.str_error_pay_problem, Toast.LENGTH_LONG);
                                    toast.show();
                                    mCoderView.getmInputeCode().setEnabled(true);
                                    mStatusPromo = STATUS_PROMO_NONE;
                                }
                            }
                    );
                    addToRequsetQue(mRequsetGetResultPay);
                    return;
                }
                // With no saved result or order there is nothing to poll, so the flow ends and
                // input is re-enabled.
                mCoderView.getmInputeCode().setEnabled(true);
                mStatusPromo = STATUS_PROMO_NONE;
            }
        };
        // Needs mHandler from onActivityCreated; activation answers start this with a 250 ms
        // delay, later polls with the server's retry delay.
        mHandler.postDelayed(mRunner, delay);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PaymentCard paymentCard;
        switch (requestCode) {
            case REQUEST_ACTIVATE_PROMO:
                // Returning from the card screen re-runs the promo flow with userClick false, so
                // the stored prompt counter isn't raised again.
                promoCodeAction(false);
                break;
            case REQUEST_BUY_CAMPAIGN:
                // The purchase is retried only if a card is now stored; the campaign position was
                // saved in preferences before the card screen opened, and page 0 is reached
                // through the adapter's registry.
                paymentCard = PrefUtil.getPojo(mContext, PaymentCard.class);
                if (paymentCard != null) {
                    int campaignPos = PrefUtil.getInt(mContext, "ru.lorlalor.core.fragment.CampaignRecyclerFragment.KEY_CAMPAIGN_BUY_ID");
                    ((CampaignRecyclerFragment) ((Adapter) mViewPager.getAdapter()).getRegisteredFragment(0)).buyCampaignByPos(campaignPos);
                    break;
                }
                break;
            case REQUEST_SCAN_QRCODE:
                // A scanned code is handled like a user click, reading whatever PromoCode is
                // stored in preferences.
                if (resultCode == QRCodeActivity.RESULT_PROMO_SCANNED)
                    promoCodeAction(true);
                break;
            case BuyCampaignBaseFragment.REQUEST_CODE_LOGIN:
                // Result code 5 resumes the purchase on the campaign fragment held in sCampaign.
                if (resultCode == 5)
                    sCampaign.tryToBuyCampaign();
                break;
        }
    }

    private synchronized void promoCodeAction() {
        // The no-argument form counts as a user action.
        promoCodeAction(true);
    }

    private synchronized void promoCodeAction(boolean userClick) {
        // The stored code is checked in order: offline payment opens the payment screen, offline
        // mode opens the order screen, and a code marked to show is sent for activation; with none
        // of these, or no stored code, nothing happens.
        PromoCode promoCode = PrefUtil.getPojo(mContext, PromoCode.class);
        if (promoCode != null && promoCode.isOfflinePay())
            addFragment(new MyOrderPaymentFragment(), true, false);
        else if (promoCode != null && promoCode.isOfflineMode())
            addFragment(new MyOrderFragment(), true, false);
        else if (promoCode != null && promoCode.isMustShow()) {
            mCoderView.getmInputeCode().setEnabled(false);
            mRequestActivatePromo = RequestFactory.reqActivatePromo(mContext,
                    new Response.Listener<ActivatePromoCodeResult>() {
                        @Override
                        public void onResponse(ActivatePromoCodeResult response) {
                            boolean isEnableInput = true;
                            // Saved first because tryToGetPayResult reads the order id back from
                            // preferences.
                            PrefUtil.setPojo(mContext, ActivatePromoCodeResult.class, response);

                            switch (response.getOrderStatus()) {
                                case 0:
                                    // no saved card: every third time offer to add one
                                    int showCount;
                                    PaymentCard paymentCard = PrefUtil.getPojo(mContext, PaymentCard.class);
                                    if (paymentCard == null) {
                                        // The stored counter is -1 when nothing has been saved yet
                                        // and is treated as 0; a user click stores the count plus
                                        // one, but the check below uses the count as read.
                                        // Example: the first click reads 0, stores 1, and since 0
                                        // is a multiple of any step the card screen opens.
                                        showCount = PrefUtil.getInt(mContext, "ru.lorlalor.mobile.fragment.CardFragment.KEY_SHOW_MAYBE_LATER_TIMES");
                                        if (showCount == -1)
                                            showCount = 0;
                                        if (userClick)
                                            PrefUtil.setInt(mContext, "ru.lorlalor.mobile.fragment.CardFragment.KEY_SHOW_MAYBE_LATER_TIMES", showCount + 1);
                                        else
                                            PrefUtil.setInt(mContext, "ru.lorlalor.mobile.fragment.CardFragment.KEY_SHOW_MAYBE_LATER_TIMES", showCount);

                                        Boolean originalBrand = getString(R.string.brand_name).equals(getString(R.string.brand_name_plazius));
                                        if (originalBrand && showCount % CardFragment.SHOW_MAYBE_LATER_EACH == 0) {
                                            Intent cardIntent = new Intent(getActivity(), CardActivity.class);
                                            Bundle args = new Bundle();
                                            args.putBoolean("ru.lorlalor.mobile.fragment.CardFragment.KEY_IS_MAYBE_LATER", true);
                                            args.putBoolean("ru.lorlalor.mobile.fragment.CardFragment.KEY_EXIT_AFTER_CARD_AUTH", true);
                                            cardIntent.putExtras(args);
                                            startActivityForResult(cardIntent, REQUEST_ACTIVATE_PROMO);
                                            // Leaves the switch without adding the order screen;
                                            // isEnableInput stays true, and the card screen's
                                            // result comes back as REQUEST_ACTIVATE_PROMO.
                                            break;
                                        }
                                        addFragment(new MyOrderFragment(), true, false);
                                    } else addFragment(new MyOrderFragment(), true, false);
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                case -1:
                                    // These statuses mean the order is still being processed, so
                                    // polling starts after 250 ms with input locked in the
                                    // WAIT_RESULT_PAY state.
                                    tryToGetPayResult(250);
                                    isEnableInput = false;
                                    break;

                                case 4:
                                    Toast toast = Toast.makeText(mView.getContext(),
                                            R.string.str_error_not_order,
                                            Toast.LENGTH_LONG);
                                    toast.show();
                                    break;

                            }
                            // Any status not listed, like 0 and 4, leaves input enabled and the
                            // state at NONE.
                            mStatusPromo = isEnableInput ? STATUS_PROMO_NONE : STATUS_PROMO_WAIT_RESULT_PAY;
                            mCoderView.getmInputeCode().setEnabled(isEnableInput);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mStatusPromo = STATUS_PROMO_NONE;
                            OnlineMainFragment.super.onErrorResponse(error);
                            // A failed activation drops the stored code, and checkPromoCode then
                            // empties the field.
                            PrefUtil.setPojo(mContext, PromoCode.class, null);
                            checkPromoCode();
                            mCoderView.getmInputeCode().setEnabled(true);
                        }
                    }
            );
            // The state is set before queuing, so it already reads WAIT_ACTIVATE_PROMO when the
            // listener runs.
            mStatusPromo = STATUS_PROMO_WAIT_ACTIVATE_PROMO;
            super.addToRequsetQue(this.mRequestActivatePromo);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
    }

    private void getBarcode() {
        if (mBarCoderView != null) {
            mBarCoderView.getRealProgressBar().setVisibility(View.VISIBLE);
            mRequestBarCode = RequestFactory.reqGetBarCode(mContext,
                    new Response.Listener<BarCode>() {
                        @Override
                        public void onResponse(BarCode response) {
                            mBarCoderView.setEnabled(true);
                            // The expiry time is the fetch time plus the TTL in milliseconds; a
                            // TTL of 60 seconds gives now + 60000.
                            response.setMaxTime(System.currentTimeMillis() + 1000 * response.getTtlSeconds());
                            // The raw code is turned into an EAN-8 string and stored with the
                            // rest, then shown through checkBarCode from preferences.
                            response.setStrBarCode(AppUtils.getEAN8(response.getBarCode()));
                            PrefUtil.setPojo(mContext, BarCode.class, response);
                            mBarCoderView.getRealProgressBar().setVisibility(View.GONE);
                            checkBarCode();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mBarCoderView.getRealProgressBar().setVisibility(View.GONE);
                            OnlineMainFragment.this.onErrorResponse(error);
                        }
                    }
            );
            if (mRequestBarCode != null)
                super.addToRequsetQue(mRequestBarCode);
        }
    }

    private void updateBarCode() {
        if (mHandler != null) {
            // The runnable is made once and reused; each call posts a single fetch after 30
            // seconds, and the fetch doesn't post another.
            if (this.mRunBarcode == null) {
                mRunBarcode = new Runnable() {
                    @Override
                    public void run() {
                        getBarcode();
                    }
                };

            }
            mHandler.postDelayed(this.mRunBarcode, 30000);
        }
    }

    public View getTabView(int position) {
        // Builds the custom view for one tab; position 0 is marked selected and owns the badge
        // view that the broadcast receiver shows or hides.
        View v = LayoutInflater.from(mContext).inflate(R.layout.custom_tab, null);
        AppCompatTextView textView = (AppCompatTextView) v.findViewById(R.id.tabTitle);
        switch (position) {
            case 0:
                textView.setText(R.string.str_tabs_campagn);
                v.setSelected(true);
                mRedCircle = (AppCompatTextView) v.findViewById(R.id.tabRight);
                break;
            case 1:
                textView.setText(R.string.str_beside);
                break;
            case 2:
                textView.setText(R.string.str_wallet);
                break;
        }
        return v;
    }

    /**
     * Supplies the three pages and keeps a position-to-fragment map of the live page fragments,
     * since instantiateItem may return a fragment restored by the pager without calling getItem.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final int NUM_ITEMS = 3;
        private SparseArray<Fragment> mFragments = new SparseArray<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Creating page 0 also refreshes the static sCampaign handle.
                    sCampaign = CampaignRecyclerFragment.newInstance(position);
                    return sCampaign;

                case 2:
                    // Position 1 builds WalletRecyclerFragment and position 2
                    // BesideRecyclerFragment.
                    return BesideRecyclerFragment.newInstance(position);

                case 1:
                    return WalletRecyclerFragment.newInstance(position);

                default:
                    return new CampaignRecyclerFragment();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Fragments are kept by their page position, which getRegisteredFragment and
            // destroyItem use.
            mFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropped from the map before the base class detaches it, so getRegisteredFragment
            // returns null for a page that isn't live.
            mFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        public Fragment getRegisteredFragment(int position) {
            return mFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // These titles seed the tabs in setupWithViewPager; the visible labels come from the
            // custom views set afterwards.
            return "Tab#" + position;
        }
    }

    /**
     * Shows the activate button once the code, ignoring spaces, is long enough, and hides it again
     * when it is shorter; the FAB and hint are touched only for the brand that has the FAB.
     */
    public class TWatcher implements TextWatcher {
        /**
         * Nine is the length of a complete code such as "1234#5678".
         */
        private static final int FULL_CODE_LENGTH = 9;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable promo) {

            Boolean originalBrand = getString(R.string.brand_name).equals(getString(R.string.brand_name_plazius));
            // Example: "1234 #5678" is ten characters but nine after removing the space, so the
            // button appears.
            if (promo.toString().replace(" ", "").length() >= FULL_CODE_LENGTH) {
                mCoderView.activateButton.setVisibility(View.VISIBLE);
                mCoderView.setPadding(0, 0, 0, AppUtils.dpToPx(getActivity(), 15));
                if (originalBrand) {
                    mCoderView.tvBtnHint.setVisibility(View.INVISIBLE);
                    mFab.setVisibility(View.INVISIBLE);
                }
            } else {
                if (!originalBrand) {
                    mCoderView.activateButton.setVisibility(View.INVISIBLE);
                    mCoderView.setPadding(0, 0, 0, 0);
                    mCoderView.tvBtnHint.setVisibility(View.GONE);
                } else {
                    mCoderView.activateButton.setVisibility(View.INVISIBLE);
                    mCoderView.setPadding(0, 0, 0, 0);
                    mCoderView.tvBtnHint.setVisibility(View.VISIBLE);
                    mFab.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Expands or collapses the app bar on flings over the coordinator layout and app bar;
     * returning false reports the fling as not consumed.
     */
    private class AppbarGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (velocityY < 100.0f) {
                mAppbar.setExpanded(false);
            } else if (velocityY > 100.0f) {
                mAppbar.setExpanded(true);
            }

            return false;
        }
    }

    /**
     * Velocities are in pixels per second: a downward fling faster than 100 expands the bar, an
     * upward one faster than 100 collapses it, and anything in between leaves it as it is.
     */
    private class TabLayoutGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (velocityY > 100.0f) {
                mAppbar.setExpanded(true);
            } else if (velocityY < -100.0f) {
                mAppbar.setExpanded(false);
            }
            return false;
        }
    }
}
