/*
 * The main screen of the app: it hosts a navigation drawer and swaps fragments into two frames,
 * picked by an integer id passed to navigate. On first creation it starts push registration and
 * reads the preview and login flags stored through PrefUtil. From those it shows the online main
 * screen, the offline main screen or the preview, and it can open a campaign described by push
 * extras. Deep links show a wait dialog, take campaign parameters from the link or from the URL
 * its redirects end at, then fetch the campaign and one organization, store them and open the
 * campaign screen. onStart registers the push receiver and onStop unregisters it and cancels the
 * URL, heartbeat and user-info requests.
 */
package ru.lorlalor.core.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import ru.lorlalor.core.AppUtils;
import ru.lorlalor.core.Constants;
import ru.lorlalor.core.ContextSingleton;
import ru.lorlalor.core.PrefUtil;
import ru.lorlalor.core.R;
import ru.lorlalor.core.fragment.CampaignFragment;
import ru.lorlalor.core.fragment.CardFragment;
import ru.lorlalor.core.fragment.DebugFragment;
import ru.lorlalor.core.fragment.FaqFragment;
import ru.lorlalor.core.fragment.HistoryItemFragment;
import ru.lorlalor.core.fragment.LicFragment;
import ru.lorlalor.core.fragment.OfflineMainFragment;
import ru.lorlalor.core.fragment.OnlineMainFragment;
import ru.lorlalor.core.fragment.PreviewFragment;
import ru.lorlalor.core.fragment.PromoRecyclerFragment;
import ru.lorlalor.core.fragment.SettingsFragment;
import ru.lorlalor.core.fragment.login.LoginFragment;
import ru.lorlalor.core.fragment.login.SmsLoginFragment;
import ru.lorlalor.core.gcm.RegistrationIntentService;
import ru.lorlalor.core.helpers.AppLocationManager;
import ru.lorlalor.core.network.requst.GsonRequest;
import ru.lorlalor.core.network.requst.RequestFactory;
import ru.lorlalor.core.network.requst.pojo.GeoListParam;
import ru.lorlalor.core.network.requst.pojo.InformationUrls;
import ru.lorlalor.core.network.requst.pojo.MarketingCampaigWitnOrganization;
import ru.lorlalor.core.network.requst.pojo.MarketingCampaign;
import ru.lorlalor.core.network.requst.pojo.OrganizationInfo;
import ru.lorlalor.core.network.requst.pojo.UserIdAndToken;
import ru.lorlalor.core.network.requst.pojo.UserInfo;
import ru.lorlalor.core.network.requst.pojo.UtmSourceKey;

