/*
 * Offline start screen where a user enters a promo code shaped as four digits, '#', four digits,
 * or, in the brand whose name matches brand_name_plazius, scans a QR code, and is then sent to
 * LoginActivity. Every entry path ends in toLoginFragment, which stores a valid code through
 * PrefUtil before starting LoginActivity for a result. onActivityResult then adds
 * OnlineMainFragment unless login was cancelled. Views are looked up in onActivityCreated, so
 * onCreateView must have set mView first, and TWatcher switches between a hint layout and an
 * activate button as the typed length crosses nine characters.
 */
package ru.lorlalor.core.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ru.lorlalor.core.AppUtils;
import ru.lorlalor.core.PrefUtil;
import ru.lorlalor.core.R;
import ru.lorlalor.core.activity.LoginActivity;
import ru.lorlalor.core.helpers.PermissionsHelper;
import ru.lorlalor.core.network.requst.pojo.PromoCode;
import ru.lorlalor.core.widget.ActionRegExp;
import ru.lorlalor.core.widget.CoderView;

public class OfflineMainFragment extends BaseFragment {
    /**
     * Request code for LoginActivity; onActivityResult reacts only to this value.
     */
    private static final int REQUEST_ENTER_PROMO = 1;
    /**
     * Request code handed to the camera PermissionsHelper; its results come back through
     * onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 10;

    private CoderView mCoderView;
    private FloatingActionButton mQrCodeReadButton;
    private PermissionsHelper mCameraHelper;

    public OfflineMainFragment() {
        super();
        // Settings are set in the constructor so they are in place before onCreateView builds the
        // toolbar layout through getBarLayout.
        mSettings.setToolBar(true).setLeftMenu(true).setIdMenu(R.id.menu_item_main_offline);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mView holds the bare content layout, and onActivityCreated finds the code field and
        // guest button in it, so it must be assigned here.
        mView = inflater.inflate(R.layout.fragment_main_offline, container, false);

        return getBarLayout(inflater, container, R.layout.fragment_action_bar, mView);
    }

    private void toLoginFragment(@Nullable String promocode)
    {
        // A null code, as sent by the guest button for invalid input, skips storage, so
        // LoginActivity opens without a stored promo.
        if(promocode != null) {
            // перед тем как открыть фрагмент логина сохраним пришедший проомокод!
            PromoCode promoCode = new PromoCode(promocode, true);
            PrefUtil.setPojo(getActivity(), PromoCode.class, promoCode);
        }
        // Started for a result so that onActivityResult, keyed by REQUEST_ENTER_PROMO, can choose
        // how the online screen opens.
        Intent intent_login = new Intent(getActivity(), LoginActivity.class);
        startActivityForResult(intent_login, REQUEST_ENTER_PROMO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENTER_PROMO:
                // A cancelled login leaves this screen as it is. Every other result opens
                // OnlineMainFragment, with KEY_OPEN_PROMO false only for
                // LoginActivity.RESULT_NO_PROMO and true for anything else, e.g. RESULT_OK.
                if (resultCode != Activity.RESULT_CANCELED) {
                    Bundle args = new Bundle();
                    if(resultCode == LoginActivity.RESULT_NO_PROMO){
                        args.putBoolean("ru.lorlalor.mobile.fragment.OnelineMainFragment.KEY_OPEN_PROMO", false);
                    }
                    else {
                        args.putBoolean("ru.lorlalor.mobile.fragment.OnelineMainFragment.KEY_OPEN_PROMO", true);
                    }
                    OnlineMainFragment omFragment = OnlineMainFragment.newInstance(args);
                    addFragment(omFragment, false, true);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any stored PromoCode whose isQrCode is true sends the user straight to login on every
        // resume; toLoginFragment writes codes with that constructor flag set to true.
        PromoCode promoCode = PrefUtil.getPojo(getActivity(), PromoCode.class);
        if(promoCode != null && promoCode.isQrCode()){
            toLoginFragment(promoCode.getPromo());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Forwarded so the camera helper can finish the permission flow it started from the QR
        // button.
        mCameraHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The granted handler opens QRCodeFragment; the QR button reaches it only through
        // mCameraHelper.access().
        mCameraHelper = new PermissionsHelper(0, this,
            MY_PERMISSIONS_REQUEST_CAMERA, new PermissionsHelper.PermissionGrantedHandler() {
                    @Override
                    public void onPermissionGranted() {
                        QRCodeFragment fragment = new QRCodeFragment();
                        addFragment(fragment, true, false);
                    }
                });

        mCoderView = (CoderView) mView.findViewById(R.id.coder);

        // Only when brand_name equals brand_name_plazius is the QR button wired and
        // mQrCodeReadButton assigned. In every other brand the field stays null, which is why
        // TWatcher null-checks it, and the hint under the code field is removed.
        Boolean originalBrand = getString(R.string.brand_name).equals(getString(R.string.brand_name_plazius));
        if (originalBrand) {
            mQrCodeReadButton = (FloatingActionButton) mView.findViewById(R.id.qrCodeReadButton);
            mRootView.findViewById(R.id.qrCodeReadButton).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mCameraHelper.access();
                        }
                    });
        } else {
            mCoderView.tvBtnHint.setVisibility(View.GONE);
        }

        mView.findViewById(R.id.buttonLoginGuest).setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // промокод нужно взять у вбитого значения
                        String promoCode = mCoderView.getmInputeCode().getText().toString();
                        // The pattern needs exactly nine characters: 1234#5678 passes, while
                        // 1234#567 or 1234 5678 fail. On failure the guest button still opens
                        // login, only without a code.
                        boolean isValid = promoCode.matches("^[0-9]{4}#[0-9]{4}$");
                        // если промокод не валиден, то на логин фрагмент нужно передавать null
                        toLoginFragment(isValid ? promoCode : null);
                    }
                }
        );

        // editText проверка введенного промо
        mCoderView.getmInputeCode().setOnEditorActionListener(
                new ActionRegExp(
                        "^[0-9]{4}#[0-9]{4}$"
                ) {
                    // onMatch receives the entered text once it matches the same pattern the
                    // buttons use; a mismatch shows a long toast and stays on the screen.
                    @Override
                    public void onMatch(String point) {
                        toLoginFragment(point);
                    }

                    @Override
                    public void notMatch() {
                        Toast.makeText(mView.getContext(), R.string.str_not_valid_promocode, Toast.LENGTH_LONG).show();
                    }
                }
        );

        // добавим текстВотчер...
        mCoderView.getmInputeCode().addTextChangedListener(new TWatcher());

        // Обработчик нажатия на кнопку в CoderView
        mCoderView.activateButton.setOnClickListener(
                new View.OnClickListener() {
                    // Unlike the guest button, an invalid code here keeps the user on this screen
                    // with a short toast.
                    @Override
                    public void onClick(View v) {
                        // тут проверим текст в инпуте и передадим его
                        if(mCoderView.getmInputeCode().getText().toString().matches("^[0-9]{4}#[0-9]{4}$")){
                            toLoginFragment(mCoderView.getmInputeCode().getText().toString());
                        }else {
                            Toast.makeText(mView.getContext(), R.string.str_not_valid_promocode, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
    }

    /**
     * Switches the code field's layout as the user types. It reads fields of the enclosing
     * fragment, so it is attached only after onActivityCreated has assigned them.
     */
    public class TWatcher implements TextWatcher {
        /**
         * Length of a full code such as 1234#5678.
         */
        private static final int FULL_CODE_LENGTH = 9;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            Boolean originalBrand = getString(R.string.brand_name).equals(getString(R.string.brand_name_plazius));

