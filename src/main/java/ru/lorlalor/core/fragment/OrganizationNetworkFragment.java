/*
 * Lists the organizations of one network in a scrolling list that loads in pages as the user
 * scrolls, and opens an organization's screen when a row is tapped. The network comes from stored
 * preferences. Setup queues the first page, and each scroll event checks whether the last row is
 * showing; if no request is pending, it asks for the next page starting at the current item count.
 * Responses are appended to the adapter's list. The mTryDownload flag and the stored request are
 * shared by the loader, the scroll check and the pause and resume callbacks, which keeps page
 * requests from overlapping.
 */
package ru.lorlalor.core.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import ru.lorlalor.core.AppUtils;
import ru.lorlalor.core.ContextSingleton;
import ru.lorlalor.core.PrefUtil;
import ru.lorlalor.core.R;
import ru.lorlalor.core.helpers.AppLocationManager;
import ru.lorlalor.core.network.requst.RequestFactory;
import ru.lorlalor.core.network.requst.pojo.Network;
import ru.lorlalor.core.network.requst.pojo.OrganizationInfo;
import ru.lorlalor.core.network.requst.pojo.OrganizationWithWallet;
import ru.lorlalor.core.network.requst.pojo.ParamListOrganizationNetwork;
import ru.lorlalor.core.network.requst.pojo.UserIdAndToken;
import ru.lorlalor.core.network.requst.pojo.WalletListItem;
import ru.lorlalor.core.widget.GetOnAdapterItemClick;
import ru.lorlalor.core.widget.OnAdapterItemClick;
import ru.lorlalor.core.widget.WalletView;

public class OrganizationNetworkFragment extends BaseFragment {

    private Request mRequestDownloadOrganization;
    private LinearLayoutManager mLinerLayoutManager;
    private RecyclerView mRv;
    private SimpleStringRecyclerViewAdapter mAdapter;
    private Network mNetwork;
    /**
     * True from the moment a page is requested until a non-empty page or an error arrives; while
     * it is set, scrolling sends no new request.
     */
    private boolean mTryDownload;
    /**
     * Page size sent as the request limit.
     */
    private static final int LIMIT_DOWNLOAD = 40;
    private static final int FILTER_DOWNLAOD = 0;

