/*
 * Lets the user pay a campaign price split between a payment card and a bonus balance.
 * setPaymentLimits must supply the card limits at index 0 and the bonus limits at index 1 before
 * onActivityCreated runs. onActivityCreated fills the views from mCampaign, shows the saved card
 * or fetches it, and wires two switches. Each switch change recomputes the shares through
 * bonusSwitchValueChanged, cardSwitchValueChanged and updatePayButtonStatus, which pass
 * deltaAmount between the two share calculations. The pay button sends the items from
 * createPaymentItems, and a successful purchase saves the bought campaign and opens
 * CampaignFragment.
 */
package ru.lorlalor.core.fragment;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import ru.lorlalor.core.AppUtils;
import ru.lorlalor.core.PrefUtil;
import ru.lorlalor.core.R;
import ru.lorlalor.core.network.requst.RequestFactory;
import ru.lorlalor.core.network.requst.pojo.BuyingCampaignResult;
import ru.lorlalor.core.network.requst.pojo.CampaignPaymentItem;
import ru.lorlalor.core.network.requst.pojo.CampaignPaymentLimit;
import ru.lorlalor.core.network.requst.pojo.MarketingCampaigWitnOrganization;
import ru.lorlalor.core.network.requst.pojo.MarketingCampaign;
import ru.lorlalor.core.network.requst.pojo.PaymentCard;
import ru.lorlalor.core.network.requst.pojo.PromoCode;

public class SpasiboFragment extends BuyCampaignBaseFragment {

    /**
     * Formats amounts with at most two decimals and no trailing zeros, so 300.0 shows as "300" and
     * 12.5 as "12.5".
     */
    DecimalFormat df = new DecimalFormat("0.##");

    /**
     * Read only by index, 0 for the card limits and 1 for the bonus limits, so it needs at least
     * two entries; it stays null until setPaymentLimits is called.
     */
    private List<CampaignPaymentLimit> mPaymentLimits;

    private AppCompatButton mPayButton;
    private SwitchCompat mSwitchCard, mSwitchBonus;
    private AppCompatTextView mHouseTitle, mHouseHint, mHouseBonus, mTextPayCard;
    private NetworkImageView mImgLogo, mImageSpasiboLogo;
    private AppCompatTextView mCampgainTitle, mCampgainHint, mCampgainTotal;

    /**
     * Carries the card overshoot into the bonus share. cardPaymentAmount resets it and sets it
     * again when the card share is clamped.
     */
    private double deltaAmount;

