/*
 * Layout inflated from widget_coder with a code input field, a hint text and an activate button.
 * It adds no listeners or logic of its own. The hint and button are public fields, and the input
 * is reached through its getter.
 */
package ru.lorlalor.core.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;

import ru.lorlalor.core.R;

public class CoderView extends RelativeLayout {

    /**
     * Both public fields are assigned once in ini, after inflation.
     */
    public AppCompatTextView tvBtnHint;
    public Button activateButton;

    private AppCompatEditText mInputeCode;
    private Context mContext;

    public CoderView(Context context) {
        super(context);
        ini();
    }

    public CoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ini();
    }

    public CoderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ini();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CoderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        ini();
    }

    private void ini() {
        mContext = getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        layoutInflater.inflate(R.layout.widget_coder, this, true);

        mInputeCode = (AppCompatEditText) findViewById(R.id.tvInputCode);
        tvBtnHint = (AppCompatTextView) findViewById(R.id.tvBtnHint);
        activateButton = (Button) findViewById(R.id.activateButton);
    }

    public AppCompatEditText getmInputeCode() {
        return mInputeCode;
    }

    /**
     * Only replaces the field reference; the inflated input stays in the layout, so a view passed
     * here is not added to this layout.
     */
    public void setmInputeCode(AppCompatEditText mInputeCode) {
        this.mInputeCode = mInputeCode;
    }
}
