/*
 * Shows the stored user profile (name, phone, birthday, email, sex and avatar) and lets the user
 * edit it and save it to the server. The action view switches between read-only and edit mode.
 * onActivityCreated loads UserInfo from PrefUtil, fills the fields, starts the avatar download and
 * wires the photo, date and sex pickers. Empty text on the action view means read-only mode:
 * pressing it enters edit mode, and pressing it again validates and saves. A save sends a profile
 * request and, when a new picture was picked, a photo request; the mPhotoUpdated and
 * mProfileUpdated flags let checkreq finish only after both are done. While a picker is open, the
 * date lives in mDay, mMonth (zero-based) and mYears, and it is written back as day-month-year
 * text.
 */
package ru.lorlalor.core.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.List;

import ru.lorlalor.core.AppUtils;
import ru.lorlalor.core.ContextSingleton;
import ru.lorlalor.core.PrefUtil;
import ru.lorlalor.core.R;
import ru.lorlalor.core.activity.MainActivity;
import ru.lorlalor.core.helpers.PermissionsHelper;
import ru.lorlalor.core.network.requst.RequestFactory;
import ru.lorlalor.core.network.requst.pojo.ParamUserInfo;
import ru.lorlalor.core.network.requst.pojo.ParamUserPhoto;
import ru.lorlalor.core.network.requst.pojo.UserIdAndToken;
import ru.lorlalor.core.network.requst.pojo.UserInfo;

/**
 * Extends BaseFragment, which supplies mSettings, mView, mRootView, getBarLayout and the default
 * onErrorResponse used by the request callbacks.
 */
public class SettingsFragment extends BaseFragment {

    /**
     * Request codes that onActivityResult switches on: SELECT_PICTURE for a gallery pick and
     * REQUEST_IMAGE_CAPTURE for a camera shot.
     */
    private final static int SELECT_PICTURE = 1, REQUEST_IMAGE_CAPTURE = 2;
    /**
     * Request code given to PermissionsHelper for the camera permission; the result comes back
     * through onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 104;
    private AppCompatTextView mEdit;
    private View mPhotoView;
    /**
     * Chooser dialog that shows mPhotoView (gallery or camera) when the avatar is tapped in edit
     * mode.
     */
    private AlertDialog mAlertDialog;
    /**
     * Progress dialog shown from the start of a save until checkreq finishes it or the profile
     * request fails.
     */
    private AlertDialog mWaitDialog;

    /**
     * Callback fired by checkreq after both parts of a save complete. If a handler is set before
     * onActivityCreated runs, the screen also opens directly in edit mode.
     */
    public interface ProfileUpdatedHandler {
        void onProfileUpdated();
    }

    private PermissionsHelper mCameraHelper;
    /**
     * Camera thumbnail currently shown in the avatar, kept so it can be recycled when a newer
     * result replaces it.
     */
    private Bitmap mBitmap;
    private CircleImageView mCircleImageView;
    private AppCompatEditText mSexEditText, mNameEditText, mPhoneEditText, mDateEditText, mEmailEditText;
    /**
     * True once a gallery or camera image has replaced the avatar. editButtonPressed reads it to
     * decide whether to upload the photo, and a successful upload clears it.
     */
    private boolean mIsPhoto;
    /**
     * Working date of the open picker; mMonth is zero-based like Calendar, so March is 2.
     */
    private int mMonth, mDay, mYears;
    private ImageView mEtSettingDateClearButton, mEtSettingEmailClearButton, mEtSettingNameClearButton;
    /**
     * Committed index into R.array.str_sex; upLoadUser sends this value. mTemoprarySelectedSex
     * holds the dialog's choice until OK commits it.
     */
    private int mSexSel;
    private Request mUserRequest;
    private Request mPhotoRequest;
    /**
     * Completion flags for the photo and profile requests of one save. Each is set false just
     * before its request is queued and true when it ends.
     */
    private boolean mPhotoUpdated, mProfileUpdated;
    private ProfileUpdatedHandler mProfileUpdatedHandler;
    private int mTemoprarySelectedSex;
    /**
     * Avatar download request, kept so onPause can cancel it.
     */
    private ImageRequest mImageRequest;

