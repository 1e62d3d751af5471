/*
 * Binds a wallet list item to a card laid out from widget_wallet_campaign, filling the logo, name,
 * address and distance from the item's nearby organization. The inflated views are cached at
 * construction. bindData either fills them or hides the card, which lets the same card be rebound
 * as items change.
 */
package ru.lorlalor.core.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.android.volley.toolbox.NetworkImageView;

import ru.lorlalor.core.ContextSingleton;
import ru.lorlalor.core.R;
import ru.lorlalor.core.network.requst.pojo.OrganizationInfo;
import ru.lorlalor.core.network.requst.pojo.WalletListItem;

public class WalletViewCampaign extends CardView{
   private AppCompatTextView mTitle;
   private AppCompatTextView mAdres;
   private AppCompatTextView mDistance;
   private NetworkImageView mNetworkImageView;
   private Context mContext;

   public WalletViewCampaign(Context context) {
      super(context);
      ini();
   }

   public WalletViewCampaign(Context context, AttributeSet attrs) {
      super(context, attrs);
      ini();
   }

   public WalletViewCampaign(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      ini();
   }

   private void ini(){
      mContext=getContext();
      LayoutInflater inflater= LayoutInflater.from(mContext);
      // Inflated into this card; the lookups below expect textItemTitle, textItemAdress,
      // textItemDistance and networkImage in this layout.
      inflater.inflate(R.layout.widget_wallet_campaign, this, true);

      mTitle=(AppCompatTextView)findViewById(R.id.textItemTitle);
      mAdres=(AppCompatTextView)findViewById(R.id.textItemAdress);
      mDistance=(AppCompatTextView)findViewById(R.id.textItemDistance);
      mNetworkImageView=(NetworkImageView)findViewById(R.id.networkImage);
   }

   public void bindData(WalletListItem wli){
      OrganizationInfo oi=wli.getNearbyOrganization();
      // A null nearby organization hides the card; a view rebound to an item with one is shown again.
      if(oi!=null){
         setVisibility(VISIBLE);
         // The logo URL is loaded through the image loader held by ContextSingleton.
         mNetworkImageView.setImageUrl(oi.getLogoImageUrl(), ContextSingleton.getInstance(mContext).getImageLoader());
         mTitle.setText(oi.getName());
         mAdres.setText(oi.getAddress());
         // str_distance receives the distance over 1000.0 as a double, so 2350 is formatted from
         // 2.35.
         mDistance.setText(mContext.getString(R.string.str_distance, oi.getDistance() / 1000.0));
      }else {
         setVisibility(GONE);
      }
   }
}
