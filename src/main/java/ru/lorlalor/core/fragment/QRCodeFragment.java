/*
 * Handles each scanner result: a QR code whose text ends in a promo code is stored as a PromoCode,
 * and the scanner is left. Results in other formats are ignored without a message. A QR code in
 * the wrong form shows an error toast and scanning goes on.
 */
package ru.lorlalor.core.fragment;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.welcu.android.zxingfragmentlib.BarCodeScannerFragment;

import ru.lorlalor.core.PrefUtil;
import ru.lorlalor.core.R;
import ru.lorlalor.core.activity.MainActivity;
import ru.lorlalor.core.activity.QRCodeActivity;
import ru.lorlalor.core.network.requst.pojo.PromoCode;

public class QRCodeFragment extends BarCodeScannerFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setmCallBack(new BarCodeScannerFragment.IResultCallback() {

            @Override
            public void result(Result lastResult) {
                Log.v("zxingfragmentlib", lastResult.toString());

                if (BarcodeFormat.QR_CODE.equals(lastResult.getBarcodeFormat())){
                    String qr = lastResult.getText();
                    // the promo code is the last 9 characters of the scanned text
                    String pc = qr.length() >= 9
                            ? qr.substring(qr.length() - 9, qr.length()).replace("-", "#")
                            : qr;
                    if (pc.matches("^[0-9]{4}#[0-9]{4}$")) {
                        PromoCode promoCode = new PromoCode(pc, true);
                        // The code is stored in preferences, where the screen the scanner returns
                        // to can read it.
                        promoCode.setQrCode(true);
                        PrefUtil.setPojo(getActivity(), PromoCode.class, promoCode);
                        // Inside MainActivity the scanner is closed by going back; otherwise its
                        // activity returns RESULT_PROMO_SCANNED and finishes.
                        if (getActivity() instanceof MainActivity) {
                            getActivity().onBackPressed();
                        } else {
                            getActivity().setResult(QRCodeActivity.RESULT_PROMO_SCANNED);
                            getActivity().finish();
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.str_scan_qrcode_error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }
}
