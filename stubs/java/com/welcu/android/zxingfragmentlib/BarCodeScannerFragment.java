// Stand-in for the zxing fragment library (com.welcu.android.zxingfragmentlib), which no registry here
// serves. Written from the project's calls in QRCodeFragment, not from the library's code. There is no
// camera: a plain area stands for the preview, and frames come in through onPreviewFrame.
package com.welcu.android.zxingfragmentlib;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Barcode scanner screen. Each frame handed to {@link #onPreviewFrame} is decoded with zxing core, and
 * a decoded code goes to the callback on the main thread. Scanning goes on after a result.
 */
public class BarCodeScannerFragment extends Fragment {

    public interface IResultCallback {
        void result(Result lastResult);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile IResultCallback mCallBack;

    public void setmCallBack(IResultCallback callBack) {
        mCallBack = callBack;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout preview = new FrameLayout(inflater.getContext());
        preview.setBackgroundColor(Color.BLACK);
        return preview;
    }

    /**
     * Entry of one camera frame (YUV, e.g. NV21; only its luminance plane is read). May be called on
     * any thread.
     */
    public void onPreviewFrame(byte[] yuvData, int width, int height) {
        if (mCallBack == null) {
            return;
        }
        final Result result;
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(yuvData, width, height, 0, 0, width, height, false))));
        } catch (ReaderException e) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                IResultCallback callBack = mCallBack;
                if (callBack != null && isAdded()) {
                    callBack.result(result);
                }
            }
        });
    }
}
