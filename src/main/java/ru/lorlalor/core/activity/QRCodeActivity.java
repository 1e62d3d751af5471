/*
 * Shows a QRCodeFragment as the screen's only content, launched without a back stack entry; unlike
 * the card and login screens, it never reads the intent extras.
 */
package ru.lorlalor.core.activity;

import android.os.Bundle;

import ru.lorlalor.core.fragment.QRCodeFragment;

public class QRCodeActivity extends BaseActivity
{
    public static final int RESULT_PROMO_SCANNED = 1;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        QRCodeFragment fragment;
        fragment = new QRCodeFragment();
        launchFragmentNoBackStack(fragment, QRCodeFragment.class.getCanonicalName());
    }
}
