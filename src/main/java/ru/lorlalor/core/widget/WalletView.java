/*
 * Shows one wallet list item as a card built from the nearby organization it carries: a logo
 * loaded from a URL, the name, the address and the distance. The views are looked up once at
 * construction. bindData either fills them or hides the card, so a recycled card can be rebound to
 * another item.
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

public class WalletView extends CardView{
   private AppCompatTextView mTitle;
   private AppCompatTextView mAdres;
   private AppCompatTextView mDistance;
   private Context mContext;
   private NetworkImageView mNetworkImageView;

   public WalletView(Context context) {
      super(context);
      ini();
   }

   public WalletView(Context context, AttributeSet attrs) {
      super(context, attrs);
      ini();
   }

   public WalletView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      ini();
   }

   private void ini(){
      mContext=getContext();
      LayoutInflater inflater= LayoutInflater.from(mContext);
      // Attached to this card; the four lookups below need these ids in widget_wallet.
      inflater.inflate(R.layout.widget_wallet, this, true);

      mTitle=(AppCompatTextView)findViewById(R.id.textItemTitle);
      mAdres=(AppCompatTextView)findViewById(R.id.textItemAdress);
      mDistance=(AppCompatTextView)findViewById(R.id.textItemDistance);
      mNetworkImageView=(NetworkImageView)findViewById(R.id.networkImage);

   }

   public void bindData(WalletListItem wli){
      OrganizationInfo oi=wli.getNearbyOrganization();
      // Without a nearby organization the card is hidden; a reused view with one is shown again.
      if(oi!=null){
         setVisibility(VISIBLE);
         // The logo is fetched through the image loader obtained from ContextSingleton rather than
         // one built per card.
         mNetworkImageView.setImageUrl(oi.getLogoImageUrl(), ContextSingleton.getInstance(mContext).getImageLoader());
         mTitle.setText(oi.getName());
         mAdres.setText(oi.getAddress());
         // The distance is divided by 1000.0 before formatting, so 1500 is passed to str_distance
         // as 1.5.
         mDistance.setText(mContext.getString(R.string.str_distance, oi.getDistance() / 1000.0));
      }else {
         setVisibility(GONE);
      }
   }
}
