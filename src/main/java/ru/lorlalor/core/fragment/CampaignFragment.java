/*
 * Shows one marketing campaign read from preferences and lets the user act on it according to its
 * type: save it, buy it, or show its barcode. onActivityCreated binds the views, renders the
 * type-dependent controls and sends a request for the organizations offering the campaign, and
 * every update from AppLocationManager sends that request again. For a bought campaign a barcode
 * is fetched, stored in preferences and refreshed every 30 seconds through a Handler; onPause
 * stops that loop and onResume restarts it. After a successful payment the campaign is marked
 * bought both here and in the main list's adapter.
 */
package ru.lorlalor.core.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import ru.lorlalor.core.AppUtils;
import ru.lorlalor.core.ContextSingleton;
import ru.lorlalor.core.PrefUtil;
import ru.lorlalor.core.R;
import ru.lorlalor.core.activity.MainActivity;
import ru.lorlalor.core.helpers.AppLocationManager;
import ru.lorlalor.core.network.requst.RequestFactory;
import ru.lorlalor.core.network.requst.pojo.BarCode;
import ru.lorlalor.core.network.requst.pojo.BuyingCampaignResult;
import ru.lorlalor.core.network.requst.pojo.GeoListParam;
import ru.lorlalor.core.network.requst.pojo.MarketingCampaigWitnOrganization;
import ru.lorlalor.core.network.requst.pojo.MarketingCampaign;
import ru.lorlalor.core.network.requst.pojo.Network;
import ru.lorlalor.core.network.requst.pojo.OrganizationInfo;
import ru.lorlalor.core.network.requst.pojo.OrganizationWithWallet;
import ru.lorlalor.core.network.requst.pojo.UserIdAndToken;
import ru.lorlalor.core.network.requst.pojo.WalletListItem;
import ru.lorlalor.core.widget.BarcoderView;
import ru.lorlalor.core.widget.WalletViewCampaign;

public class CampaignFragment extends BuyCampaignBaseFragment {

    private WalletViewCampaign mWallet;

    private NetworkImageView mNetworkImage;

    private AppCompatTextView mTextCampaignTitle;
    private AppCompatTextView mTextCampaignAbout;
    private AppCompatTextView mTextCampaignUsageConditions;

    private AppCompatTextView mTextCampaignBy;
    private AppCompatTextView mTextFree;
    private AppCompatButton mButtonCampaignBy;

    private BarcoderView mBarCoderView;

    /**
     * Kept so that onDestroyView removes exactly the observer this view registered.
     */
    private Observer mLocationObserver;
    private Request mRequestListOrganization;
    private AlertDialog mErrDialog;
    private AlertDialog mWaitDialog;
    /**
     * True while the organization request is pending or still has to be sent; onResume sends it
     * again while the flag is set.
     */
    private boolean mTryDownload;
    /**
     * The latest barcode request, kept so onPause can cancel it while it is in flight.
     */
    private Request mRequestBarCode;
    /**
     * Taken from the container in onCreateView and used for preferences, dialogs and requests.
     */
    private Context mContext;


