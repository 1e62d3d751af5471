/*
 * Organization detail screen built from an OrganizationWithWallet that an earlier screen stored
 * through PrefUtil; it is read in onCreateView and rendered in onViewCreated, and the screen backs
 * out when it holds no organization. The campaign list loads lazily: onViewCreated raises
 * mTryDownload, onResume sends the request, onPause cancels it, and the listeners clear the flag
 * after a non-empty reply or an error. Each campaign view opens CampaignFragment or starts a
 * purchase through the base class, which reports back in onPaymentSuccess.
 */
package ru.lorlalor.core.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.List;

import ru.lorlalor.core.AppUtils;
import ru.lorlalor.core.ContextSingleton;
import ru.lorlalor.core.PrefUtil;
import ru.lorlalor.core.R;
import ru.lorlalor.core.helpers.PermissionsHelper;
import ru.lorlalor.core.network.requst.RequestFactory;
import ru.lorlalor.core.network.requst.pojo.BuyingCampaignResult;
import ru.lorlalor.core.network.requst.pojo.MarketingCampaigWitnOrganization;
import ru.lorlalor.core.network.requst.pojo.MarketingCampaign;
import ru.lorlalor.core.network.requst.pojo.OrganizationInfo;
import ru.lorlalor.core.network.requst.pojo.OrganizationWithWallet;
import ru.lorlalor.core.network.requst.pojo.Wallet;
import ru.lorlalor.core.widget.CampaingView;

public class OrganizationFragment extends BuyCampaignBaseFragment {
    public static final String KEY_CAMPAIGN_BUY_ID = "ru.lorlalor.mobile.fragment.OrganizationFragment.KEY_CAMPAIGN_BUY_ID";
    /**
     * Read from PrefUtil in onCreateView and dereferenced by later methods, so the previous screen
     * must store one before opening this fragment.
     */
    private OrganizationWithWallet mOrganizationWithWallet;
    private LinearLayout mListView;
    /**
     * Pending campaign-list request, kept so onPause can cancel it; set to null after such a
     * cancel.
     */
    private Request mDownloadList;
    private AlertDialog mWaitDialog;
    private AlertDialog mErrDialog;
    /**
     * True while the campaign list still needs loading. It is set in onViewCreated and cleared by
     * a non-empty reply or an error, so an empty or cancelled load is retried on the next
     * onResume.
     */
    private boolean mTryDownload;

