package ru.lorlalor.core.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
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
import ru.lorlalor.core.network.requst.pojo.CampaignParam;
import ru.lorlalor.core.network.requst.pojo.LocationParam;
import ru.lorlalor.core.network.requst.pojo.MarketingCampaigWitnOrganization;
import ru.lorlalor.core.network.requst.pojo.UserIdAndToken;
import ru.lorlalor.core.widget.CampaingView;
import ru.lorlalor.core.widget.GetOnAdapterItemClick;
import ru.lorlalor.core.widget.OnAdapterItemClick;

public class PromoRecyclerFragment extends BaseFragment {

    private static final String ARG_PAGE = "ARG_PAGE";
    /**
     * Preference flag read in onResume: when set, it is cleared and the list reloads from offset
     * 0.
     */
    private static final String KEY_NEW_COUPON = "ru.lorlalor.mobile.fragment.PromoRecyclerFragment.KEY_NEW_COUPON";

    /**
     * Page size for every request; because the next offset is the current item count, the second
     * page asks for items from 40 on.
     */
    private static final int LIMIT_DOWNLOAD = 40;
    private static final int FILTER_DOWNLOAD = 0;

    /**
     * True from the start of a load until it succeeds with items, fails, or finds no user; while
     * true, chekToDownload starts nothing. An empty page leaves it true, so further scrolling asks
     * for no more pages.
     */
    private boolean mTryDownload;

    private Context mContext;
    private RecyclerView mRecyclerView;

    /**
     * Last tapped campaign, written to preferences before CampaignFragment is added.
     */
    protected MarketingCampaigWitnOrganization mCampaign;

    private LinearLayoutManager mLinerLayoutManager;
    private SimpleStringRecyclerViewAdapter mAdapter;

    private ProgressBar mProgressBar;
    private AppCompatTextView mRetryText;
    private Request mRequestDownloadCampaign;

    /**
     * Campaign id from the latest PUSH_BRO broadcast received while resumed; null until one
     * arrives.
     */
    private String mIdMc;
    private static final String ID_MARKETING_CAMPAIGN = "idMarketingCampaign";
    private static final String PUSH_BRO = "PUSH_BRO";
    private BroadcastReceiver mBroadcastReceiver;
    private Observer mLocationObserver;