@SuppressWarnings({"MissingPermission", "deprecation"})
public class MainActivity extends AppCompatActivity
        implements
            NavigationView.OnNavigationItemSelectedListener {

    // Push extra holding a JSON MarketingCampaigWitnOrganization; onCreate parses it only when the
    // push type is 1.
    public static final String EXTRA_PUSH_MARKETING_CAMPAIGN = "idMarketingCampaign";
    // Same key that onCreate reads as a literal: 0 opens the history screen, 1 opens the campaign
    // from push JSON, and any other value opens nothing extra.
    public static final String EXTRA_PUSH_TYPE = "type";
    // Checked in onBackPressed against the launch intent; when the extra is present, one press of
    // back is applied twice.
    private static final String INTENT_KEY_MARKETING_CAMPAIGN = "marketingCampaign";
    // Query parameter names read from deep-link URIs, both from the link as opened and from the
    // URL reached after following its redirects.
    private static final String KEY_CAMPAIGN_ID = "campaigId";
    private static final String KEY_REFERRER_ID = "referrerId";
    // UTM parameter names copied by getUtmKey; a parameter absent from the link leaves its field
    // null, since getQueryParameter returns null for it.
    private static final String KEY_UTM_CAMPAIGN = "utm_campaign";
    private static final String KEY_UTM_CONTENT = "utm_content";
    private static final String KEY_UTM_MEDIUM = "utm_medium";
    private static final String KEY_UTM_SOURCE = "utm_source";
    private static final String KEY_UTM_TERM = "utm_term";
    /**
     * Тут будем держать ссылку на фрагмент, чтобы потом его удалить
      */
    private PreviewFragment mPreviewFragment;
    // Request code handed to the Play Services error dialog in checkPlayServices.
    private  static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    // Created during field initialisation on the main thread, so the delayed navigate calls posted
    // to it run on the UI thread.
    private final Handler mDrawerActionHandler = new Handler();
    // Kept so onStop can cancel the pending heartbeat; a null value means nothing is held.
    private Request  mRequestHeartbeat;
    // Shown by openDeepLink and cancelled by the campaign lookup callbacks or by GetUrlParamsTask
    // when no campaign is found.
    private AlertDialog mWaitDialog;
    private Request mRequestUrls;
    // Non-null only while a user-info request is in flight, which lets getUserInfo refuse to start
    // a second one.
    private Request mRequestsUserInfo;
    // Created with each instance, also on recreation, so onStart always has it to register. It
    // resends the heartbeat on registrationComplete only while a user is logged in.
    private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false);
            if (isLogin()) {
                /*
                 * Пытаемся отправить ПУШ на сервер
                 */
                tryTosendPushId();
            }
        }
    };
    // Per-activity Volley queue used for the profile and avatar requests; campaign, URL and
    // heartbeat requests go to the shared queue from ContextSingleton instead.
    private RequestQueue mRequestQueue;
    // Avatar download for the drawer header; getUserInfo cancels it before asking for a new
    // profile, so an older image cannot arrive after newer data.
    private ImageRequest mImageRequest;
    /**
     * Тут будем хранить экземпляр онлайн-фрагмента для переключения
      */
    public static OnlineMainFragment sOnlineMainFragment;
    // Roughly the length of the drawer close animation, so the fragment change does not start
    // while the drawer is still moving.
    private static final long DRAWER_CLOSE_DELAY_MS = 250;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();

        setContentView(R.layout.activity_main);

        // Overscroll styling is applied only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AppUtils.setOverScroll(this);
        }

        // Opening through a link marks the preview as already seen, so the branch below never
        // shows the preview for a link launch.
        if (Intent.ACTION_VIEW.equals(action)) {
            PrefUtil.setAppPreview(this, true);
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.navigationView);
        mNavigationView.setNavigationItemSelectedListener(this);
        // A new queue comes with every creation of the activity, recreation included.
        mRequestQueue = Volley.newRequestQueue(this);
        Bundle extras = getIntent().getExtras();
        sOnlineMainFragment = new OnlineMainFragment();

        // Only on first creation: after a recreation the FragmentManager restores the fragments
        // itself, so navigating again here would stack a second copy.
        if (savedInstanceState == null) {

            // The registration service is started only here, on first creation, and only when Play
            // Services are available.
            registerPUSH();
            if (PrefUtil.isAppPreview(this)) {
                if (isLogin()) {

                    /*
                      Пытаемся отправить ПУШ на сервер
                     */
                    tryTosendPushId();
                    // APP_LOGIN clears the back stack and shows the online main screen before any
                    // push-specific screen is placed on top of it.
                    navigate(Constants.APP_LOGIN);

                    int type;
                    if (extras != null) {
                        // Defaults to -1 when the extra is missing; no case matches -1, so only
                        // the online main screen remains.
                        type = getIntent().getIntExtra("type", -1);
                        MarketingCampaigWitnOrganization marketingCampaigWitnOrganization ;
                        switch (type) {
                            case 0:
                                navigate(R.id.menu_item_action);
                                break;
                            case 1:
                                /**
                                 * Получаем из Push маркетинговую компанию
                                 */
                                String marketingCampaingString = getIntent().getStringExtra(EXTRA_PUSH_MARKETING_CAMPAIGN);

                                marketingCampaigWitnOrganization = GsonRequest.getGson().fromJson(marketingCampaingString, MarketingCampaigWitnOrganization.class);
                                // Stored under its class key in PrefUtil before navigate(333), the
                                // id that navigate maps to CampaignFragment.
                                PrefUtil.setPojo(this, MarketingCampaigWitnOrganization.class, marketingCampaigWitnOrganization);
                                navigate(333);
                                break;
                        }
                    }

                    // Fetches the profile that fills the drawer header.
                    getUserInfo();
                } else {
                    navigate(Constants.APP_LOGOUT);
                }
            } else {
                // Preview not yet seen: the offline main screen goes into the main frame, then the
                // preview is placed in the second frame on top of it.
                navigate(Constants.APP_LOGOUT);
                navigate(Constants.SHOW_PREVIEW);
            }
        }

        /**
         * Нузно получить ссылки насайт итп
         */
        getUrls();

        /**
         * Запрашиваем локацию
         */
        AppLocationManager.requestAccess(this);

        if (Intent.ACTION_VIEW.equals(action)) {
            /**
             * Пользователь может кликнуть по ссылки из clipbord или там от приятаны
             * Запускаем AsyncTask который по ссылке получает урлы переданные из других
             * СМИ.
             */
            openDeepLink(intent);
        }

        // When the brand name equals the brand_name_ab string, the license entry in the menu is
        // hidden.
        boolean abrBrending = getString(R.string.brand_name).equals(getString(R.string.brand_name_ab));

        if (abrBrending) {
            findViewById(R.id.aTvMenuLic).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A link that reaches the running activity lands here; setIntent is not called, so
        // getIntent elsewhere, as in onBackPressed, still returns the launch intent.
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            /**
             * Пользователь может кликнуть по ссылки из clipbord или там от приятаны
             * Запускаем AsyncTask который по ссылке получает урлы переданные из других
             * СМИ.
             */
            openDeepLink(intent);
        }
    }

    // Shows a spinner dialog and then takes one of two paths: if the link carries a campaign id it
    // opens the campaign at once, otherwise it follows the link's redirects in the background and
    // looks for the id in the URL they end at.
    private void openDeepLink(Intent intent) {
        ProgressBar progressBar = new ProgressBar(this);
        // A bottom padding of 16dp separates the spinner from the message text.
        progressBar.setPadding(0, 0, 0, AppUtils.dpToPx(this, 16));
        mWaitDialog = new AlertDialog.Builder(this)
                .setView(progressBar)
                .setMessage(R.string.str_dialog_campaing_wait_message)
                .create();
        mWaitDialog.show();

        Uri uri = intent.getData();
        String campaignId = uri.getQueryParameter(KEY_CAMPAIGN_ID);
        String referrerId = uri.getQueryParameter(KEY_REFERRER_ID);

        if (campaignId != null) {
            UtmSourceKey sourceKey = getUtmKey(uri);
            openCampaign(campaignId, sourceKey, referrerId);
        } else {
            // Fetching happens on the AsyncTask worker thread; onPostExecute continues on the UI
            // thread.
            new GetUrlParamsTask().execute(uri.toString());
        }
    }

    /**
     * Восстанавливаем метки UTM
      * @param uri с ссылкой
     * @return метки
     */
    private UtmSourceKey getUtmKey(Uri uri) {
        UtmSourceKey sourceKey = new UtmSourceKey();
        sourceKey.setUtmCampaign(uri.getQueryParameter(KEY_UTM_CAMPAIGN));
        sourceKey.setUtmContent(uri.getQueryParameter(KEY_UTM_CONTENT));
        sourceKey.setUtmMedium(uri.getQueryParameter(KEY_UTM_MEDIUM));
        sourceKey.setUtmSource(uri.getQueryParameter(KEY_UTM_SOURCE));
        sourceKey.setUtmTerm(uri.getQueryParameter(KEY_UTM_TERM));
        return sourceKey;
    }

    /**
     * Если мы открываем кампанию то нужно глянуть,
     * где они действуют, и открыть ее первое попавшееся заведение
     *
     * @param idMarketing идентификатор кампании
     * @param sourceKey метки UTM
     * @param referrerId ID рефереля
     */
    private void openCampaign(final String idMarketing, final UtmSourceKey sourceKey, final String referrerId) {
        // Offset 0 and limit 1 ask for just the first organization running the campaign; location
        // and user fields are set only when available and otherwise keep the defaults of
        // GeoListParam.
        final GeoListParam geoParam = new GeoListParam();
        Location location = AppLocationManager.getSharedInstance().getLocation();
        UserIdAndToken userTokenAndId = PrefUtil.getPojo(getApplicationContext(), UserIdAndToken.class);
        if (userTokenAndId != null) {
            geoParam.setUserToken(userTokenAndId.getToken());
            geoParam.setUserId(userTokenAndId.getUserId());
        }
        geoParam.setOffset(0);
        geoParam.setLimit(1);
        if (location != null) {
            geoParam.setLatitude(location.getLatitude());
            geoParam.setLongitude(location.getLongitude());
        }
        geoParam.setCampaignId(idMarketing);
        // The organization callback checks this reference before it stores the campaign.
        final WeakReference<MainActivity> weakThis = new WeakReference<>(this);
        // Two chained requests: the campaign by id, then, inside its success callback, the
        // organizations where it runs, so the second one can pair its result with the campaign
        // already received.
        Request request = RequestFactory.reqGetCampaignById(getApplicationContext(), idMarketing,
                new Response.Listener<MarketingCampaign>() {
                    @Override
                    public void onResponse(final MarketingCampaign marketingCampaign) {
                        Request requests = RequestFactory.reqGetListOrganizationWhereCampaign(geoParam,
                                new Response.Listener<List<OrganizationInfo>>() {
                                    @Override
                                    public void onResponse(List<OrganizationInfo> response) {
                                        mWaitDialog.cancel();
                                        MainActivity thiz = weakThis.get();
                                        // An empty or null list only cancels the dialog; nothing
                                        // is stored and no screen changes.
                                        if (thiz != null && response != null && response.size() > 0) {
                                            OrganizationInfo organizationInfo =  response.get(0);
                                            MarketingCampaigWitnOrganization byCampaing = new MarketingCampaigWitnOrganization();
                                            byCampaing.setMarketingCampaign(marketingCampaign);
                                            byCampaing.setOrganization(organizationInfo);
                                            byCampaing.setUtmSourceKey(sourceKey);
                                            byCampaing.setReferrerId(referrerId);
                                            PrefUtil.setPojo(thiz, MarketingCampaigWitnOrganization.class, byCampaing);
                                            // 333 makes navigate replace the main frame with
                                            // CampaignFragment, committed with
                                            // commitAllowingStateLoss.
                                            navigate(333);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        mWaitDialog.cancel();
                                    }
                                });
                        // Both lookups use the shared queue, so onStop does not cancel them.
                        ContextSingleton.getInstance(getApplicationContext()).getRequestQueue().add(requests);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mWaitDialog.cancel();
                        Log.e("GCM" ,"error[2]: " + error);
                    }
                });
        ContextSingleton.getInstance(getApplicationContext()).getRequestQueue().add(request);
    }

    /**
     * Пока не получим урлы, повторно запрашиваем их
     */
    private void getUrls() {
        // On error the method calls itself at once, so requests repeat until one succeeds or
        // onStop cancels the current one; Volley delivers no error for a cancelled request, which
        // ends the chain.
        mRequestUrls = RequestFactory
                .reqGetUrl(getString(R.string.str_calture),
                        new Response.Listener<InformationUrls>() {
                            @Override
                            public void onResponse(InformationUrls response) {
                                // Once stored, onStart finds the URLs and makes no new request.
                                PrefUtil.setPojo(MainActivity.this, InformationUrls.class, response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                getUrls();
                            }
                        });

        ContextSingleton.getInstance(this).getRequestQueue().add(mRequestUrls);

    }

    /**
     * Отправляем heartbeat на сервер
     */
    private void tryTosendPushId() {
        // The heartbeat request is built by RequestFactory from this context; its response is only
        // printed and errors only logged.
        mRequestHeartbeat =  RequestFactory.reqSendHeartbeat(this, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println(">>" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
               error.printStackTrace();
            }
        });
        ContextSingleton.getInstance(this).getRequestQueue().add(mRequestHeartbeat);
    }

    /**
     * Регистрируем ПУШ уведомления и приемник завершения регистрации
     */
    private void registerPUSH() {
        // If Play Services are unavailable the service is not started, and checkPlayServices may
        // already have shown a resolution dialog.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }
    
    /**
     * Если урлов еще нет, то нам нужно будет скачать urls
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The request is skipped when the URLs are already cached from an earlier run.
        InformationUrls informationUrls = PrefUtil.getPojo(this, InformationUrls.class);
        if (informationUrls == null) {
            getUrls();
        }
        // Registered on every start and unregistered on every stop, so the receiver is active only
        // while the activity is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
    }

    private boolean isLogin() {
        // A user counts as logged in exactly when a UserIdAndToken is stored; the logout dialog
        // stores null here.
        UserIdAndToken userIdAndToken = PrefUtil.getPojo(this, UserIdAndToken.class);
        return userIdAndToken != null;
    }

    @Deprecated
    public void applySettings(ActivitySettings settings) {
        if (settings != null) {
            if (settings.isLeftMenu() == false) {
                isCloseDrawer();
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                UserInfo userInfo = PrefUtil.getPojo(this, UserInfo.class);
                if (userInfo == null) {
                    getUserInfo();
                }
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    // Stores the profile, then updates the drawer header on the UI thread; Volley delivers
    // responses on the main thread by default, and there runOnUiThread runs the code at once.
    private void setUserInfo(final @NonNull UserInfo userInfo) {
       PrefUtil.setPojo(this, UserInfo.class, userInfo);
       runOnUiThread(new Runnable() {
           @Override
           public void run() {
               View v = findViewById(R.id.menuHeader);
               // Views are null-checked one by one, so a layout without the header or one of its
               // children is skipped without error.
               if (v != null) {
                    v.setVisibility(View.VISIBLE);
                    AppCompatTextView userPhone = (AppCompatTextView) v.findViewById(R.id.aTvMenuUserPhone);
                    AppCompatTextView userFIO = (AppCompatTextView) v.findViewById(R.id.aTvMenuUserFIO);
                    final CircleImageView circleImageView = (CircleImageView) v.findViewById(R.id.circleImageViewLogo);

                    if (userPhone != null) userPhone.setText(userInfo.getPhoneNumber());

                    if (userFIO != null) {

                        // Null names count as empty: name "Ivan" with a null last name shows
                        // "Ivan", and both empty shows the new_user string.
                        String name = userInfo.getName() != null ? userInfo.getName() : "";
                        String lastName = userInfo.getLastName() != null ? userInfo.getLastName() : "";

                        if (name.equals("") && lastName.equals("")) {
                            userFIO.setText(getString(R.string.new_user));
                        } else if (name.equals("")) {
                            userFIO.setText(lastName);
                        } else if (lastName.equals("")) {
                            userFIO.setText(name);
                        } else {
                            userFIO.setText(name + ' ' + lastName);
                        }
                    }

                    if (circleImageView != null) {
                        // Sizes 0 and 0 tell Volley not to scale the bitmap down; with a null
                        // error listener a failed load leaves the previous image.
                        mImageRequest = new ImageRequest(userInfo.getUserImageUrl(), new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap) {
                                circleImageView.setImageBitmap(bitmap);
                            }
                        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null, null);

                        mRequestQueue.add(mImageRequest);

                    }
                }
           }
       });
    }

    /**
     * Метод получает данные профиля с сервера
     */
    public void getUserInfo() {
        // Cancels the old avatar load before fetching the profile again, so a stale image cannot
        // replace the new one.
        if (mImageRequest != null) {
            mImageRequest.cancel();
            mImageRequest = null;
        }
        // Only one profile request is in flight at a time; the field is cleared by both listeners
        // and by onStop, so a later call can start a fresh request.
        if (mRequestsUserInfo == null) {

            mRequestsUserInfo = RequestFactory
                    .reqGetUserInfo(this,
                            new Response.Listener<UserInfo>() {
                                @Override
                                public void onResponse(UserInfo response) {
                                    setUserInfo(response);
                                    mRequestsUserInfo = null;
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    mRequestsUserInfo = null;
                                }
                            });

            // Guards against RequestFactory returning no request.
            if (mRequestsUserInfo != null) {
                mRequestQueue.add(mRequestsUserInfo);
            }
        }
    }

    @Override
    protected void onPause() {
        // Location updates run only between onResume and onPause; they stop before super.onPause.
        AppLocationManager.getSharedInstance().stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLocationManager.getSharedInstance().start(this);
    }

    @Override
    protected void onStop() {
        /**
         * Удостоверимся, что приемник отключен
         */
        super.onStop();
        // Pairs with the registration in onStart.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mRegistrationBroadcastReceiver);
        /**
         * Отменяем незавершенные запросы
         */
        if (mRequestUrls != null) {
            mRequestUrls.cancel();
            mRequestUrls = null;
        }
        
        if (mRequestHeartbeat != null) {
            mRequestHeartbeat.cancel();
            mRequestHeartbeat = null;
        }

        if (mRequestsUserInfo != null) {
            mRequestsUserInfo.cancel();
            mRequestsUserInfo = null;
        }
    }

    /**
     * Показывает фрагмент, соответствующий пункту меню
     * @param itemId id menu
     */
    public void navigate(int itemId) {

        // The card screen can be opened only when the brand name equals brand_name_plazius;
        // otherwise that id matches no branch.
        Boolean originalBrand = getString(R.string.brand_name).equals(getString(R.string.brand_name_plazius));

        // Both frames are hidden first and only idShow is shown again at the end. The preview
        // branch switches idShow to the second frame, and an id no branch handles, such as
        // SKIP_PREVIEW, just leaves the main frame visible with its current fragment.
        int idShow = R.id.mainFrameForTopBarFragment;
        findViewById(idShow).setVisibility(View.GONE);
        findViewById(R.id.mainFrameForTopBarFragment2).setVisibility(View.GONE);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fragment = null;
        if (itemId == 333) {
            fragment = new CampaignFragment();
            transaction.replace(idShow, fragment);
            transaction.addToBackStack(fragment.getClass().getName());
            // A link's campaign may arrive after the app was left; it is then shown on return.
            transaction.commitAllowingStateLoss();

        } else if (itemId == R.id.circleImageViewLogo) {
            fragment = new SettingsFragment();
            transaction.replace(idShow, fragment);
            transaction.addToBackStack(fragment.getClass().getName());
            transaction.commit();
        } else if (originalBrand && itemId == R.id.menu_item_card){
            fragment = new CardFragment();
            transaction.replace(idShow, fragment);
            transaction.addToBackStack(fragment.getClass().getName());
            transaction.commit();

        } else if (itemId ==  R.id.menu_item_promo) {
            fragment = new PromoRecyclerFragment();
            transaction.replace(idShow, fragment);
            transaction.addToBackStack(fragment.getClass().getName());
            transaction.commit();

        } else if (itemId ==  Constants.LOGIN_FROM_SMS_PIN || itemId == Constants.APP_LOGIN) {
            // The whole back stack is cleared before the online screen goes in, so back cannot
            // return to the login screens.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            transaction.replace(idShow, sOnlineMainFragment);
            transaction.commit();
        } else if (itemId == R.id.menu_item_main_online) {
            // Replaced without a back-stack entry, so back does not return to the screen it
            // replaced.
            transaction.replace(idShow, sOnlineMainFragment);
            transaction.commit();
        } else if (itemId ==  R.id.menu_item_action) {
            fragment = new HistoryItemFragment();
            transaction.replace(idShow, fragment);
            transaction.addToBackStack(fragment.getClass().getName());
            transaction.commit();
        } else if (itemId == 999) {
            fragment = new DebugFragment();
            transaction.replace(idShow, fragment);
            transaction.commit();
        } else if (itemId == Constants.SHOW_PREVIEW || itemId == R.id.menu_item_preview_login || itemId == R.id.menu_item_preview) {
            fragment = new PreviewFragment();
            // Kept so onClickPreviewCloseButton can remove this fragment later.
            mPreviewFragment = (PreviewFragment) fragment;
            idShow = R.id.mainFrameForTopBarFragment2;
            transaction.addToBackStack(fragment.getClass().getName());
            transaction.replace(idShow, fragment);
            transaction.commit();
        } else if (  itemId == Constants.SKIP_PREVIEW) {
            // Для 101 ничего не делаем
        } else if (itemId == R.id.menu_item_logout)  {

            // Nothing changes until the user confirms; the negative button only dismisses the
            // dialog.
            new AlertDialog.Builder(MainActivity.this).setTitle(R.string.str_dialog_exit_title)
                    .setMessage(R.string.str_dialog_exit_message)
                    .setPositiveButton(R.string.str_dialog_exit_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // очищаем данные авторизации
                            PrefUtil.setPojo(MainActivity.this, UserIdAndToken.class, null);
                            navigate(Constants.APP_LOGOUT);
                        }
                    }).setNegativeButton(R.string.str_dialog_exit_negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();

        } else if (itemId ==  Constants.APP_LOGOUT){
            // Clears the back stack and the cached profile; the token is cleared separately, by
            // the logout dialog before it calls this branch.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            PrefUtil.setPojo(MainActivity.this, UserInfo.class, null);
            fragment = new OfflineMainFragment();
            // The tag is the class simple name, so the offline fragment can be found by tag.
            transaction.replace(idShow, fragment, OfflineMainFragment.class.getSimpleName());
            transaction.commit();
        } else if (itemId == R.id.menu_item_main_offline) {
            fragment = new OfflineMainFragment();
            transaction.replace(idShow, fragment, OfflineMainFragment.class.getSimpleName());
            transaction.commit();

        } else if (itemId ==  Constants.LOGIN_FROM_PROMOCOD|| itemId == R.id.menu_item_to_login) {
            fragment = new LoginFragment();
            transaction.addToBackStack(fragment.getClass().getName());
            transaction.replace(idShow, fragment);
            transaction.commit();

        } else if ( itemId == Constants.LOGIN_PHONE) {
            fragment = new DebugFragment();
            transaction.replace(idShow, fragment);
            transaction.addToBackStack(fragment.getClass().getName());
            transaction.commit();
        } else if (itemId == Constants.LOGIN_FROM_PHONE_NUMBER) {
            fragment = new SmsLoginFragment();
            transaction.replace(idShow, fragment);
            transaction.addToBackStack(fragment.getClass().getName());
            transaction.commit();
        } else if (itemId == R.id.aTvMenuLic) {
            fragment =  new LicFragment();
            transaction.replace(idShow, fragment);
            transaction.addToBackStack(fragment.getClass().getName());
            transaction.commit();
        } else if (itemId == R.id.menu_item_help_login || itemId == R.id.menu_item_help) {
            fragment =  new FaqFragment();
            transaction.replace(idShow, fragment);
            transaction.addToBackStack(fragment.getClass().getName());
            transaction.commit();
        }

        findViewById(idShow).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {

        System.out.println(">>>" + menuItem.getItemId());
        // Unchecks every item of the top-level menu and then checks the chosen one, so exactly one
        // shows as selected.
        for (int i = 0; i < mNavigationView.getMenu().size(); i++) {
            mNavigationView.getMenu().getItem(i).setChecked(false);
        }
        menuItem.setChecked(true);

        mDrawerLayout.closeDrawer(GravityCompat.START);
        // The id is read when the delayed runnable runs, after the drawer has had
        // DRAWER_CLOSE_DELAY_MS to close.
        mDrawerActionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                navigate(menuItem.getItemId());
            }
        }, DRAWER_CLOSE_DELAY_MS);
        // Returning true keeps the item displayed as selected.
        return true;
    }

    /**
     * Проверяет открыта ли панелька и если да стримиться ее закрыть.
     * В противном случай возвращает false, что говорит вызывающему методу, что
     * можно выполнить дальнейшие действия.
      * @return true если панелька была открыта
     */
    private boolean  isCloseDrawer() {
        boolean wasOpen = false;
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)){
            mDrawerLayout.closeDrawer(GravityCompat.START);
            wasOpen = true;
        }

        return wasOpen;
    }

    // Removes the preview and pops its back-stack entry, then marks the preview as seen and
    // selects the offline or online main screen through the drawer path, so that switch also waits
    // for the drawer delay.
    private void onClickPreviewCloseButton() {

        // Удаляем фрагмент
        if (mPreviewFragment != null) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(mPreviewFragment);
            transaction.commit();
            // popBackStack is asynchronous and runs after the removal above has been queued.
            manager.popBackStack();
        }

        if (!isLogin()){
            PrefUtil.setAppPreview(this, true);
            onNavigationItemSelected(mNavigationView.getMenu().findItem(R.id.menu_item_main_offline));
        } else  {
            PrefUtil.setAppPreview(this, true);
            onNavigationItemSelected(mNavigationView.getMenu().findItem(R.id.menu_item_main_online));
        }
    }

    /** Вызывается каждый раз, когда нажата кнопка  назад.
     *  Если пользователь залогинен, а первым остался оффлайн-фрагмент
     *  или стек пуст без онлайн-фрагмента, показываем онлайн-главную
     */
    @Override
    public void onBackPressed() {

        // Normal back handling runs only when the drawer was already closed; a press that closes
        // the drawer does nothing more.
        if (!isCloseDrawer()) {

            super.onBackPressed();
            // Back always returns to the main frame and hides the preview frame.
            findViewById(R.id.mainFrameForTopBarFragment).setVisibility(View.VISIBLE);
            findViewById(R.id.mainFrameForTopBarFragment2).setVisibility(View.GONE);
            if ((getIntent().getStringExtra(INTENT_KEY_MARKETING_CAMPAIGN) != null)) {
                super.onBackPressed();
            }
        }

        // This check runs even after a press that only closed the drawer. Example: a logged-in
        // user with an empty back stack whose first fragment is OfflineMainFragment gets the
        // online main screen.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        android.support.v4.app.Fragment firstFragment = getSupportFragmentManager().getFragments().get(0);
        Boolean firstIsOnlineFragment = firstFragment instanceof OnlineMainFragment;
        Boolean firstIsPreviewFragment = firstFragment instanceof OfflineMainFragment ;
        Boolean userLoged =PrefUtil.getPojo(this, UserIdAndToken.class) != null;
        if (userLoged && ((firstIsPreviewFragment) || ((count == 0)  && !firstIsOnlineFragment)) ) {
            navigate(R.id.menu_item_main_online);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up button behaves like back and then falls through to the default handling.
        switch(item.getItemId()) {
            // кнопка "UP"
            case android.R.id.home:
                onBackPressed();
                int id = item.getItemId();
                if (id == R.id.action_settings) {
                    return true;
                }
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Click handler matched by view id: the menu header opens settings, the preview button hides
    // its parent and closes the preview, both debug views open the drawer, and any other id shows
    // a Snackbar.
    public void onClick(final View view) {

        int id = view.getId();

        if (id == R.id.menuHeader) {
            navigate(R.id.circleImageViewLogo);
        } else if (id == R.id.previewButton) {
            View parent = (View) view.getParent();
            parent.setVisibility(View.GONE);
            onClickPreviewCloseButton();

        } else if (id == R.id.aTvMenuLic) {
            navigate(R.id.aTvMenuLic);
        } else if (id == R.id.debug1) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        } else if (id == R.id.debug2) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        } else {
            System.out.println(">>>??");
            Snackbar.make(mNavigationView, "Мы работаем над этим", Snackbar.LENGTH_LONG).show();
        }

    }

    /**
     * Проверяет доступность сервисов Google Play и при возможности
     * предлагает пользователю исправить проблему.
     * @return true если сервисы доступны
     */
    private boolean checkPlayServices() {

        boolean result;
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode == ConnectionResult.SUCCESS) {
            result = true;
        }  else {

            // The dialog appears only for errors the user can recover from; the result is false
            // either way, so this launch does not register for push even if the user fixes the
            // problem.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))  {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            result = false;
        }
        return result;
    }

    /**
     * Если нам пришел DeepLink без кампании то мы должны распарсить
     * Редиректы со ссылок.
     */
    private class GetUrlParamsTask extends AsyncTask<String, Void, URL> {

        /**
         * Opening a connection and its input stream makes URLConnection follow the link's
         * redirects, so getURL then returns the URL the chain ended at.
         */
        @Override
        protected URL doInBackground(String... urls) {
            URL finalUrl = null;
            try {
                URL url = new URL(urls[0]);
                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                finalUrl = urlConnection.getURL();
                inputStream.close();
            } catch (Exception e) {
                // Ошибку игнорируем, возвращаем то, что успели получить
            }
            // Null when the connection failed before getURL was reached, for example when the host
            // cannot be reached.
            return finalUrl;
        }

        @Override
        protected void onPostExecute(URL url) {
            // No final URL, or a final URL without a campaign id, only dismisses the wait dialog;
            // otherwise openCampaign keeps it open until its own callbacks cancel it.
            if (url == null) {
                mWaitDialog.cancel();
            } else {
                Uri uri = Uri.parse(url.toString());
                String campaignId = uri.getQueryParameter(KEY_CAMPAIGN_ID);
                String referrerId = uri.getQueryParameter(KEY_REFERRER_ID);

                if (campaignId == null) {
                    mWaitDialog.cancel();
                } else {
                    UtmSourceKey sourceKey = getUtmKey(uri);
                    openCampaign(campaignId, sourceKey, referrerId);
                }
            }
        }
    }
}
