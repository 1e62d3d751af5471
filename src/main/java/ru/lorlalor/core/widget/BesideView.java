/*
 * Card showing a wallet list item's nearby organization, inflated from widget_beside. bindData
 * loads the logo through the shared image loader, sets the name and address, and shows the
 * distance divided by 1000 and the wallet balance with the organization's currency name as HTML.
 * When the item has no nearby organization, nothing is bound and the card keeps whatever it showed
 * before.
 */
package ru.lorlalor.core.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.android.volley.toolbox.NetworkImageView;

import ru.lorlalor.core.ContextSingleton;
import ru.lorlalor.core.R;
import ru.lorlalor.core.network.requst.pojo.OrganizationInfo;
import ru.lorlalor.core.network.requst.pojo.Wallet;
import ru.lorlalor.core.network.requst.pojo.WalletListItem;

public class BesideView extends CardView {

    private AppCompatTextView mTitle;
    private AppCompatTextView mAdres;
    private AppCompatTextView mDistance;
    private AppCompatTextView mValue;
    private NetworkImageView mNetworkImageView;
    private Context mContext;

    public BesideView(Context context) {
        super(context);
        ini();
    }

    public BesideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ini();
    }

    public BesideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ini();
    }

    private void ini() {
        mContext = getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        layoutInflater.inflate(R.layout.widget_beside, this, true);

        mTitle = (AppCompatTextView) findViewById(R.id.textItemTitle);
        mAdres = (AppCompatTextView) findViewById(R.id.textItemAdress);
        mDistance = (AppCompatTextView) findViewById(R.id.textItemDistance);
        mValue = (AppCompatTextView) findViewById(R.id.textItemValue);
        mNetworkImageView = (NetworkImageView) findViewById(R.id.networkImage);
    }

    public void bindData(WalletListItem wli) {
        OrganizationInfo oi = wli.getNearbyOrganization();
        Wallet w = wli.getWallet();
        double distance, value = 0;
        String valueStr;

        if(oi != null) {
            mNetworkImageView.setImageUrl(oi.getLogoImageUrl(), ContextSingleton.getInstance(mContext).getImageLoader());
            mTitle.setText(oi.getName());
            mAdres.setText(oi.getAddress());
            // Integer distance is scaled down by 1000 as a double: 1250 becomes 1.25, which is
            // then formatted by str_distance.
            distance = (double)oi.getDistance() / 1000;
            mDistance.setText(mContext.getString(R.string.str_distance, distance));

            // Without a wallet, value stays 0, so a zero balance is shown in the same green
            // format.
            if(w != null) {
                value = w.getBalance();
                valueStr = mContext.getString(R.string.str_summ_int_green, value, oi.getCurrency().getCurrencyName());
                mValue.setText(Html.fromHtml(valueStr));
            } else {
                mValue.setText(Html.fromHtml(mContext.getString(R.string.str_summ_int_green, value, oi.getCurrency().getCurrencyName())));
            }
        }
    }
}