    public static PromoRecyclerFragment newInstance(int page) {
        PromoRecyclerFragment fragment = new PromoRecyclerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    public PromoRecyclerFragment() {
        mSettings.setToolbarShadow(true)
                .setToolBar(true)
                .setBackArrow(true)
                .setTitle(R.string.str_title_fragment_promo);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = container.getContext();
        mView = inflater.inflate(R.layout.fragment_recycler, container, false);

        // Created here but registered only from onResume to onPause, so ids are recorded only
        // while the fragment is resumed.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getExtras() != null) {
                    mIdMc = intent.getExtras().getString(ID_MARKETING_CAMPAIGN);
                }
            }
        };
        return getBarLayout(inflater, container, R.layout.fragment_action_bar, mView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mView == null) {
            mTryDownload = true;
            mView = getView();
        }
        mRetryText = (AppCompatTextView) mView.findViewById(R.id.retryText);
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.recyclerview);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.progressBar);

        // Must follow the three lookups above, because it starts a load that toggles mProgressBar
        // and mRetryText and sets the layout manager chekToDownload reads.
        setupRecyclerView(mRecyclerView);
        // Installs a second empty adapter; the pending first load still fills it, since its
        // listener reads the mAdapter field only when the response arrives.
        setupAdapter(mRecyclerView);

        final WeakReference<PromoRecyclerFragment> weakThis = new WeakReference<>(this);
        // The shared manager keeps this observer until onDestroy removes it, or until a view made
        // again replaces it here. The update is ignored once the weak reference no longer resolves.
        AppLocationManager.getSharedInstance().deleteObserver(mLocationObserver);
        mLocationObserver = new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                PromoRecyclerFragment thiz = weakThis.get();
                if (thiz != null) {
                    // Offset 0 makes the response replace the list instead of appending to it. A
                    // page still loading for the old place is cancelled first.
                    if (mRequestDownloadCampaign != null) {
                        mRequestDownloadCampaign.cancel();
                    }
                    toDownloadListCampaign(LIMIT_DOWNLOAD, 0, FILTER_DOWNLOAD, false);
                }
            }
        };
        AppLocationManager locationManager = AppLocationManager.getSharedInstance();
        locationManager.addObserver(mLocationObserver);
    }

    /**
     * The adapter's list starts empty and is filled in place by the load callbacks through
     * getmValues.
     */
    private void setupAdapter(RecyclerView recyclerView) {
        List<MarketingCampaigWitnOrganization> list = new ArrayList<>();
        mAdapter = new SimpleStringRecyclerViewAdapter(getActivity(), list);
        mAdapter.setOnAdapterItemClick(new OnAdapterItemClick() {
            @Override
            public void onAdapterItemClick(View v, int adapterPos) {
                mCampaign = mAdapter.getValueAt(adapterPos);
                // mIdMc null makes equals false, so PUSH_BRO is sent only for the campaign a
                // broadcast named.
                if (mCampaign != null && mCampaign.getMarketingCampaign().getId().equals(mIdMc)) {
                    mContext.sendBroadcast(new Intent(PUSH_BRO));
                }
                if (mCampaign != null) {
                    PrefUtil.setPojo(mContext, MarketingCampaigWitnOrganization.class, mCampaign);
                    addFragment(new CampaignFragment(), true, false);
                }
            }
        });
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * The first page (offset 0) is requested here, after the layout manager is in place.
     */
    private void setupRecyclerView(RecyclerView recyclerView) {
        mLinerLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(mLinerLayoutManager);
        setupAdapter(recyclerView);
        toDownloadListCampaign(LIMIT_DOWNLOAD, 0, FILTER_DOWNLOAD, false);

        // Gap between cards: 10 dp converted to pixels for this screen's density.
        int dividers = AppUtils.dpToPx(recyclerView.getContext(), 10);
        recyclerView.addItemDecoration(new SpacesItemDecoration(dividers));

        // Every scroll checks whether the last item is visible and a next page is due.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                chekToDownload();
            }
        });
        ProgressBar progressBar = new ProgressBar(mContext);
        progressBar.setPadding(0, 0, 0, AppUtils.dpToPx(mContext, 16));
    }

    /**
     * limit is the page size, offset is the index of the first item wanted, and showInactive sets whether
     * inactive campaigns are included. The current location goes with the request, and the beacon
     * list is always empty.
     */
    private void toDownloadListCampaign(int limit, int offset, int filter, boolean showInactive) {
        mProgressBar.setVisibility(View.VISIBLE);
        mRetryText.setVisibility(View.GONE);
        mTryDownload = true;
        CampaignParam campaignParam = new CampaignParam();
        UserIdAndToken userIdAndToken = PrefUtil.getPojo(mContext, UserIdAndToken.class);

        // With no stored id and token no request is made; the spinner is hidden and mTryDownload
        // cleared so a later scroll can try again.
        if (userIdAndToken == null) {
            mProgressBar.setVisibility(View.GONE);
            mTryDownload = false;
            return;
        }
        campaignParam.setUserId(userIdAndToken.getUserId());
        campaignParam.setUserToken(userIdAndToken.getToken());
        campaignParam.setLimit(limit);
        campaignParam.setOffset(offset);
        campaignParam.setFilter(filter);
        campaignParam.setShowInactive(showInactive);

        // Without a location fix, latitude and longitude are sent as 0.
        Location location = AppLocationManager.getSharedInstance().getLocation();
        double lat = location == null ? 0 : location.getLatitude();
        double lon = location == null ? 0 : location.getLongitude();

        LocationParam locationParam = new LocationParam(lat, lon);
        locationParam.setBeacons(new ArrayList<>());
        campaignParam.setLocation(locationParam);

        // Kept in a field so onPause and location updates can cancel it.
        mRequestDownloadCampaign = RequestFactory.reqGetSavedListCampaign(campaignParam,
                new Response.Listener<List<MarketingCampaigWitnOrganization>>() {
                    @Override
                    public void onResponse(List<MarketingCampaigWitnOrganization> response) {
                        mProgressBar.setVisibility(View.GONE);
                        Log.e("1 - CampaignRecycler", "reqGetListCampaign onResponse");
                        if (response != null && response.size() > 0) {
                            for (int i = 0; i < response.size(); i++) {
                                MarketingCampaigWitnOrganization marketingCampaigWitnOrganization = response.get(i);
                            }
                            // A reload clears first, so after 80 items a location change leaves
                            // only the new first page.
                            if (offset == 0) {
                                mAdapter.getmValues().clear();
                            }
                            mAdapter.getmValues().addAll(response);
                            mAdapter.notifyDataSetChanged();
                            mTryDownload = false;
                        } else if (mAdapter.getItemCount() == 0) {
                           mRetryText.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mProgressBar.setVisibility(View.GONE);
                        mTryDownload = false;
                        // A failed load keeps the items already shown; the retry text appears only
                        // over an empty list.
                        if (mAdapter.getItemCount() == 0) {
                            mRetryText.setVisibility(View.VISIBLE);
                        }
                    }
                }
        );
        ContextSingleton.getInstance(mContext).getRequestQueue().add(mRequestDownloadCampaign);
    }

    /**
     * Asks for the next page once the last item is on screen. For example, with 40 items and
     * position 39 last visible, 39 + 1 equals 40, so offset 40 is requested. With no items the
     * layout manager reports -1, giving 0 = 0, which requests offset 0.
     */
    private void chekToDownload() {
        int lastVisible = mLinerLayoutManager.findLastVisibleItemPosition() + 1;
        int offset = mRecyclerView.getAdapter().getItemCount();
        if (offset == lastVisible) {
            if (!mTryDownload) {
                toDownloadListCampaign(LIMIT_DOWNLOAD, offset, FILTER_DOWNLOAD, false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before reloading, so one set flag causes one reload.
        if (PrefUtil.getBoolean(mContext, KEY_NEW_COUPON)) {
            PrefUtil.setBoolean(mContext, KEY_NEW_COUPON, false);
            Log.e("CampaignRecycler", "NEW_COUPON!");
            toDownloadListCampaign(LIMIT_DOWNLOAD, 0, FILTER_DOWNLOAD, false);
        }
        if (mBroadcastReceiver != null) {
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(PUSH_BRO));
        }
        if (mTryDownload && mRequestDownloadCampaign == null) {
            // The load cut by onPause is over: its spinner goes, and the list's end asks again.
            mProgressBar.setVisibility(View.GONE);
            mTryDownload = false;
            chekToDownload();
        }
    }

    @Override
    public void onPause() {
        if (mBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
        // Volley delivers nothing to a cancelled request, so mTryDownload stays true; nulling the
        // field lets onResume spot that and reset it.
        if (mRequestDownloadCampaign != null) {
            mRequestDownloadCampaign.cancel();
            mRequestDownloadCampaign = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Removes this fragment's observer from the shared manager so location updates stop
        // reaching it.
        AppLocationManager locationManager = AppLocationManager.getSharedInstance();
        locationManager.deleteObserver(mLocationObserver);
        mLocationObserver = null;
        super.onDestroy();
    }

    /**
     * Adds mSpace above each item except the first, so gaps fall only between cards.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int mSpace;

        public SpacesItemDecoration(int space) {
            this.mSpace = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int posView = parent.getChildAdapterPosition(view);
            // Position 0 gets no top offset; for three items, positions 1 and 2 each get mSpace.
            if (posView != 0 && posView != parent.getAdapter().getItemCount()) {
                outRect.top = mSpace;
            }
        }
    }

    /**
     * Holds a list that callers change directly through getmValues; item clicks are forwarded to
     * the listener set with setOnAdapterItemClick.
     */
    public static class SimpleStringRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder>
            implements GetOnAdapterItemClick {

        private OnAdapterItemClick onAdapterItemClick;
        private List<MarketingCampaigWitnOrganization> mValues;

        public SimpleStringRecyclerViewAdapter(
                Context context, List<MarketingCampaigWitnOrganization> items) {
            mValues = items;
        }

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

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder gets a new CampaingView; viewType is not used.
            final CampaingView campaignView = new CampaingView(parent.getContext());
            return new ViewHolder(campaignView, this);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            MarketingCampaigWitnOrganization mcwo = mValues.get(position);
            holder.mCampaingView.bindData(mcwo);
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Returns the live list, so any change must be followed by notifyDataSetChanged.
         */
        public List<MarketingCampaigWitnOrganization> getmValues() {
            return mValues;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final CampaingView mCampaingView;
            private GetOnAdapterItemClick mGeterAdapter;

            public ViewHolder(CampaingView campaignView, GetOnAdapterItemClick geterAdapter) {
                super(campaignView);
                mGeterAdapter = geterAdapter;
                mCampaingView = campaignView;
                // A tap on the card or on its show button goes through the same onClick.
                mCampaingView.setOnClickListener(this);
                mCampaingView.getmButtonShow().setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The listener is read from the adapter at tap time, so a listener set after the
                // holder was made is still used.
                OnAdapterItemClick onAdapterItemClick = mGeterAdapter.getOnAdapterItemClick();
                // A tap while the list is being refreshed has no position yet and is passed over.
                if (onAdapterItemClick != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    onAdapterItemClick.onAdapterItemClick(v, getAdapterPosition());
                }
            }

        }
    }
}
