/*
 * Shows a time-limited EAN-8 barcode or, when none is active, a progress panel; both are inflated
 * from widget_barcoder. setBarCode takes a code that has not yet expired, renders it into a
 * bitmap, shows its digits and switches to the barcode panel. It also posts a Handler message
 * timed for the code's expiry, and when that message arrives the view falls back to the progress
 * panel and recycles the bitmap. mBarCode doubles as the message's what value, so cancel can
 * remove the pending expiry message, and mBitmap is recycled before each replacement.
 */
package ru.lorlalor.core.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import ru.lorlalor.core.AppUtils;
import ru.lorlalor.core.R;
import ru.lorlalor.core.network.requst.GsonRequest;
import ru.lorlalor.core.network.requst.pojo.BarCode;

public class BarcoderView extends FrameLayout {

    private View mBarcoderProgress;
    private View mBarcodeShower;
    private ProgressBar mProgressBar, mRealProgressBar;
    private AppCompatTextView textBarCode;
    private int width, height;
    /**
     * Marks that no code has been set; cancel skips removeMessages while mBarCode holds it.
     */
    private static final int NONE = - 1;
    /**
     * Numeric code of the current barcode, also used as the what value of its expiry message.
     */
    private int mBarCode;
    private Bitmap mBitmap;

    private Context mContext;
    private Handler mHandler;

    public BarcoderView(Context context) {
        super(context);
        ini();
    }

    public BarcoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ini();
    }

    public BarcoderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ini();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BarcoderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        ini();
    }

    private void ini() {
        mContext = getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        layoutInflater.inflate(R.layout.widget_barcoder, this, true);
        mBarcoderProgress = findViewById(R.id.barcoderProgress);
        mBarcodeShower = findViewById(R.id.barcoderShower);
        mProgressBar = (ProgressBar) findViewById(R.id.progresBar);
        mRealProgressBar = (ProgressBar) findViewById(R.id.realProgressBar);
        textBarCode = (AppCompatTextView) mBarcodeShower.findViewById(R.id.textBardCode);
        // Target size of the encoded barcode in pixels, converted from 220 by 100 dp.
        width = AppUtils.dpToPx(mContext, 220);
        height = AppUtils.dpToPx(mContext, 100);
        setOn(false);
        mBarCode = NONE;
        // Runs when the expiry message arrives: switches to the progress panel and recycles the
        // bitmap.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                setOn(false);
                clearBitmap();
                System.out.println(">>> to Time!");
                return false;
            }
        });
    }

    public View getmBarcoderProgress() {
        return mBarcoderProgress;
    }

    public View getProgressBar() {
        return mProgressBar;
    }

    public ProgressBar getRealProgressBar() {
        return mRealProgressBar;
    }

    /**
     * True shows the barcode panel and hides the progress panel; false does the reverse and makes
     * its spinner visible. The real progress bar is hidden either way.
     */
    public void setOn(boolean is) {
        if(is) {
            mBarcodeShower.setVisibility(VISIBLE);
            mBarcoderProgress.setVisibility(INVISIBLE);
            mBarcoderProgress.setEnabled(true);
            mRealProgressBar.setVisibility(GONE);
        }
        else {
            mBarcoderProgress.setEnabled(true);
            mBarcodeShower.setVisibility(INVISIBLE);
            mBarcoderProgress.setVisibility(VISIBLE);
            mProgressBar.setVisibility(VISIBLE);
            mRealProgressBar.setVisibility(GONE);
        }
    }

    public void setBarCode(@NonNull BarCode barCode) {
        GsonRequest.getGson().toJson(barCode, BarCode.class);

        // Only a code whose maxTime, compared with the epoch-millisecond clock, is still in the
        // future is shown; otherwise the view returns to the progress panel.
        if(barCode.getMaxTime() > System.currentTimeMillis()) {
            String strBarcode = barCode.getStrBarCode();

            // Without a string form, it is derived from the numeric code.
            if (strBarcode == null || strBarcode.isEmpty()) {
                strBarcode = AppUtils.getEAN8(barCode.getBarCode());
            }

            // Only a code longer than seven characters is shown as text. The eighth and then the
            // first character are removed, and the next six are shown in two groups of three:
            // "12345670" becomes "1234567", then "234567", shown as "234 567". A shorter or null
            // code leaves the previous text in place.
            if (strBarcode != null && strBarcode.length() > 7 ) {
                StringBuilder sb = new StringBuilder(strBarcode);
                sb.delete(7, 8);
                sb.delete(0, 1);
                textBarCode.setText(sb.toString().substring(0, 3) + " " + sb.toString().substring(3, 6));
            }

            // Must run before mBarCode is overwritten, since removeMessages finds the old expiry
            // message only by the old code.
            cancel();
            mBarCode = barCode.getBarCode();
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            final ImageView view = (ImageView) mBarcodeShower.findViewById(R.id.imngBardCode);

            try {
                System.out.println(view.getHeight() + ";" + view.getWidth());
                BitMatrix bm = multiFormatWriter.encode(strBarcode, BarcodeFormat.EAN_8, width, height);
                int w = bm.getWidth();;
                int h = bm.getHeight();
                int[] pixels = new int[w * h];

                // Fills the pixels row by row: module (j, i) goes to index i*w+j, black if set and
                // white otherwise.
                for (int i = 0; i < h; i++) {
                    int offset = i * w;
                    for (int j = 0; j < w; j++) {
                        pixels[offset + j] = bm.get(j, i) ? Color.BLACK : Color.WHITE;
                    }
                }

                // The image is detached before clearBitmap, so the view is never left drawing a
                // recycled bitmap.
                view.setImageDrawable(null);
                clearBitmap();
                mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                mBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
                view.setImageBitmap(mBitmap);

            } catch(WriterException e) {
                e.printStackTrace();
            }
            // Drops every pending message and callback on this Handler, then posts one expiry
            // message with a delay of maxTime minus now. A maxTime 30000 ms ahead fires after 30
            // s.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessageDelayed(mBarCode, barCode.getMaxTime() - System.currentTimeMillis());
            setOn(true);
        }
        else {
            setOn(false);
        }
    }

    /**
     * The guard skips a bitmap that is already recycled; the reference itself is kept.
     */
    private void clearBitmap() {
        if(mBitmap != null && ! mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
    }

    public void cancel() {
        setEnabled(true);
        if(mBarCode != NONE) {
            mHandler.removeMessages(mBarCode);
        }
        clearBitmap();
    }

    /**
     * Only affects the progress panel and its spinner; super is not called, so this layout's own
     * enabled state stays unchanged.
     */
    @Override
    public void setEnabled(boolean enabled) {
        mBarcoderProgress.setEnabled(enabled);
        mProgressBar.setVisibility(enabled ? VISIBLE : INVISIBLE);
    }
}
