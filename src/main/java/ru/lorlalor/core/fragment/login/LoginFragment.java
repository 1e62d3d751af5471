/*
 * Phone-number step of the login flow. The input uses a fixed mask when the first character is 7
 * and free input otherwise, and the login button is enabled only while the field holds non-space
 * text. A click checks the digits, asks the server to send an SMS code, stores the UserLogin on
 * success and moves on to SmsLoginFragment. The button stays disabled while the request is pending
 * and is enabled again by either callback.
 */
package ru.lorlalor.core.fragment.login;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import ru.lorlalor.core.AppUtils;
import ru.lorlalor.core.Constants;
import ru.lorlalor.core.PrefUtil;
import ru.lorlalor.core.R;
import ru.lorlalor.core.fragment.BaseFragment;
import ru.lorlalor.core.fragment.LicFragment;
import ru.lorlalor.core.network.requst.RequestFactory;
import ru.lorlalor.core.network.requst.pojo.UserLogin;
import ru.lorlalor.core.widget.CustomLinkMovementMethod;

public class LoginFragment extends BaseFragment {
    private String mCurMask;
    private AppCompatEditText mPhoneInput;
    private AppCompatButton mButtonLogin;

    public LoginFragment() {
        mSettings.setToolbarShadow(true).setToolBar(true).setBackArrow(true).setIdMenu(R.id.menu_item_to_login).setTitle(R.string.str_title_fragment_phone);
    }

    public static LoginFragment newInstance(Bundle args) {
        LoginFragment fragment = new LoginFragment();
        if (args != null) {
            fragment.setArguments(args);

        }
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_login, container, false);
        // The login layout is kept in mView and wrapped into the shared action-bar layout; later
        // view lookups go through mView, not the returned view.
        return getBarLayout(inflater, container, R.layout.fragment_action_bar, mView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppCompatTextView textViewLic = (AppCompatTextView) mView.findViewById(R.id.textHintBottom);
        // When the view is rebuilt but the fragment instance survives, the old field still exists
        // here, so its mask and text are read before mPhoneInput is replaced.
        String str = "";
        if (mPhoneInput != null) {
            mCurMask = ((MaskedEditText) mPhoneInput).getMask();
            str = mPhoneInput.getText().toString();
        }

        mPhoneInput = (AppCompatEditText) mView.findViewById(R.id.inputPhone);

        // The default mask applies only to a fresh, empty field. A kept null mask with typed text
        // means the user was already in free-form input. The new field gets the kept or default
        // mask.
        if (mCurMask == null && str.length() == 0) {
            mCurMask = "0(000)000-00-00";
        }
        ((MaskedEditText) mPhoneInput).setMask(mCurMask);

        mPhoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Spaces are stripped before the length test, so text made only of spaces counts
                // as empty.
                mButtonLogin.setEnabled(s.toString().replace(" ", "").length() > 0);
                // Only a single-character text picks the mode: '7' sets the mask, any other
                // character drops it. setText re-enters this watcher, and the mask checks stop
                // that second pass from repeating the work.
                if (s.length() == 1) {
                    if (s.charAt(0) == "7".charAt(0)) {
                        if (mCurMask == null || !mCurMask.equals("0(000)000-00-00")) {
                            mCurMask = "0(000)000-00-00";
                            ((MaskedEditText) mPhoneInput).setMask(mCurMask);
                            mPhoneInput.setText(s);
                        }
                    } else {
                        if (mCurMask != null) {
                            mCurMask = null;
                            ((MaskedEditText) mPhoneInput).setMask(null);
                            mPhoneInput.setText(s);
                            // setText moves the cursor to the start, so it is put back at the end
                            // to keep typing in place.
                            mPhoneInput.setSelection(s.length());
                        }
                    }
                }
            }
        });

        mPhoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String text = mPhoneInput.getText().toString();
                if (hasFocus) {
                    // An empty field gets '7' on focus, with the cursor after it, and the keyboard
                    // is opened.
                    if (text.isEmpty()) {
                        mPhoneInput.setText("7");
                        mPhoneInput.setSelection(1);
                        AppUtils.showKeyBoard(getActivity(), mPhoneInput);
                    }
                } else {
                    if (text.isEmpty()) {
                        mPhoneInput.setText(null);
                    }
                }
            }
        });

        mButtonLogin = (AppCompatButton) mView.findViewById(R.id.buttonLogin);
        mButtonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(getActivity(), mPhoneInput);
                //получаем номер телефона

                String number = mPhoneInput.getText().toString().replaceAll("[^0-9]", "");
                String text = "+" + number;

                // Everything but digits is dropped, so mask punctuation does not count. Example:
                // '7(912)345-67-89' gives '79123456789' and the text '+79123456789', which passes;
                // '7912' fails. A number that does not start with 7 passes at any non-zero length.
                if (number.length() > 0 &&
                        (number.startsWith("7") && text.matches("^\\+7[0-9]{10}$")
                        || !number.startsWith("7"))) {
                    final UserLogin userLogin = new UserLogin(text, Constants.HEADER_ACCEPT_LANGUAGE_VALUE);
                    final Context context = v.getContext();
                    // The stored login is cleared before sending, so after a failed request no old
                    // phone is left for the SMS screen to show.
                    PrefUtil.setPojo(context, UserLogin.class, null);


                    // LoginFragment.this is the error listener, so failures reach the
                    // onErrorResponse override below, which enables the button again.
                    mRequest = RequestFactory.reqAuthGetSms(userLogin,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    PrefUtil.setPojo(context, UserLogin.class, userLogin);
                                    mButtonLogin.setEnabled(true);
                                    addFragment(new SmsLoginFragment(), true, false);

                                }
                            }, LoginFragment.this);


                    // Disabling the button blocks repeat requests until one of the two callbacks
                    // enables it.
                    mButtonLogin.setEnabled(false);
                    addToRequsetQue(mRequest);

                } else {
                    Toast.makeText(mView.getContext(), R.string.str_not_valid_phone_number, Toast.LENGTH_LONG).show();
                }
            }
        });

        textViewLic.setMovementMethod(new CustomLinkMovementMethod() {
            @Override
            public void toLinkDo(String url) {
                // Only a link whose target is 'lic' is handled; other targets do nothing.
                if ("lic".equals(url)) {
                    addFragment(new LicFragment(), true, false);
                }
            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The base handling runs first; the button is then enabled so the user can try again.
        super.onErrorResponse(error);
        mButtonLogin.setEnabled(true);
    }
}