    public OrganizationNetworkFragment() {
        mSettings.setToolbarShadow(true).setToolBar(true).setBackArrow(true).setTitle(R.string.str_title_fragment_organization);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_recycler, container, false);
        // The network to show is handed over through PrefUtil rather than fragment arguments; it
        // may be null, which onActivityCreated handles by leaving the screen.
        mNetwork = PrefUtil.getPojo(container.getContext(), Network.class);
        return getBarLayout(inflater, container, R.layout.fragment_action_bar, mView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mNetwork == null) {
            getActivity().onBackPressed();
            return;
        }
        mSettings.setTitle(mNetwork.getName());
        mRv = (RecyclerView) mView.findViewById(R.id.recyclerview);
        setupRecyclerView(mRv);
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        mLinerLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(mLinerLayoutManager);
        // The first page is queued before mAdapter exists; this works because Volley delivers the
        // response later on the main thread, after this method has set the adapter.
        toDownloadListOrganization(LIMIT_DOWNLOAD, 0, FILTER_DOWNLAOD, false);
        List<WalletListItem> list = new ArrayList<>();
        int dividers = AppUtils.dpToPx(recyclerView.getContext(), 16.0F);
        // A 16dp gap, converted to pixels for the device density, separates rows.
        recyclerView.addItemDecoration(new SpacesItemDecoration(dividers));
        mAdapter = new SimpleStringRecyclerViewAdapter(getActivity(), list);
        recyclerView.setAdapter(mAdapter);
        mRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Every scroll step re-runs the check; the mTryDownload guard keeps repeated calls
                // from stacking requests.
                chekToDownload();
            }
        });
        mAdapter.setOnAdapterItemClick(new OnAdapterItemClick() {
            @Override
            public void onAdapterItemClick(View v, int adapterPos) {
                // The tapped row's organization is wrapped and stored through PrefUtil, the same
                // hand-off this screen uses to receive its network, and then OrganizationFragment
                // is added.
                WalletListItem wli = mAdapter.getValueAt(adapterPos);
                OrganizationWithWallet oww = new OrganizationWithWallet();
                oww.setOrganization(wli.getNearbyOrganization());
                PrefUtil.setPojo(getActivity(), OrganizationWithWallet.class, oww);
                addFragment(new OrganizationFragment(), true, false);
            }
        });
    }

    private void toDownloadListOrganization(int limit, int offset, int filter, boolean showInactive) {
        mTryDownload = true;
        ParamListOrganizationNetwork plon = new ParamListOrganizationNetwork();
        UserIdAndToken userIdAndToken = PrefUtil.getPojo(getActivity(), UserIdAndToken.class);
        // Without stored user credentials no request is sent, and the else branch clears the flag
        // again so a later scroll or resume can retry.
        if (userIdAndToken != null) {
            plon.setUserId(userIdAndToken.getUserId());
            plon.setUserToken(userIdAndToken.getToken());
            // mNetwork is non-null here because onActivityCreated returns early otherwise.
            plon.setNetworkId(mNetwork.getId());
            plon.setLimit(limit);
            plon.setOffset(offset);
            // Coordinates are sent only when a location is known; otherwise the request goes
            // without them.
            Location location = AppLocationManager.getSharedInstance().getLocation();
            if (location != null) {
                plon.setLatitude(location.getLatitude());
                plon.setLongitude(location.getLongitude());
            }
            mRequestDownloadOrganization = RequestFactory.reqGetListOrganizationNetwork(plon, new Response.Listener<List<OrganizationInfo>>() {
                @Override
                public void onResponse(List<OrganizationInfo> response) {
                    // Rows are appended to the adapter's own list, which it holds by reference,
                    // and the whole list is redrawn. A null or empty page leaves mTryDownload
                    // true, so scrolling requests nothing further until onResume resets it after a
                    // pause.
                    if (response != null && response.size() > 0) {
                        for (OrganizationInfo oi : response) {
                            WalletListItem wli = new WalletListItem();
                            wli.setNearbyOrganization(oi);
                            mAdapter.getmValues().add(wli);
                        }
                        mAdapter.notifyDataSetChanged();
                        mTryDownload = false;
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the flag is cleared, so the next scroll to the end retries the
                    // same offset, since nothing was appended.
                    mTryDownload = false;
                }
            });
            // The request is kept in mRequestDownloadOrganization so onPause can cancel it.
            ContextSingleton.getInstance(getActivity()).getRequestQueue().add(mRequestDownloadOrganization);
        } else {

            mTryDownload = false;
        }
    }

    // Requests the next page once the last item of the list becomes visible.
    private void chekToDownload(){
        // Example: with 40 rows and row index 39 visible, 39 + 1 equals the count of 40, so the
        // next page is requested at offset 40. With an empty list the layout manager reports
        // NO_POSITION (-1), so -1 + 1 matches the count of 0 and the first page is requested
        // again.
        int lastVisible = mLinerLayoutManager.findLastVisibleItemPosition() + 1;
        int offset = mRv.getAdapter().getItemCount();
        if (offset == lastVisible) {
            if (!mTryDownload) {
                toDownloadListOrganization(LIMIT_DOWNLOAD, offset, FILTER_DOWNLAOD, false);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Volley does not deliver callbacks for a cancelled request, so after onPause cancels one
        // the flag stays set with no request pending; this clears it and re-checks so the
        // interrupted page can be requested again.
        if (mTryDownload && mRequestDownloadOrganization == null) {
            mTryDownload = false;
            chekToDownload();
        }
    }

    @Override
    public void onPause() {
        // Nulling the field after cancelling is what lets onResume tell an abandoned request from
        // one still running.
        if (mRequestDownloadOrganization != null) {
            mRequestDownloadOrganization.cancel();
            mRequestDownloadOrganization = null;
        }
        super.onPause();
    }

    public static class SimpleStringRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder> implements GetOnAdapterItemClick {

        private OnAdapterItemClick onAdapterItemClick;
        private List<WalletListItem> mValues;

        public SimpleStringRecyclerViewAdapter(Context context, List<WalletListItem> items) {
            // The context is not kept. The list is stored by reference, so additions made through
            // getmValues() show up in the adapter once it is notified.
            mValues = items;
        }

        public WalletListItem getValueAt(int position){
            return mValues.get(position);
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
            final WalletView walletView = new WalletView(parent.getContext());
            // Each holder gets the adapter itself as its listener source and reads the listener at
            // click time, so a listener set after rows were created still receives clicks.
            return new ViewHolder(walletView, this);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            WalletListItem wli = mValues.get(position);
            holder.mWalletView.bindData(wli);
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public List<WalletListItem> getmValues() {
            return mValues;
        }

        public void setValues(List<WalletListItem> values) {
            this.mValues = values;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


            public final WalletView mWalletView;

            private GetOnAdapterItemClick mGetterAdapter;


            public ViewHolder(WalletView walletView, GetOnAdapterItemClick geterAdapter) {
                super(walletView);
                mWalletView = walletView;
                mGetterAdapter = geterAdapter;
                mWalletView.setOnClickListener(this);


            }

            @Override
            public void onClick(View v) {
                OnAdapterItemClick click = mGetterAdapter.getOnAdapterItemClick();
                // A tap while the list is being refreshed has no position yet and is passed over.
                if (click != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    click.onAdapterItemClick(v, getAdapterPosition());
                }
            }
        }
    }

    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int mSpace;

        public SpacesItemDecoration(int space) {
            this.mSpace = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int posView = parent.getChildAdapterPosition(view);
            // Every row except the one at adapter position 0 gets a top gap, so the spacing sits
            // between rows and not above the first.
            if (!(posView == 0 || posView == parent.getAdapter().getItemCount())) {
                outRect.top = mSpace;
            }
        }
    }

}
