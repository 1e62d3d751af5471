/*
 * Shows a paged list of organizations with wallets, nearest first within each page, for the saved
 * user and the current location. onActivityCreated sets up the list and loads the first page of
 * LIMIT_DOWNLOAD rows. Scrolling to the last row loads the next page at an offset equal to the row
 * count, and mTryDownload keeps only one load pending. A location update cancels the pending load,
 * swaps in an empty adapter and starts again from offset 0. Tapping a row saves that entry and
 * opens OrganizationFragment, while onPause cancels a load in flight and onResume retries it.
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import ru.lorlalor.core.network.requst.pojo.OrganizationWithWallet;
import ru.lorlalor.core.network.requst.pojo.UserIdAndToken;
import ru.lorlalor.core.network.requst.pojo.WalletListItem;
import ru.lorlalor.core.widget.GetOnAdapterItemClick;
import ru.lorlalor.core.widget.OnAdapterItemClick;
import ru.lorlalor.core.widget.WalletView;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
public class WalletRecyclerFragment extends Fragment {

    private static final String ARG_PAGE = "ARG_PAGE";

    /**
     * Page size sent as the limit of each request.
     */
    private static final int LIMIT_DOWNLOAD = 40;

    /**
     * Set when a load starts and cleared by an error, a missing user or a non-empty page. A null
     * or empty page leaves it set, so scrolling asks for nothing more until a pause and resume
     * clear it.
     */
    private boolean mTryDownload;

    private Context mContext;
    private View mFragmentView;
    private Observer mLocationObserver;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private LinearLayoutManager mLinerLayoutManager;
    private SimpleStringRecyclerViewAdapter mAdapter;
    /**
     * The last request issued; onPause cancels and nulls it, and a location update cancels it
     * before reloading, but an arrived response leaves it set.
     */
    private Request mRequestDownloadWallet;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public WalletRecyclerFragment() {
    }

    /**
     * Stores the page number in the arguments under ARG_PAGE.
     */
    public static WalletRecyclerFragment newInstance(int page) {
        WalletRecyclerFragment fragment = new WalletRecyclerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // container must be non-null here, since the context used for preferences and the request
        // queue is taken from it.
        mContext = container.getContext();
        mFragmentView = inflater.inflate(R.layout.fragment_recycler, container, false);
        return mFragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRecyclerView = (RecyclerView) mFragmentView.findViewById(R.id.recyclerview);
        mProgressBar = (ProgressBar) mFragmentView.findViewById(R.id.progressBar);
        // mProgressBar must be assigned before this call, because setupRecyclerView already starts
        // the first load, which shows it.
        setupRecyclerView(mRecyclerView);

        final WeakReference<WalletRecyclerFragment> weakThis = new WeakReference<>(this);
        // A view recreated from the back stack runs this again: the earlier observer goes first.
        AppLocationManager.getSharedInstance().deleteObserver(mLocationObserver);
        // Each location update replaces the adapter with an empty one and reloads from offset 0,
        // so earlier pages, and a page still loading, are dropped.
        mLocationObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {

                WalletRecyclerFragment thiz = weakThis.get();
                if (thiz != null) {
                    if (mRequestDownloadWallet != null) mRequestDownloadWallet.cancel();
                    setupAdapter(mRecyclerView);
                    toDownloadListBeside(LIMIT_DOWNLOAD, 0);
                }
            }
        };

        // Registered after the first load has started; each later location update restarts the
        // list from offset 0.
        AppLocationManager locationManager = AppLocationManager.getSharedInstance();
        locationManager.addObserver(mLocationObserver);
    }


    /**
     * Each call discards the current rows by installing a new adapter over a new empty list. Its
     * click handler saves the tapped entry as the stored OrganizationWithWallet and opens
     * OrganizationFragment on the back stack.
     */
    private void setupAdapter(RecyclerView recyclerView) {

        List<OrganizationWithWallet> list = new ArrayList<>();
        mAdapter = new SimpleStringRecyclerViewAdapter(getActivity(), list);
        recyclerView.setAdapter(mAdapter);

        mAdapter.setOnAdapterItemClick(new OnAdapterItemClick() {
            @Override
            public void onAdapterItemClick(View v, int adapterPos) {
                OrganizationWithWallet oww = mAdapter.getValueAt(adapterPos);
                PrefUtil.setPojo(mContext, OrganizationWithWallet.class, oww);
                addFragment(new OrganizationFragment(), true, false);
            }
        });
    }

    /**
     * Sets the layout manager before the adapter, starts the first page, adds a 10 dp gap
     * converted to pixels, and hangs the scroll listener on mRecyclerView, the same view passed in
     * from onActivityCreated.
     */
    private void setupRecyclerView(RecyclerView recyclerView) {
        mLinerLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(mLinerLayoutManager);

        setupAdapter(recyclerView);


        toDownloadListBeside(LIMIT_DOWNLOAD, 0);

        int dims = AppUtils.dpToPx(recyclerView.getContext(), 10);
        recyclerView.addItemDecoration(new SpacesItemDecoration(dims));

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Runs on every scroll step; checkToDownload decides whether a page is due.
                checkToDownload();
            }
        });
    }

    /**
     * With isClear the whole back stack is popped first, then fragment replaces the content of
     * mainFrameForTopBarFragment; with isBack the transaction is added to the back stack under the
     * fragment's class name.
     */
    public void addFragment(@NonNull Fragment fragment, boolean isBack, boolean isClear) {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        if (isClear) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        if (fm != null) {
            FragmentTransaction t = fm.beginTransaction();
            t.replace(R.id.mainFrameForTopBarFragment, fragment);
            if (isBack) {
                t.addToBackStack(fragment.getClass().getName());
            }
            t.commit();
        }
    }


    /**
     * Shows the progress bar and marks a load pending before anything else. Without a saved
     * UserIdAndToken no request is sent and both are reset at once; without a known location the
     * request uses latitude and longitude 0.
     */
    private void toDownloadListBeside(int limit, int offset) {
        double lat, lon;
        mProgressBar.setVisibility(View.VISIBLE);
        this.mTryDownload = true;

        UserIdAndToken userIdAndToken = PrefUtil.getPojo(mContext, UserIdAndToken.class);
        if (userIdAndToken != null) {
            GeoListParam geoParam = new GeoListParam();
            geoParam.setUserId(userIdAndToken.getUserId());
            geoParam.setUserToken(userIdAndToken.getToken());
            geoParam.setLimit(limit);
            geoParam.setOffset(offset);

            Location location = AppLocationManager.getSharedInstance().getLocation();
            lat = (location == null) ? 0 : location.getLatitude();
            lon = (location == null) ? 0 : location.getLongitude();

            geoParam.setLatitude(lat);
            geoParam.setLongitude(lon);

            mRequestDownloadWallet = RequestFactory.reqGetListBeside(geoParam, new Response.Listener<List<OrganizationWithWallet>>() {
                @Override
                public void onResponse(List<OrganizationWithWallet> response) {
                    mProgressBar.setVisibility(View.GONE);

                    if (response != null && response.size() > 0) {

                        // Null entries and entries without an organization sort first, the rest by
                        // ascending distance, so distances 3.2, none, 0.5 become none, 0.5, 3.2.
                        // Only this page is sorted, so its rows are not merged with earlier pages.
                        Collections.sort(response, new Comparator<OrganizationWithWallet>() {
                            @Override
                            public int compare(OrganizationWithWallet lhs, OrganizationWithWallet rhs) {
                                if (lhs == null || lhs.getOrganization() == null) {
                                    return (rhs == null || rhs.getOrganization() == null) ? 0 : -1;
                                }
                                return (rhs == null || rhs.getOrganization() == null) ? 1 :
                                        Double.compare(lhs.getOrganization().getDistance(), rhs.getOrganization().getDistance());
                            }
                        });

                        // Appends to the list of the current adapter; after a location update that
                        // is the new empty adapter, and the cancelled older request delivers
                        // nothing to it.
                        mAdapter.getmValues().addAll(response);
                        mAdapter.notifyDataSetChanged();

                        WalletRecyclerFragment.this.mTryDownload = false;
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mProgressBar.setVisibility(View.GONE);
                    WalletRecyclerFragment.this.mTryDownload = false;
                }
            });

            // Sent through the request queue shared from ContextSingleton.
            ContextSingleton.getInstance(mContext).getRequestQueue().add(mRequestDownloadWallet);
        } else {
            this.mTryDownload = false;
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for the next page when the last row is visible and no load is pending. With 40 rows and
     * last visible position 39, 39 + 1 equals 40 and the next page starts at offset 40. With an
     * empty list the last position is -1, so 0 equals 0 and offset 0 is requested again.
     */
    private void checkToDownload() {
        //check to download
        int lastVisible = mLinerLayoutManager.findLastVisibleItemPosition() + 1;
        // Reads the count from the RecyclerView's current adapter, which is mAdapter after any
        // reset.
        int itemCount = mRecyclerView.getAdapter().getItemCount();

        if (itemCount == lastVisible && !mTryDownload) {
            toDownloadListBeside(LIMIT_DOWNLOAD, itemCount);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A load cut off by onPause left mTryDownload set with no request, so the flag is cleared
        // and the check runs again. On the first resume the request from onActivityCreated is
        // still set, so nothing is repeated.
        if (mTryDownload && mRequestDownloadWallet == null) {
            mTryDownload = false;
            checkToDownload();
        }
    }

    @Override
    public void onPause() {
        // A cancelled request runs neither listener, so mTryDownload stays set for onResume to
        // see.
        if (mRequestDownloadWallet != null) {
            mRequestDownloadWallet.cancel();
            mRequestDownloadWallet = null;
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregisters the observer so the shared location manager stops calling into this
        // fragment.
        AppLocationManager locationManager = AppLocationManager.getSharedInstance();
        locationManager.deleteObserver(mLocationObserver);
        mLocationObserver = null;

        super.onDestroy();
    }


    /**
     * Holds the rows in a list that the fragment appends to directly through getmValues and then
     * notifies; each ViewHolder fetches the click handler at tap time.
     */
    public static class SimpleStringRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder>
            implements GetOnAdapterItemClick {

        private OnAdapterItemClick onAdapterItemClick;

        public List<OrganizationWithWallet> getmValues() {
            return mValues;
        }

        public void setmValues(List<OrganizationWithWallet> mValues) {
            this.mValues = mValues;
        }

        private List<OrganizationWithWallet> mValues;


        public OrganizationWithWallet getValueAt(int position) {
            return mValues.get(position);
        }

        public SimpleStringRecyclerViewAdapter(Context context, List<OrganizationWithWallet> items) {
            mValues = items;
        }

        @Override
        public OnAdapterItemClick getOnAdapterItemClick() {
            return onAdapterItemClick;
        }

        public void setOnAdapterItemClick(OnAdapterItemClick onAdapterItemClick) {
            this.onAdapterItemClick = onAdapterItemClick;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is a WalletView created in code, with no layout inflated.
            WalletView view = new WalletView(parent.getContext());
            return new ViewHolder(view, this);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Builds a fresh WalletListItem from the entry's wallet and organization on every
            // bind.
            OrganizationWithWallet oww = mValues.get(position);
            WalletListItem wListItem = new WalletListItem();
            wListItem.setWallet(oww.getWallet());
            wListItem.setNearbyOrganization(oww.getOrganization());
            holder.walletView.bindData(wListItem);
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Holds a WalletView and reaches the adapter's handler through GetOnAdapterItemClick when
         * tapped, so a handler set after the holder was created still applies.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final WalletView walletView;

            private GetOnAdapterItemClick geterAdapter;

            public ViewHolder(WalletView view, GetOnAdapterItemClick getAdapter) {
                super(view);
                walletView = view;
                geterAdapter = getAdapter;

                walletView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                OnAdapterItemClick adapter = geterAdapter.getOnAdapterItemClick();
                // A tap while the list is refreshed has no position and is ignored.
                if (adapter != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    adapter.onAdapterItemClick(v, getAdapterPosition());
                }
            }
        }
    }

    /**
     * Puts a top gap of space pixels above every row except the one at adapter position 0, so gaps
     * appear only between rows.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            int posView = parent.getChildAdapterPosition(view);
            if (posView != 0 && posView != parent.getAdapter().getItemCount()) {
                outRect.top = space;
            }

        }
    }
}
