/*
 * Shows a paged list of marketing campaigns fetched with Volley, and lets the user open a
 * campaign's detail screen or buy it through the base class. Pages of 40 are loaded from offset 0
 * on first setup, on every resume and on each location update, and further pages load when
 * scrolling reaches the last item. mTryDownload keeps scrolling from starting a new page while one
 * is loading. The chosen campaign is shared with the base class through mCampaign and handed to
 * CampaignFragment through PrefUtil storage. After a purchase, a bought copy is inserted into the
 * list before the detail screen opens.
 */
package ru.lorlalor.core.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import ru.lorlalor.core.AppUtils;
import ru.lorlalor.core.ContextSingleton;
import ru.lorlalor.core.PrefUtil;
import ru.lorlalor.core.R;
import ru.lorlalor.core.helpers.AppLocationManager;
import ru.lorlalor.core.network.requst.RequestFactory;
import ru.lorlalor.core.network.requst.pojo.BuyingCampaignResult;
import ru.lorlalor.core.network.requst.pojo.CampaignParam;
import ru.lorlalor.core.network.requst.pojo.LocationParam;
import ru.lorlalor.core.network.requst.pojo.MarketingCampaigWitnOrganization;
import ru.lorlalor.core.network.requst.pojo.MarketingCampaign;
import ru.lorlalor.core.network.requst.pojo.UserIdAndToken;
import ru.lorlalor.core.widget.CampaingView;
import ru.lorlalor.core.widget.GetOnAdapterItemClick;
import ru.lorlalor.core.widget.OnAdapterItemClick;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
public class CampaignRecyclerFragment extends BuyCampaignBaseFragment {
    /**
     * Preference key for a boolean flag: when it is true on resume, the list is replaced with an
     * empty adapter before reloading.
     */
    public static final String KEY_NEW_COUPON = "ru.lorlalor.core.fragment.CampaignRecyclerFragment.KEY_NEW_COUPON";
    public static final String KEY_CAMPAIGN_BUY_ID = "ru.lorlalor.core.fragment.CampaignRecyclerFragment.KEY_CAMPAIGN_BUY_ID";

    /**
     * Action string used both by the receiver's filter in onResume and by the broadcast sent when
     * the marked campaign is tapped.
     */
    private static final String PUSH_BRO = "PUSH_BRO";

    /**
     * The fragment argument representing the page number for the fragment.
     */
    private static final String ARG_PAGE = "ARG_PAGE";

    /**
     * Filter code sent with every list request, with the page size below; the offset of the next
     * page is the current item count.
     */
    private static final int FILTER_DOWNLOAD = 0;
    private static final int LIMIT_DOWNLOAD = 40;

    /**
     * Taken from the container when the view is first inflated; used for preferences, receiver
     * registration, the wait dialog and the request queue.
     */
    private Context mContext;
    private BroadcastReceiver mBroadcastReceiver;
    private Observer mLocationObserver;


    public RecyclerView mRecyclerView;
    public SimpleStringRecyclerViewAdapter mAdapter;
    private ProgressBar mProgressBar;
    private AlertDialog mWaitDialog;
    private LinearLayoutManager mLinerLayoutManager;
    /**
     * Holds only the most recent list request, so a location update or onPause can cancel it.
     */
    private Request mRequestDownloadCampaign;
    /**
     * Set while a page request is in flight. An empty or null response leaves it set, so scrolling
     * stops asking for more pages until another load clears it.
     */
    private boolean mTryDownload;

    /**
     * Campaign id from the extras of the last PUSH_BRO broadcast; it stays null until one with
     * extras arrives.
     */
    private String mIdMc;
    /**
     * Mandatory constructor for instantiating the fragment.
     */
    public CampaignRecyclerFragment() {
    }

