/*
 * Row for one history entry, inflated from widget_history, showing its place as the title, its
 * time, and a description. The description starts from the entry's format string. Each parameter's
 * key is replaced by a value chosen from that parameter, and any braces left over are then
 * removed. A null item leaves the row unchanged.
 */
package ru.lorlalor.core.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import java.text.DecimalFormat;
import java.util.regex.Matcher;

import ru.lorlalor.core.R;
import ru.lorlalor.core.network.requst.pojo.HistoryItem;
import ru.lorlalor.core.network.requst.pojo.HistoryParam;

public class HistoryView extends RelativeLayout {

	private AppCompatTextView mTitle;
    private AppCompatTextView mText;
    private AppCompatTextView mDate;
    /**
     * Drops trailing zeros and keeps at most two decimals: 12.50 gives "12.5", 3.0 gives "3" and
     * 2.456 gives "2.46".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.##");

	private Context mContext;

	public HistoryView(Context context) {
		super(context);
		ini();
	}

    public HistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ini();
    }

    public HistoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ini();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private void ini() {
		mContext = getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		layoutInflater.inflate(R.layout.widget_history, this, true);

		mTitle = (AppCompatTextView) findViewById(R.id.textItemTitle);
		mText = (AppCompatTextView) findViewById(R.id.textItemText);
        mDate = (AppCompatTextView) findViewById(R.id.textItemTime);
	}

    public void bindData(HistoryItem item) {
        String mod;
        String replasment;
        String decstr;

        if(item != null) {
            mTitle.setText(item.getPlace());
            mod = item.getDescriptionFormat();

            // Without parameters, the format string is shown with only its braces removed.
            if (item.getDescriptionParams() != null) {
                for (HistoryParam hp : item.getDescriptionParams()) {
                    // Priority: a non-empty string value, then the decimal value unless it is
                    // -9999, then the currency value's toString. With none, the key is replaced by
                    // nothing.
                    replasment = "";

                    if ( hp.getStringValue() != null && ! hp.getStringValue().isEmpty()) {
                        replasment = hp.getStringValue();
                    }
                    else if(hp.getDecimalValue() != -9999) {
                        // When a currency with a name is attached, its value is used instead of
                        // the decimal value: 150.5 gives "150.5" followed by a space and the
                        // currency name.
                        if(hp.getCurrencyValue() != null && hp.getCurrencyValue().getCurrency() != null && hp.getCurrencyValue().getCurrency().getCurrencyName() != null) {
                            decstr = decimalFormat.format(hp.getCurrencyValue().getValue());
                            replasment = String.format("%1$s %2$s", decstr, hp.getCurrencyValue().getCurrency().getCurrencyName());
                        }
                        else  {
                            decstr = decimalFormat.format(hp.getDecimalValue());
                            replasment = String.format("%1$s", decstr);
                        }
                    }
                    else if (hp.getCurrencyValue() != null) {
                        replasment = hp.getCurrencyValue().toString();
                    }

                    // The key is a regular expression; the replacement is taken literally, so a
                    // "$" or a backslash in a value is shown as it is.
                    mod = mod.replaceAll(hp.getKey(), Matcher.quoteReplacement(replasment));
                }
            }

            // Removes the braces left around substituted values: the format "Paid {sum}" with key
            // "sum" and string value "10" becomes "Paid {10}" and then "Paid 10".
            mod = mod.replaceAll("\\{", "").replaceAll("\\}", "");

            mText.setText(mod);
            mDate.setText(item.getTime());
        }
    }
}
