/*
 * Shows a paged list of wallet items near the device's location and opens a detail screen for the
 * tapped item. The first page of 40 is requested when the activity is created. Each scroll checks
 * whether the last visible row is the last loaded one and, if no load is underway, asks for the
 * next 40 starting at the running count of loaded items. A location observer registered with the
 * shared location manager empties the list and starts again from offset zero, and it is removed in
 * onDestroy. Responses append to the adapter's own list, and any pending request is cancelled on
 * pause.
 */
package ru.lorlalor.core.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import ru.lorlalor.core.network.requst.pojo.GeoListParam;
import ru.lorlalor.core.network.requst.pojo.Network;
import ru.lorlalor.core.network.requst.pojo.OrganizationWithWallet;
import ru.lorlalor.core.network.requst.pojo.UserIdAndToken;
import ru.lorlalor.core.network.requst.pojo.WalletListItem;
import ru.lorlalor.core.widget.BesideView;
import ru.lorlalor.core.widget.GetOnAdapterItemClick;
import ru.lorlalor.core.widget.OnAdapterItemClick;

public class BesideRecyclerFragment extends Fragment {

    /**
     * Bundle key for the page number passed to newInstance.
     */
    private static final String ARG_PAGE = "ARG_PAGE";
    /**
     * Page size: each request asks for at most this many items.
     */
    private static final int LIMIT_DOWNLOAD = 40;

    private View mFragmentView;
    private RecyclerView mRecyclerView;
    private Context mContext;
    private ProgressBar mProgressBar;
    private TextView mTxtPlaceholder;
    private LinearLayoutManager mLinerLayoutManager;
    private SimpleStringRecyclerViewAdapter mAdapter;
    /**
     * Count of items appended from responses so far. It is both the offset of the next request and
     * the value that the last visible position plus one must reach to trigger that request.
     */
    private int mOffset;
    private Request mRequestDownladBeside;
    /**
     * True from the start of a request until it succeeds with items or fails; while it is true,
     * scrolling starts no new request.
     */
    private boolean mTryDownload;
    /**
     * Kept so the same instance can be removed from the shared manager later.
     */
    private Observer mLocationObserver;