    /**
     * The toolbar is configured in the constructor, through the inherited mSettings, so it is
     * ready before any view exists: shadow, toolbar, back arrow and the settings title.
     */
    public SettingsFragment() {
        mSettings.setToolbarShadow(true).setToolBar(true).setBackArrow(true)
                .setTitle(R.string.str_title_fragment_settings);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_settings, container, false);
        mCircleImageView = (CircleImageView) mView.findViewById(R.id.circleImageView);
        // Inflated with no parent because it becomes the content view of mAlertDialog rather than
        // part of the layout.
        mPhotoView = inflater.inflate(R.layout.view_photo, null, false);
        mNameEditText = (AppCompatEditText) mView.findViewById(R.id.textSettingFio);
        mPhoneEditText = (AppCompatEditText) mView.findViewById(R.id.etSettingPhone);
        mDateEditText = (AppCompatEditText) mView.findViewById(R.id.etSettingDate);
        mEmailEditText = (AppCompatEditText) mView.findViewById(R.id.etSettingEmail);
        mSexEditText = (AppCompatEditText) mView.findViewById(R.id.etSettingSex);
        mEtSettingNameClearButton = (ImageView) mView.findViewById(R.id.etSettingNameClearButton);
        mEtSettingDateClearButton = (ImageView) mView.findViewById(R.id.etSettingDateClearButton);
        mEtSettingEmailClearButton = (ImageView) mView.findViewById(R.id.etSettingEmailClearButton);
        // A fresh view starts with no pending photo, so a save that follows it uploads only the
        // profile.
        mIsPhoto = false;
        // Each clear button empties its field. The buttons are visible only in edit mode (see
        // setEnable).
        mEtSettingDateClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDateEditText.setText("");
            }
        });
        mEtSettingNameClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNameEditText.setText("");
            }
        });
        mEtSettingEmailClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEmailEditText.setText("");
            }
        });
        // Returns the wrapped bar layout, not mView. Later lookups of the action view and the date
        // and sex overlays therefore go through mRootView.
        return getBarLayout(inflater, container, R.layout.fragment_action_bar, mView);
    }

    private void checkreq() {
        // Runs after a saved profile and after each photo answer; only the second to finish
        // re-enables the action and notifies the handler.
        if (mPhotoUpdated && mProfileUpdated) {
            // Undoes the mEdit.setEnabled(false) from editButtonPressed, so the pencil can be
            // pressed again.
            mEdit.setEnabled(true);
            mWaitDialog.dismiss();
            if (mProfileUpdatedHandler != null) {
                mProfileUpdatedHandler.onProfileUpdated();
            }
        }
    }

    /**
     * Must be called before onActivityCreated for the automatic switch into edit mode to happen.
     */
    public void setProfileUpdatedHandler(ProfileUpdatedHandler profileUpdatedHandler) {
        mProfileUpdatedHandler = profileUpdatedHandler;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the permission result to the camera helper, which runs its
        // PermissionGrantedHandler when access is granted.
        mCameraHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The action view is found in mRootView, the bar layout, because it is not part of
        // fragment_settings.
        mEdit = (AppCompatTextView) mRootView.findViewById(R.id.textSettingAction);
        mEdit.setVisibility(View.VISIBLE);
        // Starts in read-only mode. setEnable(false) locks the fields, and setEnableEdit(false)
        // clears the text and shows the pencil. That empty text is the state editButtonPressed
        // tests.
        setEnable(false);
        setEnableEdit(false);
        // Spinner used as the wait dialog's body, with 16dp of bottom padding.
        ProgressBar progressBar = new ProgressBar(getActivity());
        progressBar.setPadding(0, 0, 0, AppUtils.dpToPx(getActivity(), 16));
        mWaitDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.str_settings_dialog_wait)
                .setView(progressBar)
                .create();
        // The negative button's listener does nothing; pressing it only closes the chooser.
        mAlertDialog = new AlertDialog.Builder(getActivity())
                .setView(mPhotoView)
                .setNegativeButton(R.string.str_settings_dialog_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editButtonPressed();
            }
        });
        // Example: a handler is set, and mEdit's text was just cleared by setEnableEdit(false).
        // editButtonPressed therefore takes its first branch and opens edit mode at once.
        if (mProfileUpdatedHandler != null) {
            editButtonPressed();
        }

        // Without a stored profile the screen is left at once and none of the field or picker
        // wiring below happens.
        UserInfo userInfo = PrefUtil.getPojo(getActivity(), UserInfo.class);
        if (userInfo == null) {
            getActivity().onBackPressed();
        } else {

            // In Volley's ImageRequest, max width and height 0 mean no downscaling. The decode
            // config and error listener are null, so a failed download leaves the current image in
            // place.
            mImageRequest = new ImageRequest(
                    userInfo.getUserImageUrl(),
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            mCircleImageView.setImageBitmap(bitmap);
                        }
                    }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null, null
            );
            ContextSingleton.getInstance(getActivity()).getRequestQueue().add(mImageRequest);
            // Disabled views do not fire click listeners, so setEnable(false) stops the avatar
            // from opening the chooser outside edit mode.
            mCircleImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAlertDialog.show();
                }
            });

            mPhotoView.findViewById(R.id.textItemFolder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
                    mAlertDialog.dismiss();
                }
            });

            // Camera option: runs only after permission is granted. It starts the capture only if
            // some app can handle it, and closes the chooser either way.
            mCameraHelper = new PermissionsHelper(0, this, MY_PERMISSIONS_REQUEST_CAMERA, new PermissionsHelper.PermissionGrantedHandler() {
                @Override
                public void onPermissionGranted() {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }
                    mAlertDialog.dismiss();
                }
            });
            mPhotoView.findViewById(R.id.textItemCamera).setOnClickListener(new OnTextItemCameraClickListener());

            // The overlays sit over the date and sex fields. Their listeners check
            // mDateEditText.isEnabled(), so the pickers open only in edit mode.
            mRootView.findViewById(R.id.overlayDate).setOnClickListener(new OnDateClickListener());

            mRootView.findViewById(R.id.overlaySex).setOnClickListener(new OnSexClickListener());

            // The stored sex value is used directly as an index into R.array.str_sex.
            mSexSel = userInfo.getSex();
            sexSetSelection(mSexSel);

            // Null parts become empty and are joined with one space. For example, "Ann" and null
            // give "Ann "; upLoadUser trims this before splitting.
            String name = userInfo.getName() != null ? userInfo.getName() : "";
            String lastname = userInfo.getLastName() != null ? userInfo.getLastName() : "";

            if (name.length() > 0 || lastname.length() > 0) {
                mNameEditText.setText(name + " " + lastname);
            } else {
                mNameEditText.setText("");
            }
            mPhoneEditText.setText(userInfo.getPhoneNumber());
            // The date picker later splits this text on "-" as day, month and year, so its layout
            // must match the format written by the picker listeners.
            mDateEditText.setText(userInfo.getBirthdayForUI());
            mEmailEditText.setText(userInfo.getEmail());
            mCircleImageView.setBorderWidth(AppUtils.dpToPx(getActivity(), 1));

        }
    }

    /**
     * The mode is read from the action text. Empty text means read-only, so the press enables
     * editing. Otherwise the fields are checked, the screen is locked, the wait dialog opens and
     * the save requests are sent.
     */
    private void editButtonPressed() {
        if ("".equals(mEdit.getText().toString())) {
            setEnableEdit(true);
            setEnable(true);
        } else if (checkFields()) {
            setEnableEdit(false);
            setEnable(false);
            mEdit.setEnabled(false);
            mWaitDialog.show();
            // User id and token from preferences authenticate both upload requests.
            UserIdAndToken user = PrefUtil.getPojo(getActivity(), UserIdAndToken.class);
            if (mIsPhoto) {
                upLoadFoto(user);
            } else {
                // With no new picture the photo part counts as done, so checkreq waits only for
                // the profile answer.
                mPhotoUpdated = true;
            }
            upLoadUser(user);
        }
    }

    /**
     * id must be a valid index into R.array.str_sex; the array lookup throws for any other value.
     */
    private void sexSetSelection(int id) {
        String[] sex = getActivity().getResources().getStringArray(R.array.str_sex);
        mSexEditText.setText(sex[id]);
    }

    /**
     * A save needs name, date and email to be non-empty; phone is not checked. Emptiness is tested
     * before trimming, so a name of one space passes. On failure a toast is shown and
     * editButtonPressed sends nothing.
     */
    private boolean checkFields() {
        boolean valid = false;
        final String nameStr = mNameEditText.getText().toString();
        final String dateStr = mDateEditText.getText().toString();
        final String emailStr = mEmailEditText.getText().toString();
        if (!nameStr.isEmpty() && !dateStr.isEmpty() && !emailStr.isEmpty()) {
            final String str = nameStr.trim();
            final String namesList[] = str.split(" ");
            valid = true;
        } else {
            Toast.makeText(getContext(), R.string.str_err_profile_save, Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    private void upLoadUser(UserIdAndToken user) {
        // The request carries the stored UserInfo overwritten with the field values, plus the user
        // id and token.
        ParamUserInfo userInfoParam = new ParamUserInfo();
        userInfoParam.setUserId(user.getUserId());

        userInfoParam.setUserToken(user.getToken());
        // The callbacks use the activity the save started from, as the screen may be left before
        // the answer comes.
        final Activity activity = getActivity();
        final UserInfo userInfo = PrefUtil.getPojo(activity, UserInfo.class);
        userInfo.setEmail(mEmailEditText.getText().toString());
        final String str = mNameEditText.getText().toString();
        // The trimmed name is split on single spaces. "Ann Lee" gives name Ann and last name Lee.
        // "Ann" gives Ann and an empty last name. "Ann Marie Lee" keeps Ann and Marie, and Lee is
        // not sent.
        final String namesList[] = str.trim().split(" ");
        if (namesList.length >= 2) {
            userInfo.setName(namesList[0]);
            userInfo.setLastName(namesList[1]);
        } else if (namesList.length >= 1) {
            userInfo.setName(namesList[0]);
            userInfo.setLastName("");
        } else {
            userInfo.setName("");
            userInfo.setLastName("");
        }

        userInfo.setSex(mSexSel);
        userInfo.setPhoneNumber(mPhoneEditText.getText().toString());
        // The birthday is sent as the field text, in day-month-year form.
        userInfo.setBirthday(mDateEditText.getText().toString());
        userInfoParam.setUserInfo(userInfo);
        mUserRequest = RequestFactory.reqSaveUserInfo(userInfoParam,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // On success the updated profile is stored locally before MainActivity is
                        // asked to refresh it. This cast requires the host activity to be a
                        // MainActivity.
                        PrefUtil.setPojo(activity, UserInfo.class, userInfo);
                        ((MainActivity) activity).getUserInfo();
                        mProfileUpdated = true;
                        checkreq();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("s");
                        // Failure shows the error and returns to edit mode with the action
                        // re-enabled, so the edits can be saved again.
                        SettingsFragment.super.onErrorResponse(error);
                        setEnableEdit(true);
                        setEnable(true);
                        mEdit.setEnabled(true);
                        mWaitDialog.dismiss();
                    }
                });
        // Cleared just before queuing, so checkreq cannot finish the save until this answer
        // arrives.
        mProfileUpdated = false;
        ContextSingleton.getInstance(getActivity()).getRequestQueue().add(mUserRequest);
    }

    private void upLoadFoto(UserIdAndToken user) {
        ParamUserPhoto photo = new ParamUserPhoto();
        List<String> file;
        // The photo is read back from the avatar's current drawable and converted by AppUtils into
        // a list of Base64 strings, sent with content type image/jpg.
        file = AppUtils.getListStringBase64byDrawable(mCircleImageView.getDrawable());
        photo.setFile(file);
        photo.setContentType("image/jpg");
        photo.setUserId(user.getUserId());
        photo.setUserToken(user.getToken());
        final Activity activity = getActivity();
        mPhotoRequest = RequestFactory.reqSaveuserPhoto(photo,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ((MainActivity) activity).getUserInfo();
                        // Clearing the flag means a later save without a newly picked image skips
                        // the photo upload.
                        mIsPhoto = false;
                        mPhotoUpdated = true;
                        checkreq();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failure is shown and still releases checkreq, but mIsPhoto stays true,
                        // so the next save uploads the photo again.
                        SettingsFragment.super.onErrorResponse(error);
                        mPhotoUpdated = true;
                        checkreq();
                    }
                });
        // Cleared just before queuing; the success and error callbacks both set it back to true.
        mPhotoUpdated = false;
        ContextSingleton.getInstance(getActivity()).getRequestQueue().add(mPhotoRequest);
    }

    /**
     * false gives empty text with a pencil icon, which is read-only mode. true shows the save
     * label with no icon. editButtonPressed tells the modes apart only by whether this text is
     * empty.
     */
    private void setEnableEdit(boolean bool) {
        if (!bool) {
            mEdit.setText("");
            mEdit.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_pencil, 0, 0, 0);
        } else {
            mEdit.setText(R.string.str_settings_dialog_positive_save);
            mEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Turns the editable views on or off together. The avatar border shows the state (c_prime when
     * editable, c_black_3 when not), and the clear buttons are shown only while editing.
     */
    private void setEnable(boolean bool) {
        mCircleImageView.setEnabled(bool);
        mCircleImageView.setBorderColor(mCircleImageView.getResources().getColor(bool ? R.color.c_prime : R.color.c_black_3));
        mSexEditText.setEnabled(bool);
        mNameEditText.setEnabled(bool);
        mDateEditText.setEnabled(bool);
        mEmailEditText.setEnabled(bool);
        if (bool) {
            mEtSettingNameClearButton.setVisibility(View.VISIBLE);
            mEtSettingDateClearButton.setVisibility(View.VISIBLE);
            mEtSettingEmailClearButton.setVisibility(View.VISIBLE);
        } else {
            mEtSettingNameClearButton.setVisibility(View.GONE);
            mEtSettingDateClearButton.setVisibility(View.GONE);
            mEtSettingEmailClearButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result first clears the avatar and recycles the previous camera bitmap, so
        // it is released before a new image takes its place. For other result codes the switch
        // still runs, and its null checks decide whether an image is applied.
        if (resultCode == Activity.RESULT_OK) {
            mCircleImageView.setImageBitmap(null);
            if (mBitmap != null) {
                if (!mBitmap.isRecycled()) {
                    mBitmap.recycle();
                }
                mBitmap = null;
            }
        }
        switch (requestCode) {
            case SELECT_PICTURE:
                if (data != null && data.getData() != null) {
                    // A gallery pick is shown directly from its content URI and marks the photo
                    // for upload.
                    mCircleImageView.setImageURI(data.getData());
                    mIsPhoto = true;
                }
                break;
            case REQUEST_IMAGE_CAPTURE:
                if (data != null && data.getExtras() != null && data.getExtras().get("data") != null) {
                    // For ACTION_IMAGE_CAPTURE without an output URI, the "data" extra holds a
                    // small thumbnail bitmap. It is kept in mBitmap so a later result can recycle
                    // it.
                    mBitmap = (Bitmap) data.getExtras().get("data");
                    mCircleImageView.setImageBitmap(mBitmap);
                    mIsPhoto = true;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        // Cancelling stops the download from setting the avatar after the screen is paused.
        // Setting the field to null means a second pause does nothing.
        if (mImageRequest != null) {
            mImageRequest.cancel();
            mImageRequest = null;
        }
        super.onPause();
    }

    /**
     * Single-choice sex dialog. Tapping an item previews it in the field at once; OK commits it to
     * mSexSel, while the negative button or cancelling restores the text for the original
     * selection.
     */
    private class OnSexClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mDateEditText.isEnabled()) {
                int selectedSex;
                boolean[] itemSelection = new boolean[]{false, false, false};
                UserInfo info = PrefUtil.getPojo(getActivity(), UserInfo.class);
                selectedSex = mSexSel;
                switch (selectedSex) {
                    case 0:
                        itemSelection = new boolean[]{false, false, false};
                        break;
                    case 1:
                        itemSelection = new boolean[]{false, true, false};
                        break;
                    case 2:
                        itemSelection = new boolean[]{false, false, true};
                        break;
                }
                // The temporary choice starts at the committed one, so OK without a tap keeps
                // mSexSel unchanged.
                mTemoprarySelectedSex = selectedSex;
                final int finalSelectedSex = selectedSex;
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.str_settings_dialog_sex).setSingleChoiceItems(
                                getResources().
                                        getStringArray(R.array.str_sex), selectedSex, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mTemoprarySelectedSex = which;
                                        sexSetSelection(which);
                                    }
                                }).setNegativeButton(R.string.str_settings_dialog_negative, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        sexSetSelection(finalSelectedSex);
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        sexSetSelection(finalSelectedSex);
                                    }
                                }).setPositiveButton(R.string.str_settings_dialog_positive_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        mSexSel = mTemoprarySelectedSex;
                                    }
                                }).create();
                dialog.show();
            }
        }
    }

    private class OnDateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (mDateEditText.isEnabled()) {
                DatePicker datePicker = new DatePicker(getActivity());
                datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
                // Restyle the number pickers of the pre-Lollipop date picker
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    ViewGroup datePickerCalendarView = (ViewGroup) datePicker.getChildAt(0);
                    ViewGroup datePickNumbers = (ViewGroup) datePickerCalendarView.getChildAt(0);
                    for (int itemPos = 0; itemPos < datePickNumbers.getChildCount(); itemPos++) {
                        View itemView = datePickNumbers.getChildAt(itemPos);
                        if (itemView instanceof NumberPicker) {
                            AppUtils.setStyleForDataPicker(getActivity(), (NumberPicker) itemView);
                            AppUtils.setTextColorBlack((ViewGroup) itemView);
                        }
                    }
                }
                // The field text must have three numeric parts separated by "-". For example,
                // "05-03-1990" gives day 5, month index 2 and year 1990. Empty text falls back to
                // today's date, and a non-numeric part makes Integer.valueOf throw.
                String[] mVel = mDateEditText.getText().toString().split("-");
                if (mDateEditText.getText().toString().equals(""))
                    mVel = new String[]{String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)),
                            String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1),
                            String.valueOf(Calendar.getInstance().get(Calendar.YEAR))};

                int[] Vel = new int[]{Integer.valueOf(mVel[0]),
                        Integer.valueOf(mVel[1]),
                        Integer.valueOf(mVel[2])};
                // Only the spinners are shown; the calendar grid is hidden.
                datePicker.setCalendarViewShown(false);
                mDay = Vel[0];
                mMonth = Vel[1] - 1;
                mYears = Vel[2];
                // On API 21 exactly, a DatePickerDialog is used, and its own picker gets the same
                // today's-date maximum. Other versions embed the prepared picker in an AlertDialog
                // whose OK button writes the date.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                    DatePickerDialog dpdialog = new DatePickerDialog(getContext(), new DatePickerDialogListener(), mYears, mMonth, mDay);
                    datePicker = dpdialog.getDatePicker();
                    datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
                    dpdialog.show();
                } else {
                    // The change listener keeps mDay, mMonth and mYears in step with the spinners.
                    // The dialog title shows the field's current text.
                    datePicker.init(mYears, mMonth, mDay, new DatePickerOnDateChangeListener());
                    AlertDialog a = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle).setTitle(mDateEditText.getText()).setView(datePicker).setPositiveButton("OK", new DialogInterfaceOnClickListener()).create();
                    a.show();
                }
            }
        }
    }

    /**
     * Tracks the picker's current date so that DialogInterfaceOnClickListener can format it when
     * OK is pressed.
     */
    private class DatePickerOnDateChangeListener implements DatePicker.OnDateChangedListener {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (!(mYears == year && mMonth == monthOfYear && mDay == dayOfMonth)) {
                mDay = dayOfMonth;
                mMonth = monthOfYear;
                mYears = year;
            }
        }
    }

    private class DialogInterfaceOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Converts the zero-based month back to one-based. For example, mDay 5, mMonth 2 and
            // mYears 1990 become "05-03-1990".
            mDateEditText.setText(String.format("%02d-%02d-%04d", mDay, mMonth + 1, mYears));
        }
    }

    /**
     * Writes the chosen date only if it differs from the stored one and is not after today.
     * Picking the same date, or a later day in the current month, leaves the field unchanged.
     */
    private class DatePickerDialogListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (!(mYears == year && mMonth == monthOfYear && mDay == dayOfMonth)) {
                int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                int month = Calendar.getInstance().get(Calendar.MONTH);
                int year0 = Calendar.getInstance().get(Calendar.YEAR);
                // Accept only dates that are not in the future
                if (!(year0 < year) && !(((year0 == year) && (month < monthOfYear)) || ((year0 == year) && (month == monthOfYear) && (day < dayOfMonth)))) {
                    mDay = dayOfMonth;
                    mMonth = monthOfYear;
                    mYears = year;
                    mDateEditText.setText(String.format("%02d-%02d-%04d", mDay, mMonth + 1, mYears));
                }
            }
        }
    }

    private class OnTextItemCameraClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Asks the helper for camera access; the PermissionGrantedHandler built in
            // onActivityCreated opens the camera once access is granted.
            mCameraHelper.access();
        }
    }
}