    /**
     * Configures the base class's toolbar settings before any view exists: toolbar shown, back
     * arrow on, campaign title.
     */
    public CampaignFragment() {
        mSettings
                .setToolBar(true).setBackArrow(true)
                .setTitle(R.string.str_title_fragment_campaign);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        mContext = container.getContext();
        mView = inflater.inflate(R.layout.fragment_campaign, container, false);
        final WeakReference<CampaignFragment> weakThis = new WeakReference<>(this);

        // The observer reaches the fragment only through a weak reference, so AppLocationManager's
        // observer list does not keep it alive. It is removed in onDestroyView, as each new view
        // adds its own.
        mLocationObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                CampaignFragment thiz = weakThis.get();
                if (thiz != null) toDownload();
            }
        };
        AppLocationManager.getSharedInstance().addObserver(mLocationObserver);
        // The campaign layout is returned wrapped in the shared action bar layout.
        return getBarLayout(inflater, container, R.layout.fragment_action_bar, mView);
    }

    /**
     * Shows the barcode stored in preferences; if none is stored, the view keeps whatever it
     * already shows.
     */
    private void checkBarCode() {
        BarCode barCode = PrefUtil.getPojo(mContext, BarCode.class);
        if (barCode != null) mBarCoderView.setBarCode(barCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        checkBarCode();
        // A barcode refresh that onPause stopped starts again.
        if (mRunBarcode != null) updateBarCode();
        if (mTryDownload) toDownload();
        // A stored "Load" value of "return" replays one press of the action button. callOnClick
        // needs API 15, hence the version check.
        String str = PrefUtil.getStr(mContext, "Load");
        if ("return".equals(str) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            mButtonCampaignBy.callOnClick();
        }
        // Cleared on every resume so the replayed press happens at most once.
        PrefUtil.setStr(mContext, "Load", null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops all barcode activity: the view's own work, the in-flight request and the queued
        // 30-second refresh.
        mBarCoderView.cancel();
        if (mRequestBarCode != null) mRequestBarCode.cancel();
        if (mRunBarcode != null) mHandler.removeCallbacks(mRunBarcode);
    }

    @Override
    public void onDestroyView() {
        AppLocationManager.getSharedInstance().deleteObserver(mLocationObserver);
        mLocationObserver = null;
        super.onDestroyView();
    }

    /**
     * Sends the request for organizations offering this campaign, using stored user credentials
     * and, when known, the device location; the response can replace the campaign's organization
     * and rebind the wallet.
     */
    private void toDownload() {
        mTryDownload = true;
        UserIdAndToken userIdAndToken = PrefUtil.getPojo(
                mContext, UserIdAndToken.class);
        // With no stored credentials nothing is sent, and the flag is cleared so onResume does not
        // keep retrying.
        if (userIdAndToken == null) {
            mTryDownload = false;
            return;
        }

        GeoListParam geoParam = new GeoListParam();
        geoParam.setCampaignId(mCampaign.getMarketingCampaign().getId());
        geoParam.setUserId(userIdAndToken.getUserId());
        geoParam.setUserToken(userIdAndToken.getToken());

        // Coordinates are optional; with no location fix yet, only the campaign and user fields
        // are sent.
        Location location = AppLocationManager.getSharedInstance().getLocation();
        if (location != null) {
            geoParam.setLatitude(location.getLatitude());
            geoParam.setLongitude(location.getLongitude());
        }

        mRequestListOrganization = RequestFactory.reqGetListOrganizationWhereCampaign(geoParam,
                new Response.Listener<List<OrganizationInfo>>() {
                    @Override
                    public void onResponse(List<OrganizationInfo> response) {
                        // Only an organization whose id matches the campaign's own organization is
                        // used. An empty list, or a campaign without an organization, changes
                        // nothing except clearing the flag.
                        if (response.size() > 0) {
                            for (OrganizationInfo oi : response){
                                if (mCampaign.getOrganization() != null
                                        && oi.getId().equals(mCampaign.getOrganization().getId())) {
                                    mCampaign.setOrganization(oi);
                                    // A new wallet item built from the server's copy makes the
                                    // wallet show the updated organization data.
                                    WalletListItem wli = new WalletListItem();
                                    wli.setNearbyOrganization(oi);
                                    mWallet.bindData(wli);
                                }
                            }
                        }
                        mTryDownload = false;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mTryDownload = false;
                        // A failed request clears the flag, so it is not resent on resume; the
                        // user sees the error dialog instead.
                        mErrDialog.show();
                    }
                });

        ContextSingleton.getInstance(mContext).getRequestQueue()
                .add(mRequestListOrganization);
    }

    private void iniDialog() {
        // The spinner gets 16dp of bottom padding, converted to pixels for the device density.
        ProgressBar progressBar = new ProgressBar(mContext);
        progressBar.setPadding(0, 0, 0, AppUtils.dpToPx(mContext, 16));

        mErrDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.str_dialog_campaing_error_title)
                .setMessage(R.string.str_dialog_campaing_error_message)
                .setNegativeButton(R.string.str_dialog_campaing_error_negative,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mWaitDialog.cancel();
                            }
                        })
                .create();

        mWaitDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.str_dialog_campaing_wait_title)
                .setView(progressBar)
                .setMessage(R.string.str_dialog_campaing_wait_message)
                .create();
    }

    /**
     * Resets every control to the default (button visible, barcode and texts hidden) and then
     * applies the type: 1 save, 2 bought, 3 buy for a price, 4 already saved. Any other value
     * keeps the button's previous tag and text. Tags 1 and 3 are what the button hands to
     * showBuyConfirmationDialog.
     */
    private void checkTypeMarketingCampaign(int type) {
        mTextFree.setVisibility(View.GONE);
        mTextCampaignBy.setVisibility(View.GONE);
        mBarCoderView.setVisibility(View.GONE);
        mButtonCampaignBy.setVisibility(View.VISIBLE);
        // Read before the switch. Without an organization there is no currency to show.
        double buyPrice = mCampaign.getMarketingCampaign().getPrice();
        String currency = mCampaign.getOrganization() == null ? ""
                : mCampaign.getOrganization().getCurrency().getCurrencyName();
        switch (type) {
            case 1:
                mButtonCampaignBy.setTag(1);
                mButtonCampaignBy.setText(R.string.str_button_save);
                break;
            case 2:
                mButtonCampaignBy.setVisibility(View.GONE);
                mBarCoderView.setVisibility(View.VISIBLE);
                mTextCampaignBy.setVisibility(View.VISIBLE);
                // For example, a price of 150.0 and the organization's currency name are formatted
                // into the bought message.
                mTextCampaignBy.setText(
                        mContext.getString(R.string.str_campaign_bought, buyPrice, currency));
                // Only the bought case starts the refresh loop; case 4 shows the barcode view
                // without starting it.
                updateBarCode();
                break;
            case 3:
                mButtonCampaignBy.setTag(3);
                mButtonCampaignBy.setText(
                        mContext.getString(R.string.str_campaign_by, buyPrice, currency));
                break;
            case 4:
                mBarCoderView.setVisibility(View.VISIBLE);
                mTextFree.setVisibility(View.VISIBLE);
                mTextFree.setText(R.string.str_promo_has_saved);
                mButtonCampaignBy.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The campaign to show was placed in preferences before this fragment opened.
        mCampaign = PrefUtil.getPojo(mContext, MarketingCampaigWitnOrganization.class);
        if (mCampaign == null) getActivity().onBackPressed();

        mBarCoderView = (BarcoderView) mRootView.findViewById(R.id.barcoder);
        mWallet = (WalletViewCampaign) mRootView.findViewById(R.id.wallet);
        mNetworkImage = (NetworkImageView) mRootView.findViewById(R.id.networkImage);
        mTextCampaignTitle = (AppCompatTextView) mRootView.findViewById(R.id.textCampaignTitle);
        mTextCampaignAbout = (AppCompatTextView) mRootView.findViewById(R.id.textCampaignAbout);
        mTextCampaignUsageConditions = (AppCompatTextView) mRootView.findViewById(R.id.txtUsageConditions);
        mTextCampaignBy = (AppCompatTextView) mRootView.findViewById(R.id.textCampaignBy);
        mTextFree = (AppCompatTextView) mRootView.findViewById(R.id.textFree);
        mButtonCampaignBy = (AppCompatButton) mRootView.findViewById(R.id.buttonCampaignBy);

        iniDialog();
        mButtonCampaignBy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBuyConfirmationDialog(mButtonCampaignBy.getTag());
            }
        });

        toDownload();
        OrganizationInfo oi = mCampaign.getOrganization();
        final MarketingCampaign marketingCampaign = mCampaign.getMarketingCampaign();
        final WalletListItem wli = new WalletListItem();

        checkTypeMarketingCampaign(marketingCampaign.getType());

        // The image and organization are shown only when the campaign has an organization;
        // otherwise the wallet is bound to an empty item.
        if (oi != null) {
            wli.setNearbyOrganization(oi);
            mNetworkImage.setImageUrl(marketingCampaign.getImageUrl(),
                    ContextSingleton.getInstance(mContext).getImageLoader());
        }
        mWallet.bindData(wli);
        mWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The organization screen opens only for a user with stored credentials; the
                // network, organization and wallet it needs are passed through preferences.
                UserIdAndToken userIdAndToken = PrefUtil.getPojo(
                        getContext(), UserIdAndToken.class);

                if (userIdAndToken != null) {
                    if (mCampaign.getNetwork() != null) {
                        PrefUtil.setPojo(mContext, Network.class, mCampaign.getNetwork());
                    }
                    OrganizationWithWallet oww = new OrganizationWithWallet();
                    oww.setOrganization(mCampaign.getOrganization());
                    oww.setWallet(wli.getWallet());
                    PrefUtil.setPojo(mContext, OrganizationWithWallet.class, oww);
                    addFragment(new OrganizationFragment(), true, false);
                }
            }
        });
        mTextCampaignTitle.setText(AppUtils.makeMarkdownedString(marketingCampaign.getName()));
        mTextCampaignAbout.setText(AppUtils.makeMarkdownedString(marketingCampaign.getDescription()));

        // A null or empty condition text is replaced by a fixed "not mentioned" message.
        if (marketingCampaign.getUsageConditions() != null
                && !marketingCampaign.getUsageConditions().equals("")) {
            mTextCampaignUsageConditions.setText(AppUtils.makeMarkdownedString(marketingCampaign.getUsageConditions()));
        } else {
            mTextCampaignUsageConditions.setText(getString(R.string.usage_conditions_not_mensioned));
        }

        // Tapping the barcode progress disables the view until a barcode response re-enables it.
        mBarCoderView.getmBarcoderProgress().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBarCoderView.setEnabled(false);
                getBarcode();
            }
        });
        // Set after the first request, so the onResume that follows sends the organization request
        // once more.
        mTryDownload = true;
    }

    @Override
    protected void onPaymentSuccess(BuyingCampaignResult response) {

        // Marks every item with this campaign's id as bought (type 2) in the main list's adapter,
        // so the list agrees when the user returns. Nothing changes there when that list's
        // campaign holder is null.
        if (MainActivity.sOnlineMainFragment.sCampaign != null) {
            for (MarketingCampaigWitnOrganization campaignItem
                    : MainActivity.sOnlineMainFragment.sCampaign.mAdapter.getmValues()) {
                if (campaignItem.getMarketingCampaign().getId()
                        .equals(mCampaign.getMarketingCampaign().getId())) {
                    campaignItem.getMarketingCampaign().setType(2);
                }
            }
        }

        // Re-renders this screen as bought, which hides the button and starts the barcode refresh.
        checkTypeMarketingCampaign(2);

    }

    /**
     * Requests a barcode for the stored user and stores the result. Each response schedules the
     * next request, so the refresh repeats until onPause removes it. Without credentials nothing
     * is sent.
     */
    private void getBarcode() {
        UserIdAndToken userIdAndToken = PrefUtil.getPojo(
                mContext, UserIdAndToken.class);
        if (userIdAndToken != null) {
            mRequestBarCode = RequestFactory.reqGetBarCode(mContext,
                    new Response.Listener<BarCode>() {
                        @Override
                        public void onResponse(BarCode response) {
                            mBarCoderView.setEnabled(true);
                            // The expiry is an absolute time: a TTL of 60 seconds gives now plus
                            // 60000 ms.
                            response.setMaxTime(
                                    System.currentTimeMillis() + response.getTtlSeconds() * 1000);
                            // The raw code is converted to EAN-8 text before it is stored.
                            response.setStrBarCode(AppUtils.getEAN8(response.getBarCode()));
                            PrefUtil.setPojo(mContext, BarCode.class, response);
                            // Reading the barcode back from preferences shows the same copy that
                            // later resumes will use.
                            checkBarCode();
                            updateBarCode();
                        }
                    }, this);
            addToRequsetQue(mRequestBarCode);
        }
    }

    private Handler mHandler = new Handler();
    private Runnable mRunBarcode;

    // Requests a fresh barcode again after 30 seconds
    private void updateBarCode() {
        if (mHandler != null) {
            // Removing the previous runnable keeps at most one refresh pending, even when onResume
            // and a response both call this.
            if (mRunBarcode != null) mHandler.removeCallbacks(mRunBarcode);
            mRunBarcode = new Runnable() {
                @Override
                public void run() {
                    getBarcode();
                }
            };
            mHandler.postDelayed(mRunBarcode, 30000);
        }
    }
}