    private AppCompatTextView mTextOrganizationTitle;
    private NetworkImageView mNetworkImageViewLogo;
    private NetworkImageView mNetworkImageViewPralax;
    private AppCompatTextView mTextOrganizationAdress;
    private AppCompatTextView mTextWalletValue;
    private AppCompatTextView mTextWalletRate;
    private AppCompatTextView mTextWalletAction;
    private AppCompatTextView mTextOrganizationWorkTime;
    private AppCompatTextView mTextOrganizationTips;
    private AppCompatTextView mTextOrganizationCampaign;
    /**
     * Request code for the call permission; only mCallHelper receives it in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALLS = 200;
    private PermissionsHelper mCallHelper;

    public OrganizationFragment(){
        super();
        mSettings.setToolBar(true).setBackArrow(true).setTitle(R.string.str_title_fragment_organization);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loaded before the view exists so onViewCreated can fill it. getBarLayout gets null
        // content, and every view is later found through mRootView.
        mOrganizationWithWallet = PrefUtil.getPojo(getContext(), OrganizationWithWallet.class);

        return getBarLayout(inflater, container, R.layout.fragment_action_bar_pralax, null);
    }

    @SuppressLint("StringFormatMatches")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        OrganizationInfo organizationInfo = mOrganizationWithWallet.getOrganization();

        // Without organization data nothing can be shown, so the fragment leaves through a back
        // press and skips all setup, including the download flag.
        if(organizationInfo == null) {
            getActivity().onBackPressed();
        }
        else {
            // Created before the views are wired so the call link's listener below can use
            // mCallHelper.
            createPermissionHelper(organizationInfo.getPhone());

            initViews();

            getSettings().setTitle(organizationInfo.getName());

            Context context = getContext();

            mNetworkImageViewLogo.setImageUrl(organizationInfo.getLogoImageUrl(), ContextSingleton.getInstance(context).getImageLoader());
            // Only the promo banner gets a fallback image here; the logo has none set.
            mNetworkImageViewPralax.setErrorImageResId(R.mipmap.ic_launcher);
            mNetworkImageViewPralax.setImageUrl(organizationInfo.getPromoImageUrl(), ContextSingleton.getInstance(context).getImageLoader());

            mTextOrganizationTitle.setText(organizationInfo.getName());

            mTextOrganizationAdress.setText(organizationInfo.getAddress());
            String cache = organizationInfo.getAverageCheque();

            // The average check line appears only for a non-empty value; null or "" hides it with
            // GONE so it takes no space.
            if(cache != null && !cache.isEmpty()) {
                mTextOrganizationTips.setText(context.getString(R.string.str_organization_avr_cache, cache));
                mTextOrganizationTips.setVisibility(View.VISIBLE);
            }
            else{
                mTextOrganizationTips.setVisibility(View.GONE);
            }

            mTextOrganizationWorkTime.setText(organizationInfo.getTodayOpeningHours(context));

            // GONE also marks the campaign headline as not yet filled;
            // MarketingCampaignResponseListener checks it before writing the first campaign's
            // name.
            mTextWalletAction.setVisibility(View.GONE);

            // Активные надписи: набор номера и открытие сайта
            if(organizationInfo.getPhone() != null)
                mRootView.findViewById(R.id.textCall).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calls go through the helper, whose granted handler builds the tel:
                        // intent; this link is hidden when no phone is known.
                        mCallHelper.access();
                    }
                });
            else
                mRootView.findViewById(R.id.textCall).setVisibility(View.GONE);

            if(organizationInfo.getWebsite() != null)
                mRootView.findViewById(R.id.textWeb).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + organizationInfo.getWebsite().trim()));
                        if(AppUtils.isIntentActivities(context, browserIntent)) startActivity(browserIntent);
                    }
                });
            else
                mRootView.findViewById(R.id.textWeb).setVisibility(View.GONE);

            // The map is a child fragment that replaces the tmpMap placeholder, so it follows this
            // fragment's lifecycle.
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            SupportMapFragment supportMapFragment = new MapFragment();
            fragmentTransaction.replace(R.id.tmpMap, supportMapFragment);
            fragmentTransaction.commit();

            Wallet wallet = mOrganizationWithWallet.getWallet();

            // Without a wallet the whole wallet card is hidden. With one, balance with currency
            // name and rank with bonus percentage are formatted through HTML string resources.
            if(wallet != null)
            {
                mTextWalletValue.setText(Html.fromHtml(getString(R.string.str_summ, wallet.getBalance(), organizationInfo.getCurrency().getCurrencyName())));
                mTextWalletRate.setText(Html.fromHtml(getString(R.string.str_organization_user_rate, wallet.getCurrentRankName(), wallet.getBonusPercentage())));
            }
            else {
                mRootView.findViewById(R.id.cardWallet).setVisibility(View.GONE);
            }

            createDialogs();

            // список кампаний организации загружается в onResume
            mTryDownload = true;
        }
    }

    /**
     * Builds a progress dialog whose spinner has 16dp of bottom padding, and an error dialog whose
     * negative button cancels that progress dialog.
     */
    private void createDialogs() {
        Context context = getContext();
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setPadding(0, 0, 0, AppUtils.dpToPx(context, 16));

        mWaitDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.str_dialog_campaing_wait_title)
                .setView(progressBar)
                .setMessage(R.string.str_dialog_campaing_wait_message)
                .create();