    /**
     * Builds the fragment with the page number stored in its arguments under ARG_PAGE.
     */
    public static CampaignRecyclerFragment newInstance(int page) {
        CampaignRecyclerFragment fragment = new CampaignRecyclerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // A fragment returning from the back stack reuses the view it already built. The broadcast
        // receiver is created only on the first inflate. A fragment restored from state is a new
        // instance and inflates its own.
        if (mView != null) {
            view = mView;
        } else {
            mContext = container.getContext();
            view= mView = inflater.inflate(R.layout.fragment_recycler, container, false);
            // Keeps only the campaign id; an intent without extras leaves mIdMc as it was.
            this.mBroadcastReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null && intent.getExtras() != null) {
                        mIdMc = intent.getExtras().getString("idMarketingCampaign");
                    }
                }
            };
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view;
        if (mView == null) {
            mTryDownload = true;
            view=mView=getView();
        } else {
            view = mView;
        }

        // The recycler is set up once per view. The location observer below is recreated on every
        // call and replaces the one added before.
        if (mRecyclerView == null) {
            mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
            mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            setupRecyclerView(mRecyclerView);
        }

        final WeakReference<CampaignRecyclerFragment> weakThis = new WeakReference<>(this);
        // Removes the previous observer before a new one is added, so repeated calls keep a single
        // registration; on the first call the field is still null.
        AppLocationManager.getSharedInstance().deleteObserver(mLocationObserver);
        mLocationObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                CampaignRecyclerFragment thiz = weakThis.get();
                if (thiz != null) {
                    // Each location update replaces the adapter with an empty one and reloads from
                    // offset 0. A page still loading for the old place is cancelled first.
                    if (mRequestDownloadCampaign != null) {
                        mRequestDownloadCampaign.cancel();
                    }
                    setupAdapter(mRecyclerView);
                    toDownloadListCampaign(LIMIT_DOWNLOAD, 0, FILTER_DOWNLOAD, false);
                }
            }
        };
        AppLocationManager.getSharedInstance().addObserver(mLocationObserver);
    }


    /**
     * метод вызывается после удачной покупки!!
     * @param response
     */
    @Override
    protected void onPaymentSuccess(BuyingCampaignResult response) {

        // Builds new wrapper and campaign objects from mCampaign, then marks the inner one as type
        // 2 with a count of 1, so the list gets its own entry for the bought coupon.
        MarketingCampaigWitnOrganization mcwoClone=new MarketingCampaigWitnOrganization(mCampaign);
        MarketingCampaign mcClone=new MarketingCampaign(mCampaign.getMarketingCampaign());
        mcClone.setType(2);
        mcClone.setCount(1);
        mcwoClone.setMarketingCampaign(mcClone);

        // Scans in order and inserts the copy before the first entry that is not type 2, or before
        // the first type-2 entry at a distance greater than or equal to the copy's. This keeps
        // type-2 entries first, sorted by distance. Example: [type 2 at 100, type 2 at 500, type
        // 1] with the copy at 300 puts it at index 1.
        List<MarketingCampaigWitnOrganization> campaigns = this.mAdapter.getmValues();
        int usedPos = -1;
        for (MarketingCampaigWitnOrganization campaign : campaigns) {
            if(campaign.getMarketingCampaign().getType() != 2) {
                // The list is changed inside the loop, so the break right after the insert is
                // needed to stop iteration before the list is read again.
                campaigns.add(campaigns.indexOf(campaign),mcwoClone);
                // The index found is that of the entry pushed down by the insert; only whether it
                // is -1 is used below.
                usedPos = campaigns.indexOf(campaign);
                break;
            }else if(campaign.getOrganization().getDistance() >= mcwoClone.getOrganization().getDistance()) {
                campaigns.add(campaigns.indexOf(campaign),mcwoClone);
                usedPos = campaigns.indexOf(campaign);
                break;
            }
        }

        // No slot found: the list is empty, or every entry is type 2 and closer than the copy, so
        // the copy goes last.
        if(usedPos==-1){
            campaigns.add(mcwoClone);
        }
        mAdapter.notifyDataSetChanged();

        PrefUtil.setPojo(this.mContext, MarketingCampaigWitnOrganization.class, mcwoClone);//кладем купленную кампанию в хранилище которое будем читать из CampaignFragment

        // Opens the detail screen in place of this list and keeps this fragment on the back stack,
        // so going back returns to the list.
        addFragment(new CampaignFragment(), true, false);
    }

    /**
     * Needs setupRecyclerView to have built mWaitDialog first. Cancelling before showing dismisses
     * any dialog that is already up. A position outside the list makes getValueAt throw.
     */
    public void buyCampaignByPos(int pos) {
        mCampaign = mAdapter.getValueAt(pos);
        mWaitDialog.cancel();
        mWaitDialog.show();
    }

    /**
     * Always starts from a new empty list, so any loaded items are dropped. Each caller then
     * reloads page 0: the location observer and setupRecyclerView do so directly, and onResume
     * does so after its call.
     */
    private void setupAdapter(RecyclerView recyclerView) {
        List<MarketingCampaigWitnOrganization> marketingCampaignWithOrganization = new ArrayList<MarketingCampaigWitnOrganization>();;

        mAdapter = new SimpleStringRecyclerViewAdapter(getActivity(), marketingCampaignWithOrganization);
        mAdapter.setOnAdapterItemClick(new OnAdapterItemClick() {
            @Override
            public void onAdapterItemClick(View v, int adapterPos) {
                mCampaign = mAdapter.getValueAt(adapterPos);
                // Only a tap on the campaign whose id matches mIdMc sends PUSH_BRO, with no
                // extras, so the receiver leaves mIdMc unchanged.
                if(mCampaign != null && mCampaign.getMarketingCampaign().getId().equals(mIdMc)){
                    mContext.sendBroadcast(new Intent(PUSH_BRO));
                }

                int id = v.getId();
                // The buy button goes to the base class confirmation with the view's tag. Any
                // other click on a loaded item, on the card or its show button, stores the
                // campaign for CampaignFragment and opens it.
                if (id == R.id.buttonByCampaign) {
                    showBuyConfirmationDialog(v.getTag());
                } else if (mCampaign != null) {
                    PrefUtil.setPojo(mContext, MarketingCampaigWitnOrganization.class, mCampaign);
                    addFragment(new CampaignFragment(), true, false);
                }

            }
        });
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * The layout manager is set before the adapter, and chekToDownload depends on it to find the
     * last visible row. The first page load starts here, before the scroll listener exists.
     */
    private void setupRecyclerView(@NonNull RecyclerView recyclerView) {
        mLinerLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(mLinerLayoutManager);

        setupAdapter(recyclerView);
        toDownloadListCampaign(LIMIT_DOWNLOAD, 0, FILTER_DOWNLOAD, false);
        // 10 dp gap between cards, applied by SpacesItemDecoration.
        int spaceSize = AppUtils.dpToPx(recyclerView.getContext(), 10);
        recyclerView.addItemDecoration(new SpacesItemDecoration(spaceSize));

        mTryDownload = false;
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Each scroll event checks whether the end of the list is visible and, if so,
                // loads the next page.
                chekToDownload();
            }
        });

        // Spinner for the wait dialog, padded 16 dp at the bottom; the dialog is only shown by
        // buyCampaignByPos.
        ProgressBar dialogProgress = new ProgressBar(mContext);
        dialogProgress.setPadding(0, 0, 0, AppUtils.dpToPx(mContext, 16));

        mWaitDialog = new AlertDialog.Builder(mContext)
                .setView(dialogProgress)
                .setMessage(R.string.str_dialog_campaing_wait_message)
                .create();
    }


    @Override
    public void addFragment(@NonNull Fragment addingFragment, boolean isBack, boolean isClear) {
        // With isClear, the whole back stack is popped first. The new fragment then replaces the
        // content of mainFrameForTopBarFragment, and with isBack the back-stack entry is named
        // after its class.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (isClear) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.mainFrameForTopBarFragment, addingFragment);
            if (isBack) {
                ft.addToBackStack(addingFragment.getClass().getName());
            }
            ft.commit();
        }
    }


    /**
     * Requests one page of size limit starting at offset. An offset of 0 replaces the list and any
     * other offset appends to it. Every caller passes LIMIT_DOWNLOAD and FILTER_DOWNLOAD, and only
     * onResume asks for inactive campaigns.
     */
    private void toDownloadListCampaign(int limit, final int offset, final int filter, final boolean showInactive) {
        mProgressBar.setVisibility(View.VISIBLE);
        mTryDownload = true;

        CampaignParam campaignParam = new CampaignParam();
        // Without a stored user id and token, no request is sent, the download flag is cleared and
        // the progress bar hidden.
        UserIdAndToken userIdAndToken = PrefUtil.getPojo(mContext, UserIdAndToken.class);
        if (userIdAndToken != null) {
            campaignParam.setUserId(userIdAndToken.getUserId());
            campaignParam.setUserToken(userIdAndToken.getToken());
            campaignParam.setLimit(limit);
            campaignParam.setOffset(offset);
            campaignParam.setFilter(filter);
            campaignParam.setShowInactive(showInactive);
            Location location = AppLocationManager.getSharedInstance().getLocation();
            // With no known location, 0.0, 0.0 is sent as the position; the beacon list is always
            // sent empty.
            double lat = (location == null) ? 0.0 : location.getLatitude();
            double lng = (location == null) ? 0.0 : location.getLongitude();
            LocationParam locParam = new LocationParam(lat, lng);
            locParam.setBeacons(new ArrayList<>());
            campaignParam.setLocation(locParam);
            // The request is stored before it is queued, so onPause or a location update can
            // cancel it while it runs.
            mRequestDownloadCampaign = RequestFactory.reqGetListCampaign
                    (campaignParam, new Response.Listener<List<MarketingCampaigWitnOrganization>>() {
                        @Override
                        public void onResponse(List<MarketingCampaigWitnOrganization> response) {
                            // The progress bar is hidden on any response, even an empty one.
                            mProgressBar.setVisibility(View.GONE);
                            Log.e("1 - CampaignRecycler", "reqGetListCampaign onResponse");
                            if (response != null && response.size() > 0) {
                                for (int i = 0; i < response.size(); i++) {
                                    MarketingCampaigWitnOrganization mcwo = response.get(i);
                                    System.out.println(">>>MCWO:" + mcwo.getMarketingCampaign().getId() + ";" + mcwo.getMarketingCampaign().getCount() + ";" + mcwo.getMarketingCampaign().getPrice());
                                }
                                // the first page replaces the list, later pages are appended
                                if (offset == 0) {
                                    mAdapter.getmValues().clear();
                                }
                                mAdapter.getmValues().addAll(response);
                                mAdapter.notifyDataSetChanged();
                                mTryDownload = false;
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On an error the list is left as it was, and clearing the flag lets
                            // the next scroll retry.
                            mProgressBar.setVisibility(View.GONE);
                            mTryDownload = false;
                        }
                    });
            // Requests go through the queue held by ContextSingleton.
            ContextSingleton.getInstance(mContext).getRequestQueue().add(mRequestDownloadCampaign);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mTryDownload = false;
        }
    }

    private void chekToDownload() {
        // findLastVisibleItemPosition returns -1 on an empty list, so both values are 0 and an
        // empty list also triggers a load at offset 0. Example: with 40 items and row 39 visible,
        // lastVisible is 40, which equals the count, so the next request uses offset 40.
        int lastVisible = mLinerLayoutManager.findLastVisibleItemPosition() + 1;
        int itemCount = mRecyclerView.getAdapter().getItemCount();
        if (itemCount == lastVisible && !mTryDownload) {
            toDownloadListCampaign(LIMIT_DOWNLOAD, itemCount, FILTER_DOWNLOAD, false);

        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The new-coupon flag is consumed once: it is reset before the list is rebuilt, so later
        // resumes do not rebuild again.
        if(PrefUtil.getBoolean(mContext, KEY_NEW_COUPON)){
            PrefUtil.setBoolean(mContext, KEY_NEW_COUPON, false);
            Log.e("CampaignRecycler", "NEW_COUPON!");
            setupAdapter(mRecyclerView);
        }

        // Registered on each resume and unregistered in onPause, so broadcasts are only received
        // while the fragment is in the foreground.
        if(mBroadcastReceiver!=null){
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(PUSH_BRO));
        }

        // Every resume reloads the first page, replacing what was shown, and this is the only load
        // that asks for inactive campaigns.
        toDownloadListCampaign(LIMIT_DOWNLOAD, 0, FILTER_DOWNLOAD, true);
    }

    @Override
    public void onPause() {
        if(mBroadcastReceiver!=null){
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
        // After this the field is null, so a later location update skips the cancel and just
        // reloads.
        if (mRequestDownloadCampaign != null) {
            mRequestDownloadCampaign.cancel();
            mRequestDownloadCampaign = null;
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops location updates from reloading the list once the fragment is destroyed.
        AppLocationManager locationManager = AppLocationManager.getSharedInstance();
        locationManager.deleteObserver(mLocationObserver);
        mLocationObserver = null;
        super.onDestroy();
    }

    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int mSpace;

        public SpacesItemDecoration(int space) {
            this.mSpace = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            // Adds mSpace above every item except the one at position 0, so the gap appears only
            // between cards. With 10 dp, item 1 onward gets the top offset.
            int posView = parent.getChildAdapterPosition(view);
            if(posView != 0 && posView != parent.getAdapter().getItemCount()) {
                outRect.top = mSpace;
            }
        }
    }

    /**
     * Holds the list itself, not a copy. The fragment changes it through getmValues and must call
     * notifyDataSetChanged afterwards.
     */
    public static class SimpleStringRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder> implements GetOnAdapterItemClick {

        private List<MarketingCampaigWitnOrganization> mValues;
        private OnAdapterItemClick onAdapterItemClick;

        public MarketingCampaigWitnOrganization getValueAt(int position) {
            return mValues.get(position);
        }

        @Override
        public OnAdapterItemClick getOnAdapterItemClick() {
            return onAdapterItemClick;
        }

        public void setOnAdapterItemClick(OnAdapterItemClick mOnAdapterItemClick) {
            this.onAdapterItemClick = mOnAdapterItemClick;
        }

        /**
         * The card, its show button and its buy button share one listener. The adapter's click
         * handler is read at click time, so a handler set after the holder was created still
         * applies.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final CampaingView mCampaingView;
            private GetOnAdapterItemClick mGeterAdapter;

            public ViewHolder(CampaingView campaingView, GetOnAdapterItemClick geterAdapter) {
                super(campaingView);
                this.mGeterAdapter = geterAdapter;
                this.mCampaingView = campaingView;
                this.mCampaingView.setOnClickListener(this);
                this.mCampaingView.getmButtonShow().setOnClickListener(this);
                this.mCampaingView.getmButtonBy().setOnClickListener(this);
            }


            @Override
            public void onClick(View v) {
                OnAdapterItemClick onAdapterItemClick= mGeterAdapter.getOnAdapterItemClick();
                // A tap while the list is being refreshed has no position yet and is passed over.
                if (onAdapterItemClick != null && this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    onAdapterItemClick.onAdapterItemClick(v, this.getAdapterPosition());
                }
            }
        }

        /**
         * The list is kept by reference, so later changes made through getmValues are what the
         * adapter shows.
         */
        public SimpleStringRecyclerViewAdapter(Context context, List<MarketingCampaigWitnOrganization> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Each holder gets a new CampaingView built in code, with no layout inflation.
            CampaingView campaingView = new CampaingView(parent.getContext());
            return new ViewHolder(campaingView, this);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            MarketingCampaigWitnOrganization marketingCampaignWithOrganization = mValues.get(position);
            // The view fills itself from the campaign at this position, and each rebind replaces
            // the data of a recycled view.
            holder.mCampaingView.bindData(marketingCampaignWithOrganization);
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public List<MarketingCampaigWitnOrganization> getmValues() {
            return mValues;
        }
    }
}