    public SpasiboFragment() {
        super();
        mSettings
                .setToolbarShadow(true)
                .setToolBar(true)
                .setBackArrow(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_spasibo, container, false);

        // Posted rather than run here because the freshly inflated view has no size yet; the cast
        // requires the root of fragment_spasibo to be a ScrollView.
        mView.post(new Runnable() {
            @Override
            public void run() {
                ((ScrollView) mView).fullScroll(View.FOCUS_DOWN);
            }
        });
        // The returned view is what getBarLayout builds from fragment_action_bar and mView; mView
        // itself stays the scrolled content that ini searches.
        return getBarLayout(inflater, container, R.layout.fragment_action_bar, mView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ProgressBar pb = new ProgressBar(getActivity());
        pb.setPadding(0, 0, 0, AppUtils.dpToPx(getActivity(), 16));

        // Clears the promo code's display and offline flags and writes it back, so later reads of
        // the saved PromoCode see them off; with no saved promo code nothing is stored.
        PromoCode promoCode = PrefUtil.getPojo(this.getActivity(), PromoCode.class);
        if (promoCode != null) {
            promoCode.setMustShow(false);
            promoCode.setMustShowAfterRegCard(false);
            promoCode.setOfflineMode(false);
            promoCode.setOfflinePay(false);
            PrefUtil.setPojo(this.getActivity(), PromoCode.class, promoCode);
        }


        // Must run before any view field below is used, since ini is what assigns them.
        ini();

        // mCampaign, held by the base fragment, must already have an organization and a marketing
        // campaign at this point.
        mImgLogo.setImageUrl(mCampaign.getOrganization().getLogoImageUrl(), getImageLoader());
        mHouseTitle.setText(mCampaign.getOrganization().getName());
        mHouseHint.setText(mCampaign.getOrganization().getAddress());
        mCampgainTitle.setText(mCampaign.getMarketingCampaign().getName());
        mCampgainHint.setText(mCampaign.getMarketingCampaign().getDescription());
        // The price goes through df and is shown with the organization's currency name in the
        // str_order_total text, parsed as HTML.
        mCampgainTotal.setText(Html.fromHtml(getActivity().getString(R.string.str_order_total,
                df.format(mCampaign.getMarketingCampaign().getPrice()), mCampaign.getOrganization().getCurrency().getCurrencyName())));


        // A saved card is shown at once; otherwise it is fetched and the card line is filled when
        // the response arrives.
        final PaymentCard payCard = PrefUtil.getPojo(this.getActivity(), PaymentCard.class);

        if (payCard == null) {
            mRequest = RequestFactory.reqGetPayCard(getActivity(), new Response.Listener<PaymentCard>() {
                @Override
                public void onResponse(PaymentCard response) {
                    // The response is stored before the null check, so a null result is saved as
                    // well and the screen is left through onBackPressed.
                    PrefUtil.setPojo(SpasiboFragment.this.getActivity(), PaymentCard.class, response);

                    if (response == null) {
                        getActivity().onBackPressed();
                    } else {
                        mTextPayCard.setText(getActivity().getString(R.string.str_order_card,
                                response.getCardType(), response.getPanFragmentTruncated()));
                    }
                }
            }, this);
            addToRequsetQue(mRequest);

        } else {
            mTextPayCard.setText(getActivity().getString(R.string.str_order_card,
                    payCard.getCardType(), payCard.getPanFragmentTruncated()));
        }

        // The card line is display only here: its colour is forced to black and any click handler
        // is removed.
        mTextPayCard.setTextColor(ContextCompat.getColor(getActivity(), R.color.c_black_100));
        mTextPayCard.setOnClickListener(null);

        // Index 1 holds the bonus limits, whose image and name label the bonus row.
        CampaignPaymentLimit bonusPaymentLimit = mPaymentLimits.get(1);
        mImageSpasiboLogo.setImageUrl(bonusPaymentLimit.getImageUrl(), getImageLoader());
        mHouseBonus.setText(bonusPaymentLimit.getName());

        mSwitchCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The activated state mirrors the checked state because cardPaymentAmount and
                // createPaymentItems read isActivated, not isChecked.
                mSwitchCard.setActivated(isChecked);
                cardSwitchValueChanged();
            }
        });

        mSwitchBonus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same mirroring for the bonus switch, which createPaymentItems reads through
                // isActivated while bonusPaymentAmount reads isChecked.
                mSwitchBonus.setActivated(isChecked);
                bonusSwitchValueChanged();
            }
        });


        // Checking the bonus switch fires its listener only if it was unchecked before. The card
        // switch is turned on only when the bonus share alone is below the price: with price 500
        // and a bonus max of 300, 300 < 500 checks the card; when the bonus share already reaches
        // the price the card stays off with a share of 0.
        mSwitchBonus.setChecked(true);
        if (bonusPaymentAmount() < mCampaign.getMarketingCampaign().getPrice()) {
            mSwitchCard.setChecked(true);
            cardSwitchValueChanged();
        }

        mPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The items are built from the switch states at the moment of the tap.
                ArrayList<CampaignPaymentItem> paymentItems = createPaymentItems();
                payCampaign(paymentItems);
            }
        });
    }

    /**
     * Binds every view field from mView by id; each cast fixes which widget type that id must have
     * in fragment_spasibo.
     */
    private void ini() {
        mSwitchCard = (SwitchCompat) mView.findViewById(R.id.switcCard);
        mSwitchBonus = (SwitchCompat) mView.findViewById(R.id.switchBonus);
        mImgLogo = (NetworkImageView) mView.findViewById(R.id.imgHouse);
        mImageSpasiboLogo = (NetworkImageView) mView.findViewById(R.id.imgSpasiboLogo);
        mHouseTitle = (AppCompatTextView) mView.findViewById(R.id.textHouseTitle);
        mHouseHint = (AppCompatTextView) mView.findViewById(R.id.textHouseHint);
        mCampgainTotal = (AppCompatTextView) mView.findViewById(R.id.textHouseTotal);
        mCampgainTitle = (AppCompatTextView) mView.findViewById(R.id.textCampgainTitle);
        mCampgainHint = (AppCompatTextView) mView.findViewById(R.id.textCampgainHint);
        mHouseBonus = (AppCompatTextView) mView.findViewById(R.id.textBonusIIKO);
        mPayButton = (AppCompatButton) mView.findViewById(R.id.buttonTrayPay);
        mTextPayCard = (AppCompatTextView) mView.findViewById(R.id.textPayCard);
    }

    /**
     * Must be called before onActivityCreated; the list is kept as given, not copied.
     */
    public void setPaymentLimits(List<CampaignPaymentLimit> paymentLimits) {
        this.mPaymentLimits = paymentLimits;
    }


    /**
     * The bonus label is refreshed first, so it uses the deltaAmount left by the previous
     * cardPaymentAmount call; the card label and pay button follow because the card share depends
     * on the bonus share.
     */
    void bonusSwitchValueChanged() {
        CampaignPaymentLimit paymenLimitModel = mPaymentLimits.get(1);
        this.mSwitchBonus.setText(Html.fromHtml(getActivity().getString(R.string.str_summ_int_green,
                df.format(bonusPaymentAmount()), paymenLimitModel.getCurrency().getCurrencyName())));

        cardSwitchValueChanged();
    }

    /**
     * Java evaluates cardPaymentAmount first, which sets the deltaAmount that bonusPaymentAmount
     * then adds. With both switches on, price 500, bonus max 450 and card min 100: inside the card
     * call the bonus is 450, the card share 50 is raised to 100 and deltaAmount becomes -50, so
     * the bonus call returns 400 and the sum 500 enables the button. Any sum below the price greys
     * out and disables it.
     */
    void updatePayButtonStatus() {
        if (cardPaymentAmount() + bonusPaymentAmount() < mCampaign.getMarketingCampaign().getPrice()) {
            mPayButton.setBackgroundColor(getResources().getColor(R.color.c_some_gray));
            mPayButton.setEnabled(false);
        } else {
            mPayButton.setBackgroundColor(getResources().getColor(R.color.c_prime));
            mPayButton.setEnabled(true);
        }
    }

    /**
     * Refreshes the card label from cardPaymentAmount, which also updates deltaAmount, then
     * re-evaluates the pay button.
     */
    void cardSwitchValueChanged() {
        CampaignPaymentLimit paymenLimitModel = mPaymentLimits.get(0);
        mSwitchCard.setText(Html.fromHtml(getActivity().getString(R.string.str_summ_int_green,
                df.format(cardPaymentAmount()), paymenLimitModel.getCurrency().getCurrencyName())));
        updatePayButtonStatus();
    }

    /**
     * Bonus share: the price clamped to the bonus [min, max], then deltaAmount added after the
     * clamp, no further than the bonus max. The share is 0 while the bonus switch is unchecked.
     * For example, a price of 500 with a bonus max of 300 gives 300.
     */
    double bonusPaymentAmount() {
        CampaignPaymentLimit paymenLimitModel = mPaymentLimits.get(1);
        double _res = mCampaign.getMarketingCampaign().getPrice();
        if (_res < paymenLimitModel.getMinLimit()) {
            _res = paymenLimitModel.getMinLimit();
        }
        if (_res > paymenLimitModel.getMaxLimit()) {
            _res = paymenLimitModel.getMaxLimit();
        }

        // Because deltaAmount is added after the min clamp, a negative value can bring the share
        // below the bonus min.
        _res = Math.min(_res + deltaAmount, paymenLimitModel.getMaxLimit());

        if (!mSwitchBonus.isChecked()) {
            _res = 0;
        }
        return _res;
    }

    /**
     * Card share: the price minus the bonus share, clamped to the card [min, max]. The amount cut
     * off by the clamp is stored in deltaAmount as a negative value when raised to min and a
     * positive value when lowered to max, and is 0 otherwise. This happens even when the card
     * switch is off. For example, price 500 and bonus 300 give 200; with a card max of 150 the card
     * share becomes 150 and deltaAmount becomes 50, which the bonus max of 300 leaves out.
     */
    double cardPaymentAmount() {
        CampaignPaymentLimit paymenLimitModel = mPaymentLimits.get(0);
        // Reset before bonusPaymentAmount runs, so the bonus share used here never includes an
        // older delta.
        deltaAmount = 0;
        double _res = mCampaign.getMarketingCampaign().getPrice() - bonusPaymentAmount();
        if (_res < paymenLimitModel.getMinLimit()) {
            deltaAmount = _res - paymenLimitModel.getMinLimit();
            _res = paymenLimitModel.getMinLimit();
        }
        if (_res > paymenLimitModel.getMaxLimit()) {
            deltaAmount = _res - paymenLimitModel.getMaxLimit();
            _res = paymenLimitModel.getMaxLimit();
        }
        if (!mSwitchCard.isActivated()) {
            _res = 0;
        }
        return _res;
    }

    /**
     * Adds a card item, then a bonus item, for each activated switch, so both switches off give an
     * empty list. Computing the card sum first updates deltaAmount before the bonus sum reads it;
     * with the card off, the bonus sum uses whatever deltaAmount the last cardPaymentAmount call
     * left.
     */
    ArrayList<CampaignPaymentItem> createPaymentItems() {
        ArrayList<CampaignPaymentItem> _res = new ArrayList<>();

        if (mSwitchCard.isActivated()) {

            CampaignPaymentItem paymentItem = new CampaignPaymentItem();
            paymentItem.setCode(CampaignPaymentLimit.PAYMENT_LIMIT_TYPE_CARD);
            paymentItem.setSum(cardPaymentAmount());
            _res.add(paymentItem);
        }

        if (mSwitchBonus.isActivated()) {

            CampaignPaymentItem paymentItem = new CampaignPaymentItem();
            paymentItem.setCode(CampaignPaymentLimit.PAYMENT_LIMIT_TYPE_SPASIBO);
            paymentItem.setSum(bonusPaymentAmount());
            _res.add(paymentItem);
        }

        return _res;
    }

    @Override
    protected void onPaymentSuccess(BuyingCampaignResult response) {
        // An error state leaves the screen; any other state goes on only when a marketing campaign
        // is present, and otherwise nothing happens.
        if (response.getPaymentState() == BuyingCampaignResult.PAYMENT_STATE_ERROR) {
            getActivity().onBackPressed();
        } else {
            if (mCampaign.getMarketingCampaign() != null) {
                MarketingCampaign campaing = mCampaign.getMarketingCampaign();
                // Type 2 is set on the campaign before it is saved together with its organization
                // as the stored MarketingCampaigWitnOrganization, after which CampaignFragment is
                // opened.
                campaing.setType(2);

                MarketingCampaigWitnOrganization byCampaing = new MarketingCampaigWitnOrganization();
                byCampaing.setMarketingCampaign(campaing);
                byCampaing.setOrganization(mCampaign.getOrganization());

                PrefUtil.setPojo(getActivity(), MarketingCampaigWitnOrganization.class, byCampaing);

                addFragment(new CampaignFragment(), true, true);
            }
        }
    }
}