        mErrDialog =
                new AlertDialog.Builder(context)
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
    }

    @Override
    protected void onPaymentSuccess(BuyingCampaignResult response) {
        // mCampaign is set by the buy button in createCampaignView; without it nothing happens.
        // The campaign type is set to 2 and the pair is stored through PrefUtil, the same way the
        // card and show buttons hand a campaign to CampaignFragment, before that fragment opens.
        if(mCampaign != null) {
            MarketingCampaign marketingCampaign = mCampaign.getMarketingCampaign();
            marketingCampaign.setType(2);
            mCampaign.setMarketingCampaign(marketingCampaign);
            PrefUtil.setPojo(getContext(), MarketingCampaigWitnOrganization.class, mCampaign);
            addFragment(new CampaignFragment(), true, false);
        }
    }

    /**
     * Handles the campaign list reply. A reply after the fragment is detached, a null list or an
     * empty one changes nothing and leaves mTryDownload set, so the next onResume asks again.
     */
    private class MarketingCampaignResponseListener implements Response.Listener<List<MarketingCampaign>>{
        @Override
        public void onResponse(List<MarketingCampaign> response) {
            if (isAdded() && (response != null) &&  !response.isEmpty()) {
                // The headline is filled only the first time and uses the first campaign's name; a
                // reply of three campaigns names only the first here but adds all three views
                // below.
                if(mTextWalletAction.getVisibility() == View.GONE){
                    mTextOrganizationCampaign.setText(R.string.str_organization_action);
                    mTextWalletAction.setVisibility(View.VISIBLE);
                    mTextWalletAction.setText(
                            AppUtils.makeMarkdownedString(
                                    getContext().getString(
                                            R.string.str_organization_user_action,
                                            response.get(0).getName()
                                    )
                            )
                    );
                }

                // Заполним список
                for(MarketingCampaign campaign: response){
                    mListView.addView(createCampaignView(campaign));
                }

                // успешно мы скачали список и добавили надо больше его не раскачивать
                mTryDownload = false;
            }
        }
    }

    public void toDownloadListCampaign(){
        // Uses the stored organization's id; onResume calls this while mTryDownload is true.
        String organizationWithWalletId = mOrganizationWithWallet.getOrganization().getId();

        mDownloadList = RequestFactory.reqGetOrganizationCampaigns(
                getContext(),
                organizationWithWalletId,
                new MarketingCampaignResponseListener(),
                new MarketingCampaignResponseErrorListener());

        // Kept in mDownloadList so a pause can cancel it before a reply arrives.
        addToRequsetQue(mDownloadList);
    }

    private class MarketingCampaignResponseErrorListener implements Response.ErrorListener{
        @Override
        public void onErrorResponse(VolleyError error) {
            if(isAdded()) {
                // Error display is left to the base class; clearing the flag means a failed load
                // is not retried on resume.
                OrganizationFragment.super.onErrorResponse(error);
                mTryDownload = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts a load that has not finished yet, e.g. the first show, or a return after the user
        // left mid-download and onPause cancelled the request.
        if(mTryDownload) toDownloadListCampaign();
    }

    @Override
    public void onPause() {
        // Cancelling the Volley request drops a reply that would arrive while paused; since
        // mTryDownload stays true, onResume requests the list again.
        if(mDownloadList != null){
            mDownloadList.cancel();
            mDownloadList = null;
        }

        super.onPause();
    }

    /**
     * Each campaign is paired with this organization, with a null third argument. The card and its
     * show button both store that pair and open CampaignFragment, while the buy button starts a
     * purchase.
     */
    private CampaingView createCampaignView(MarketingCampaign marketingCampaign) {
        final Context context = getContext();
        final CampaingView campaingView = new CampaingView(context);
        final MarketingCampaigWitnOrganization campaignWithOrganization = new MarketingCampaigWitnOrganization(
                marketingCampaign, mOrganizationWithWallet.getOrganization(), null);

        campaingView.bindData(campaignWithOrganization);

        campaingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // перейти в кампанию
                PrefUtil.setPojo(context, MarketingCampaigWitnOrganization.class, campaignWithOrganization);
                addFragment(new CampaignFragment(), true, false);
            }
        });

        campaingView.getmButtonShow().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // перейти в кампанию
                PrefUtil.setPojo(context, MarketingCampaigWitnOrganization.class, campaignWithOrganization);
                addFragment(new CampaignFragment(), true, false);
            }
        });

        campaingView.getmButtonBy().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCampaign = campaignWithOrganization; // Определяем какую кампанию покупаем!!!
                        // The buy button's tag goes to the base class confirmation dialog;
                        // mCampaign was set just before so onPaymentSuccess knows which campaign
                        // was bought.
                        showBuyConfirmationDialog(campaingView.getmButtonBy().getTag());
                    }
                }
        );

        return campaingView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
            // Only the call helper receives the result; it exists only when onViewCreated found
            // organization data.
            mCallHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The phone number is captured for the granted handler, which builds an ACTION_CALL tel:
     * intent and starts it only if some activity can handle it.
     */
    private void createPermissionHelper(final String phoneNumber) {
        mCallHelper = new PermissionsHelper(PermissionsHelper.PERMISSION_CALLS, this,
                MY_PERMISSIONS_REQUEST_CALLS, new PermissionsHelper.PermissionGrantedHandler() {
            @Override
                    public void onPermissionGranted() {
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                        if(AppUtils.isIntentActivities(getContext(), callIntent)) startActivity(callIntent);
                    }
        });
    }

    /**
     * Must run after the bar layout has set mRootView and before any of these fields are used;
     * onViewCreated calls it right after creating the call helper.
     */
    private void initViews() {
        mNetworkImageViewLogo = (NetworkImageView) mRootView.findViewById(R.id.networkImageLogo);
        mNetworkImageViewPralax = (NetworkImageView) mRootView.findViewById(R.id.networkImagePralax);
        mTextOrganizationTitle = ((AppCompatTextView) mRootView.findViewById(R.id.textOrganizationTitle));
        mTextOrganizationAdress = ((AppCompatTextView) mRootView.findViewById(R.id.textOrganizationAdress));
        mTextWalletValue = (AppCompatTextView) mRootView.findViewById(R.id.textWalletValue);
        mTextWalletRate = (AppCompatTextView) mRootView.findViewById(R.id.textWalletRate);
        mTextWalletAction = (AppCompatTextView) mRootView.findViewById(R.id.textWalleAction);
        mTextOrganizationWorkTime = (AppCompatTextView) mRootView.findViewById(R.id.textOrganizationWorkTime);
        mTextOrganizationTips = (AppCompatTextView) mRootView.findViewById(R.id.textOrganizationTips);
        mTextOrganizationCampaign = (AppCompatTextView) mRootView.findViewById(R.id.textOrganizationCampaign);
        mListView = (LinearLayout) mRootView.findViewById(R.id.list);
    }
}
