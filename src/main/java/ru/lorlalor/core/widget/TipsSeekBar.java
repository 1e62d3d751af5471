/*
 * Builds a slider that snaps to a list of labelled positions, with a row of labels under it and an
 * HTML header line. Position n maps to progress n*100, so setSeekerValues sets the range.
 * Releasing the thumb rounds to the nearest position, and setProgress animates the bar there with
 * a bounce and reports the position to the optional listener. getPosition reads the position back
 * by dividing the current progress by 100.
 */
package ru.lorlalor.core.widget;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.daimajia.easing.BaseEasingMethod;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;

import ru.lorlalor.core.R;

public class TipsSeekBar extends RelativeLayout{
    SeekBar mSeekBar;
    LinearLayout mValuesContainer;
    TextView mHeaderView;
    Context mContext;
    ArrayList<String> values;
    /**
     * Optional; while null, setProgress only animates.
     */
    TipsSeekBarChanged mChangeingListener;

    public void setChangeingListener(TipsSeekBarChanged changeingListener){
        this.mChangeingListener=changeingListener;
    }

    public TipsSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TipsSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public TipsSeekBar(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context){
        mContext=context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the root's layout params are not applied; onLayout sizes
        // it to the full view anyway.
        View seekBarView =inflater.inflate(R.layout.tips_seekbar, null);
        addView(seekBarView);
        mSeekBar=(SeekBar)findViewById(R.id.seek_bar);
        mHeaderView=(TextView) findViewById(R.id.snap_bar_header_text);
        mValuesContainer=(LinearLayout)findViewById(R.id.snap_bar_values_container);
        // The snap listener is installed once at construction, and values can be supplied
        // afterwards.
        setSnapBarControl();
    }

    public void setHeaderViewPrice(String price){
        String tips=mContext.getString(R.string.str_tips);
        // The price is joined to the string resource and parsed as HTML, so markup in either is
        // rendered.
        mHeaderView.setText(Html.fromHtml(tips+" "+price));
    }

    // Each value takes 100 progress units; labels are spread evenly with flexible spacers between them
    public void setSeekerValues(ArrayList<String> values){
        // Four values give a max of 300, with positions 0 to 3 at progress 0, 100, 200 and 300.
        mSeekBar.setMax((values.size()-1)*100);
        int order=0;
        // Labels are appended to whatever the container already holds; nothing is removed first.
        for (String value: values){
            TextView valueTextView = new TextView(mContext);

            valueTextView.setTextSize(18);
            valueTextView.setText(value);
            final float scale = getContext().getResources().getDisplayMetrics().density;
            // 35dp converted to pixels and rounded: at density 2.0 this is 70.5, stored as 70.
            int pixels = (int) (35 * scale + 0.5f);
            valueTextView.setWidth(pixels);
            valueTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            valueTextView.setTextColor(getResources().getColor(R.color.c_black_100));
            mValuesContainer.addView(valueTextView);
            // A weight-1 spacer goes between labels but not after the last, so n labels get n-1
            // spacers that share the free width.
            if(order < values.size()-1){
                View space = new View(mContext);
                space.setLayoutParams(new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                mValuesContainer.addView(space);
            }
            order++;
        }
    }

    /**
     * Every child gets the same bounds, the whole of this view in its own coordinates, so children
     * overlap rather than being placed by RelativeLayout rules.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int j = 0; j < getChildCount(); j++) {
            getChildAt(j).layout(0, 0, right - left, bottom - top);
        }
    }

    private void setSnapBarControl(){
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // On release, progress 260 gives 2.6 + 0.5 = 3.1, truncated to position 3, and the bar
            // animates to 300; progress 240 gives 2.9, so position 2.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Snap to the nearest value
                setProgress((int) ((((double) mSeekBar.getProgress() / 100) )+0.5));
            }
        });
    }

    public void setProgress(int position){
        int progress=position*100;
        setProgressAnimated(mSeekBar, mSeekBar.getProgress(), progress, Skill.BounceEaseOut, 450);
        // The listener receives the target position at once, before the animation reaches it.
        if(mChangeingListener!=null){
            mChangeingListener.tipsSeekBarChanged(position);
        }
    }

    public int getPosition(){
        // Integer division floors, so a mid-animation progress of 250 reads as position 2.
        return (mSeekBar.getProgress()/100);
    }

    private static void setProgressAnimated(final SeekBar seekBar, final int from, final int progress, Skill skill, int duration) {
        AnimatorSet set = new AnimatorSet();
        ValueAnimator.ofInt();
        set.playTogether(
                Glider.glide(skill, duration, ValueAnimator.ofFloat(from, progress), new BaseEasingMethod.EasingListener() {
                    @Override
                    public void on(float time, float value, float startValue, float endValue, float duration) {
                        // Each eased frame value is truncated and written to the bar, so progress
                        // moves from the start value to the target over the duration.
                        seekBar.setProgress((int) value);
                    }
                })
        );
        set.setDuration(duration);
        set.start();
    }

    /**
     * Callback receiving the snapped position index each time setProgress runs.
     */
    public static interface TipsSeekBarChanged{
        void tipsSeekBarChanged(int position);
    }
}