            // Spaces are removed before counting, so 1234 #5678 counts as nine and shows the
            // activate button, even though that text then fails the pattern check on click.
            if (s.toString().replace(" ", "").length() >= FULL_CODE_LENGTH) {
                // Тут можно расширить поле бордюр должен быть ушире
                mCoderView.setPadding(0, 0, 0, AppUtils.dpToPx(OfflineMainFragment.this.getActivity(), 15));

                // убрать надпись внизу бордюре
                mCoderView.tvBtnHint.setVisibility(View.INVISIBLE);

                // показываем кнопку активации
                mCoderView.activateButton.setVisibility(View.VISIBLE);

                // убираем FAB
                if (mQrCodeReadButton != null)  mQrCodeReadButton.setVisibility(View.INVISIBLE);

            } else {
                // в таком случае поле бордюр ужамываем
                mCoderView.setPadding(0, 0, 0, 0);

                // проявим надпись в бордюре
                mCoderView.tvBtnHint.setVisibility(View.VISIBLE);

                // Убираем кнопку
                mCoderView.activateButton.setVisibility(View.INVISIBLE);
                // если набрано значение меньше 9 символов
                if (mQrCodeReadButton != null)  mQrCodeReadButton.setVisibility(View.VISIBLE);
            }

            // Runs after both branches because the shorter-code branch makes the hint visible
            // again, and outside the original brand it must stay gone.
            if (!originalBrand) mCoderView.tvBtnHint.setVisibility(View.GONE);
        }
    }
}