    /**
     * Puts the page number in the arguments bundle, which the fragment framework restores when it
     * recreates the fragment.
     */
    public static BesideRecyclerFragment newInstance(int page) {
        BesideRecyclerFragment fragment = new BesideRecyclerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Taken from the container and later used for preferences and the request queue.
        mContext = container.getContext();
        mFragmentView = inflater.inflate(R.layout.fragment_recycler, container, false);
        return mFragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRecyclerView = (RecyclerView) mFragmentView.findViewById(R.id.recyclerview);
        mProgressBar = (ProgressBar) mFragmentView.findViewById(R.id.progressBar);
        mTxtPlaceholder = (TextView) mFragmentView.findViewById(R.id.txtPlaceholder);
        // setupRecyclerView starts the first request, which shows the progress bar, so the views
        // must be found before this call.
        setupRecyclerView(mRecyclerView);

        final WeakReference<BesideRecyclerFragment> weakThis =  new WeakReference<>(this);
        // A view recreated from the back stack runs this again: the earlier observer goes first.
        AppLocationManager.getSharedInstance().deleteObserver(mLocationObserver);
        // On each location change the list is replaced by an empty adapter and reloaded from
        // offset 0; a page still loading for the old location is cancelled.
        mLocationObserver =  new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                BesideRecyclerFragment thiz = weakThis.get();
                // Once the fragment has been collected, location updates are ignored.
                if (thiz == null) return;
                if (mRequestDownladBeside != null) mRequestDownladBeside.cancel();
                setupAdapter(mRecyclerView);
                mOffset = 0;
                toDownloadListBeside(LIMIT_DOWNLOAD, 0);
            }
        };
        AppLocationManager.getSharedInstance().addObserver(mLocationObserver);
    }

    /**
     * Installs a new adapter over an empty list, discarding any earlier adapter and its items. The
     * click handler reads from mAdapter at click time, so it always sees the current adapter.
     */
    private void setupAdapter(RecyclerView recyclerView){
        List<WalletListItem> list = new ArrayList();
        mAdapter = new SimpleStringRecyclerViewAdapter(getActivity(), list);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnAdapterItemClick(new OnAdapterItemClick() {
            @Override
            public void onAdapterItemClick(View v, int adapterPos) {
                WalletListItem wli = mAdapter.getValueAt(adapterPos);
                // An item whose network has an id opens the network screen, and any other item
                // opens the organization screen. In both cases the data is stored in preferences
                // and the new fragment is created with no arguments.
                if (wli.getNetwork() != null && wli.getNetwork().getId() != null){
                    Network network = wli.getNetwork();
                    PrefUtil.setPojo(mContext, Network.class, network);
                    addFragment(new OrganizationNetworkFragment(), true, false);
                }
                else {
                    // Combines the item's nearby organization and its wallet into one object for
                    // the organization screen.
                    OrganizationWithWallet oww = new OrganizationWithWallet();
                    oww.setOrganization(wli.getNearbyOrganization());
                    oww.setWallet(wli.getWallet());
                    PrefUtil.setPojo(mContext, OrganizationWithWallet.class, oww);
                    addFragment(new OrganizationFragment(), true, false);
                }
            }
        });
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        mLinerLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(mLinerLayoutManager);
        // set first download
        mOffset = 0;
        // The request starts before the adapter is installed below; Volley delivers the response
        // on a later main-thread pass, so mAdapter exists by the time it arrives.
        toDownloadListBeside(LIMIT_DOWNLOAD, 0);
        // add border spacing
        int dividers = AppUtils.dpToPx(recyclerView.getContext(), 10);
        recyclerView.addItemDecoration(new SpacesItemDecoration(dividers));
        setupAdapter(recyclerView);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Every scroll event, in either direction, checks whether the next page is due.
                chekToDownload();
            }
        });
    }

    /**
     * Replaces the content of the main frame with the given fragment. isBack records the
     * transaction on the back stack under the fragment's class name, so Back returns here, and
     * isClear first empties the back stack.
     */
    public void addFragment(@NonNull Fragment fragment, boolean isBack, boolean isClear) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // A null name with the inclusive flag pops every back stack entry.
        if (isClear) fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (fm != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.mainFrameForTopBarFragment, fragment);
            if (isBack) {
                transaction.addToBackStack(fragment.getClass().getName());
            }
            transaction.commit();
        }
    }

    /**
     * Starts loading one page of limit items from offset. Without a stored user id and token,
     * nothing is sent and both the flag and the progress bar are reset at once.
     */
    private void toDownloadListBeside(int limit, int offset){
        mProgressBar.setVisibility(View.VISIBLE);
        mTryDownload = true;
        UserIdAndToken userIdAndToken = PrefUtil.getPojo(mContext, UserIdAndToken.class);
        if (userIdAndToken == null) {
            mTryDownload = false;
            mProgressBar.setVisibility(View.GONE);
        }
        else {
            GeoListParam geoListParam = new GeoListParam();
            geoListParam.setUserId(userIdAndToken.getUserId());
            geoListParam.setUserToken(userIdAndToken.getToken());
            geoListParam.setLimit(limit);
            geoListParam.setOffset(offset);
            Location location = AppLocationManager.getSharedInstance().getLocation();
            // With no location fix yet, both coordinates are sent as 0.0.
            double latitude = location == null ? 0.0 : location.getLatitude();
            double longitude = location == null ? 0.0 : location.getLongitude();
            geoListParam.setLatitude(latitude);
            geoListParam.setLongitude(longitude);
            // Kept so that a location change or onPause can cancel it.
            mRequestDownladBeside = RequestFactory.reqGetListWalletsUser(
                    geoListParam,
                    new Response.Listener<List<WalletListItem>>() {
                        @Override
                        public void onResponse(List<WalletListItem> response) {
                            mProgressBar.setVisibility(View.GONE);
                            if (response != null && response.size() > 0) {
                                // The offset advances by the number of items returned. For
                                // example, a first page of 40 gives 40, and a second page of 17
                                // gives 57, so the next load waits until position 56 is visible.
                                mOffset += response.size();
                                for (WalletListItem item:response
                                     ) {
                                    // Items are added to the adapter's own list, followed by one
                                    // full refresh.
                                    mAdapter.getmValues().add(item);
                                }
                                mAdapter.notifyDataSetChanged();
                                mRecyclerView.setVisibility(View.VISIBLE);
                                mTxtPlaceholder.setVisibility(View.GONE);
                                mTryDownload = false;
                            }
                            else{
                                // The placeholder replaces the list only when no rows are on
                                // screen. An empty page while rows are shown changes nothing
                                // visible, and mTryDownload stays true, so scrolling requests
                                // nothing more.
                                if (mRecyclerView.getChildCount() == 0){
                                    mRecyclerView.setVisibility(View.GONE);
                                    mTxtPlaceholder.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Clearing the flag lets the next scroll retry the same offset,
                            // because mOffset was not advanced.
                            mProgressBar.setVisibility(View.GONE);
                            mTryDownload = false;
                        }
                    }
            );
            // The request runs on the app-wide Volley queue from ContextSingleton.
            ContextSingleton.getInstance(mContext).getRequestQueue().add(mRequestDownladBeside);
        }
    }

    /**
     * Requests the next page when the last loaded row comes into view. For example, with mOffset
     * 40 and last visible position 39, the adjusted value is 40, which matches, so items from
     * offset 40 are requested.
     */
    private void chekToDownload(){
        int lastVisible = mLinerLayoutManager.findLastVisibleItemPosition();
        lastVisible += 1;
        if (mOffset == lastVisible && mTryDownload != true){
            toDownloadListBeside(LIMIT_DOWNLOAD, mOffset);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After onPause has cancelled and cleared a request, the flag is still true. Clearing it
        // and rechecking asks for the page again if the last row is still visible.
        if (mTryDownload == true && mRequestDownladBeside == null) {
            mTryDownload = false;
            chekToDownload();
        }
    }

    @Override
    public void onPause() {
        // A cancelled Volley request delivers neither listener, so mTryDownload keeps its value
        // until onResume.
        if (mRequestDownladBeside != null) {
            mRequestDownladBeside.cancel();
            mRequestDownladBeside = null;
        }
        super.onPause();
    }

    /**
     * Adapter over a list shared by reference; the fragment appends to it through getmValues and
     * then notifies the adapter.
     */
    public static class SimpleStringRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder> implements GetOnAdapterItemClick {

        private List<WalletListItem> mValues;
        private OnAdapterItemClick onAdapterItemClick;

        public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final BesideView besideView;

            /**
             * The adapter, queried on each click, so a listener set after the holder was created
             * is still used.
             */
            private GetOnAdapterItemClick geterAdapter;

            public ViewHolder(BesideView besideView, GetOnAdapterItemClick geterAdapter) {
                super(besideView);
                this.besideView = besideView;
                this.besideView.setOnClickListener(this);
                this.geterAdapter = geterAdapter;
            }

            @Override
            public void onClick(View v) {
                OnAdapterItemClick click = geterAdapter.getOnAdapterItemClick();
                // Reports the holder's current adapter position, not the position it was bound at.
                // A tap while the list is refreshed has no position and is ignored.
                if (click != null && getAdapterPosition() != RecyclerView.NO_POSITION) click.onAdapterItemClick(v, getAdapterPosition());
            }
        }

        public WalletListItem getValueAt(int position) {
            return mValues.get(position);
        }

        /**
         * The context is not kept, and the list is used as given rather than copied.
         */
        public SimpleStringRecyclerViewAdapter(Context context, List<WalletListItem> items) {
            mValues = items;
        }

        @Override
        public SimpleStringRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is a BesideView created in code instead of an inflated layout.
            BesideView besideView = new BesideView(parent.getContext());
            return new SimpleStringRecyclerViewAdapter.ViewHolder(besideView, this);
        }

        @Override
        public void onBindViewHolder(final SimpleStringRecyclerViewAdapter.ViewHolder holder, int position) {
            WalletListItem wli = mValues.get(position);
            // Fills the row from the item at this position.
            holder.besideView.bindData(wli);
        }

        @Override
        public OnAdapterItemClick getOnAdapterItemClick() {
            return onAdapterItemClick;
        }

        public void setOnAdapterItemClick(OnAdapterItemClick onAdapterItemClick) {
            this.onAdapterItemClick = onAdapterItemClick;
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public List<WalletListItem> getmValues() {
            return mValues;
        }

        public void setmValues(List<WalletListItem> mValues) {
            this.mValues = mValues;
        }
    }

    /**
     * Adds a top gap of mSpace pixels to each row except the one at position 0, so the list starts
     * flush with its top edge.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int mSpace;

        public SpacesItemDecoration(int space) {
            this.mSpace = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            int posView = parent.getChildAdapterPosition(view);
            if (posView != 0 && posView != parent.getAdapter().getItemCount())
                outRect.top = mSpace;
        }
    }

    @Override
    public void onDestroy() {
        AppLocationManager locationManager = AppLocationManager.getSharedInstance();
        // Removes the observer from the shared manager. Because onActivityCreated removes any
        // earlier observer before adding a new one, at most one is registered per fragment.
        locationManager.deleteObserver(mLocationObserver);
        mLocationObserver = null;
        super.onDestroy();
    }
}
