/*
 * Card showing one marketing campaign together with its organization, inflated from
 * widget_campaign. bindData fills in the image, old and new prices, a use counter with a
 * plural-dependent word, and days left. It also sets the organization's name and address and the
 * campaign name, and sets the buy and show buttons according to the campaign type. Since every
 * field is reset on each bind, the card can be reused for different items, except for the buy
 * button's tag. The last bound item stays in the public mMcwo, and getters expose the inner views
 * to callers.
 */
package ru.lorlalor.core.widget;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;

import ru.lorlalor.core.AppUtils;
import ru.lorlalor.core.ContextSingleton;
import ru.lorlalor.core.R;
import ru.lorlalor.core.network.requst.pojo.MarketingCampaigWitnOrganization;
import ru.lorlalor.core.network.requst.pojo.MarketingCampaign;
import ru.lorlalor.core.network.requst.pojo.OrganizationInfo;

public class CampaingView extends CardView {

	private NetworkImageView mNetworkImageView;
    private AppCompatTextView mOldPrice;
    private AppCompatTextView mNewPrice;
    private AppCompatTextView mCount;
    private AppCompatTextView mAbout;
    private AppCompatTextView mPlace;
    private AppCompatTextView mName;
    private AppCompatTextView mDayCount;
    private AppCompatButton mButtonBy;
    private AppCompatButton mButtonShow;
    private View mPanleItemCount;

	private Context mContext;
    /**
     * Set on every bindData call, even when the campaign or organization is missing and no view is
     * updated.
     */
    public MarketingCampaigWitnOrganization mMcwo;

	public CampaingView(Context context) {
		super(context);
		initViews();
	}

    public CampaingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CampaingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
	 * Inflates views
	 */
	private void initViews() {
		mContext = getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		layoutInflater.inflate(R.layout.widget_campaign, this, true);

		mNetworkImageView = (NetworkImageView) findViewById(R.id.networkImage);
		mOldPrice = (AppCompatTextView) findViewById(R.id.textItemOldPrice);
		mNewPrice = (AppCompatTextView) findViewById(R.id.textItemNewPrice);
		// Strike-through is applied once at inflation, so the old price is always drawn crossed
		// out.
		mOldPrice.setPaintFlags(mOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		mName = (AppCompatTextView) findViewById(R.id.textNameOrganization);
		mPlace = (AppCompatTextView) findViewById(R.id.textItemPlaceCampaign);
        mAbout = (AppCompatTextView) findViewById(R.id.textAboutCampaign);
		mCount = (AppCompatTextView) findViewById(R.id.textItemCounter);
        mPanleItemCount = findViewById(R.id.panleItemCount);
		mButtonBy = (AppCompatButton) findViewById(R.id.buttonByCampaign);
        mButtonShow = (AppCompatButton) findViewById(R.id.buttonShowCampaign);
        mDayCount = (AppCompatTextView) findViewById(R.id.textItemDayCountCounter);
	}

    public void bindData(MarketingCampaigWitnOrganization mcwo) {
        MarketingCampaign marketingCampaign = mcwo.getMarketingCampaign();
        OrganizationInfo organizationInfo = mcwo.getOrganization();
        mMcwo = mcwo;

        // If either part is missing, all views keep the content from an earlier bind.
        if(marketingCampaign != null && organizationInfo != null) {
            String currencyStr = organizationInfo.getCurrency().getCurrencyName();
            int count;
            String once;
            String temp;

            mNetworkImageView.setImageUrl(marketingCampaign.getImageUrl(), ContextSingleton.getInstance(mContext).getImageLoader());
            // Reset on every bind, because the branch below may hide it.
            mNewPrice.setVisibility(View.VISIBLE);

            // A positive price shows the old price struck through and the new price as green HTML.
            // Zero or a negative price hides both.
            if(marketingCampaign.getPrice() > 0) {
                temp = mContext.getString(R.string.str_summ_int_black, marketingCampaign.getOldPrice(), currencyStr);
                mOldPrice.setText(temp);
                temp = mContext.getString(R.string.str_summ_int_green, String.valueOf(marketingCampaign.getPrice()), currencyStr);
                mNewPrice.setText(Html.fromHtml(temp));
                mOldPrice.setVisibility(View.VISIBLE);
            }
            else {
                mOldPrice.setVisibility(View.GONE);
                mNewPrice.setVisibility(View.GONE);
            }

            count = marketingCampaign.getCount();

            // Counts 2 to 4 take str_once2; every other count, including 0, 1 and 21, takes
            // str_once1. So 3 gives str_once2 and 5 gives str_once1.
            if(count > 1 && count < 5) {
                once = mContext.getString(R.string.str_once2);
            } else {
                once = mContext.getString(R.string.str_once1);
            }

            mCount.setText(mContext.getString(R.string.str_campaign_use, count, once));
            // A count of zero makes the panel INVISIBLE rather than GONE, so it still keeps its
            // space.
            if(count > 0) {
                mPanleItemCount.setVisibility(View.VISIBLE);
            } else
                mPanleItemCount.setVisibility(View.INVISIBLE);

            // Visibility and caption are reset before the type switch, which may change them. The
            // tag is not reset, so it can carry over from an earlier bind.
            mButtonBy.setVisibility(View.VISIBLE);

            mButtonBy.setText(R.string.str_button_by);

            // campaign type decides the button's caption and tag
            switch (marketingCampaign.getType()) {
                case 1:
                    mButtonBy.setText(R.string.str_button_save);
                    mButtonBy.setTag(1);
                    mButtonShow.setVisibility(View.GONE);
                    break;
                case 3:
                    mButtonBy.setTag(3);
                    mButtonShow.setVisibility(View.VISIBLE);
                    break;
            }

            // Runs after the switch, so for types 2 and 4 it overrides the visibility reset above
            // and leaves only the show button.
            if(marketingCampaign.getType() == 2
                    || marketingCampaign.getType() == 4) {
                mButtonBy.setVisibility(View.GONE);
                mButtonShow.setVisibility(View.VISIBLE);
            }

            String to = marketingCampaign.getTo();

            // With no end date, the day counter is left empty.
            if(to != null) {
                String today = mContext.getString(R.string.str_day5);
                // Days left come from AppUtils.calcDayCount applied to the end-date string and are
                // formatted together with the str_day5 word.
                mDayCount.setText(mContext.getString(R.string.str_campaign_left, AppUtils.calcDayCount(to), today));
            } else {
                mDayCount.setText("");
            }

            mName.setText(organizationInfo.getName());
            mPlace.setText(organizationInfo.getAddress());
            // The campaign name is passed through makeMarkdownedString rather than set as plain
            // text.
            mAbout.setText(AppUtils.makeMarkdownedString(marketingCampaign.getName()));
        }
    }

    public NetworkImageView getmNetworkImageView() {
        return mNetworkImageView;
    }

    public AppCompatTextView getmOldPrice() {
        return mOldPrice;
    }

    public AppCompatTextView getmNewPrice() {
        return mNewPrice;
    }

    public AppCompatTextView getmCount() {
        return mCount;
    }

    public AppCompatTextView getmAbout() {
        return mAbout;
    }

    public AppCompatTextView getmPlace() {
        return mPlace;
    }

    public AppCompatTextView getmName() {
        return mName;
    }

    public AppCompatTextView getmDayCount() {
        return mDayCount;
    }

    /**
     * Callers can reach the buy button here and read the tag that bindData sets for types 1 and 3.
     */
    public AppCompatButton getmButtonBy() {
        return mButtonBy;
    }

    public AppCompatButton getmButtonShow() {
        return mButtonShow;
    }
}
