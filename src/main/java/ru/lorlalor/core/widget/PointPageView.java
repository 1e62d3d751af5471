/*
 * Keeps a ViewPager and a row of radio-button dots in step. setAdapter hands the adapter to the
 * pager, builds one dot per page and checks the first one. Swiping to a page checks its dot
 * through onPageSelected. Tapping a dot moves the pager through onCheckedChanged, using the page
 * index stored in the dot's tag.
 */
package ru.lorlalor.core.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import ru.lorlalor.core.R;

public class PointPageView extends RelativeLayout implements CompoundButton.OnCheckedChangeListener, ViewPager.OnPageChangeListener {
   private Context context;
   private ViewPager pager;
   private RadioGroup radioGroup;
   /**
    * Button drawable for the dots, read only while setPoint builds them, so setmDrawbleId affects
    * the dots made by the next setAdapter call, not the current ones.
    */
   private int mDrawbleId;
   private PagerAdapter adapter;

   public PointPageView(Context context) {
      super(context);
      ini();
   }

   public PointPageView(Context context, AttributeSet attrs) {
      super(context, attrs);
      ini();
   }

   public PointPageView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      ini();
   }

   @TargetApi(Build.VERSION_CODES.LOLLIPOP)
   public PointPageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
      ini();
   }

   private void ini() {
      this.context=getContext();
      mDrawbleId=R.drawable.bg_rb_white;
      LayoutInflater inflater=LayoutInflater.from(context);
      // Attached to this view, so the lookups below need viewPager and radioGroup in
      // widget_point_viewpage.
      inflater.inflate(R.layout.widget_point_viewpage, this, true);
      pager=(ViewPager)findViewById(R.id.viewPager);
      radioGroup=(RadioGroup) findViewById(R.id.radioGroup);
      pager.addOnPageChangeListener(this);
   }

   public void setAdapter(PagerAdapter adapter) {
      this.adapter = adapter;
      pager.setAdapter(adapter);
      setPoint();
      // Checks the first dot right after rebuilding; with a null or empty adapter the group has no
      // children and nothing is checked.
      onPageSelected(0);
   }

   // One indicator dot per page; the tag holds the page index
   private void setPoint() {
      // Cleared first so a repeated setAdapter replaces the dots rather than appending more.
      radioGroup.removeAllViews();
      if(adapter!=null){
         if(adapter.getCount()>0){
            for(int i=0;i<adapter.getCount();i++){
               RadioButton child=new RadioButton(context);
               child.setBackgroundResource(android.R.color.transparent);
               child.setButtonDrawable(mDrawbleId);
               child.setTag(i);
               child.setOnCheckedChangeListener(this);
               radioGroup.addView(child);
            }
         }
      }
   }

   /**
    * Only the dots disappear; paging still works and still checks the hidden dots.
    */
   public void hidePoint() {
      radioGroup.setVisibility(View.GONE);
   }

   @Override
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // Unchecking the previous dot also arrives here, so only the newly checked dot moves the
      // pager.
      if(isChecked){
         int tagId= (int) buttonView.getTag();
         pager.setCurrentItem(tagId);
      }
   }

   @Override
   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

   }

   @Override
   public void onPageSelected(int pos) {
      // Position 2 checks the third child; a position with no dot yields null and is ignored.
      RadioButton point=(RadioButton)radioGroup.getChildAt(pos);
      if(point!=null){
         point.setChecked(true);
      }
   }

   @Override
   public void onPageScrollStateChanged(int state) {

   }

   public int getmDrawbleId() {
      return mDrawbleId;
   }

   public void setmDrawbleId(int mDrawbleId) {
      this.mDrawbleId = mDrawbleId;
   }

}
