/*
 * Horizontal row of three texts: a name, a count and a price. setOrderText writes the three
 * strings as given. setOrderItem derives them from an order item, formatting the quantity through
 * str_int and the total price with up to two decimals followed by the currency.
 */
package ru.lorlalor.core.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.text.DecimalFormat;

import ru.lorlalor.core.R;
import ru.lorlalor.core.network.requst.pojo.OrderItem;

public class OrderItemView extends LinearLayout {

    private AppCompatTextView mName;
    private AppCompatTextView mCount;
    private AppCompatTextView mPrice;
    private Context mContext;
    /**
     * Drops trailing zeros and keeps at most two decimals, so 99.90 is shown as "99.9".
     */
    DecimalFormat decimalFormatter = new DecimalFormat("0.##");

    public OrderItemView(Context context) {
        super(context);
        ini();
    }

    public OrderItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ini();
    }

    public OrderItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ini();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OrderItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        ini();
    }

    private void ini() {
        mContext = getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        layoutInflater.inflate(R.layout.widget_order_item, this, true);

        mName = (AppCompatTextView) findViewById(R.id.textNameItem);
        mCount = (AppCompatTextView) findViewById(R.id.textCountItem);
        mPrice = (AppCompatTextView) findViewById(R.id.textPriceItem);
        // With a weight sum of 1, each child's layout weight becomes a fraction of the row width.
        setWeightSum(1);
        setOrientation(HORIZONTAL);

    }

    public void setOrderText(@Nullable String name, @Nullable String count, @Nullable String price) {
        mName.setText(name);
        mCount.setText(count);
        mPrice.setText(price);
    }

    /**
     * A null item clears all three texts. Otherwise a total of 250.0 with currency c is shown as
     * "250 c", and the quantity goes through str_int.
     */
    public void setOrderItem(@Nullable OrderItem orderItem, String currency) {
        String name = null;
        String count = null;
        String price = null;

        if(orderItem != null) {
            name = orderItem.getName();
            count = mContext.getString(R.string.str_int, orderItem.getQuantity());
            price = decimalFormatter.format(orderItem.getTotalPrice()) + " " + currency;
        }

        mName.setText(name);
        mCount.setText(count);
        mPrice.setText(price);
    }
}
