/*
 * Shows a LoginFragment as the screen's content and launches it without a back stack entry. The
 * fragment is built from the intent extras when they are present.
 */
package ru.lorlalor.core.activity;

import android.os.Bundle;

import ru.lorlalor.core.fragment.login.LoginFragment;

public class LoginActivity extends BaseActivity
{
    /**
     * Result codes 1 to 8 for the promo-code outcomes. Their values overlap with other screens'
     * codes; QRCodeActivity.RESULT_PROMO_SCANNED is also 1, so the code alone does not tell which
     * screen set it.
     */
    public static final int RESULT_PROMO_CODE_CAN_PAY = 1;
    public static final int RESULT_PROMO_NO_DATA = 2;
    public static final int RESULT_PROMO_ERROR = 3;
    public static final int RESULT_NO_PROMO = 4;
    public static final int RESULT_PROMO_PAY_STATUS_IN_SUCCESS = 5;
    public static final int RESULT_PROMO_PAY_STATUS_IN_ERROR = 6;
    public static final int RESULT_PROMO_PAY_STATUS_IN_ERROR_2 = 7;
    public static final int RESULT_NO_ACTIVATE_PROMO_RESULT = 8;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LoginFragment fragment;
        if (getIntent().getExtras() != null) {
            fragment = LoginFragment.newInstance(getIntent().getExtras());
        } else {
            fragment = new LoginFragment();
        }

        launchFragmentNoBackStack(fragment, LoginFragment.class.getCanonicalName());
    }
}
