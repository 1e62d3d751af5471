/*
 * Lists the user's history items in a RecyclerView, loading them in pages of 40 and requesting the
 * next page when the list is scrolled to its last item. Each response is appended in place to the
 * list the adapter holds. mTryDownload prevents overlapping loads, onPause cancels the pending
 * request, and onResume restarts a load that was cut off. Loading needs a stored UserIdAndToken;
 * without one, nothing is requested.
 */
package ru.lorlalor.core.fragment;

import android.content.Context;
import android.graphics.Rect;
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
import ru.lorlalor.core.network.requst.RequestFactory;
import ru.lorlalor.core.network.requst.pojo.HistoryItem;
import ru.lorlalor.core.network.requst.pojo.ParamListHistory;
import ru.lorlalor.core.network.requst.pojo.UserIdAndToken;
import ru.lorlalor.core.widget.HistoryView;

public class HistoryItemFragment extends BaseFragment {
    /**
     * Page size sent as the limit; the next offset is the current item count, so offsets grow 0,
     * 40, 80 while full pages arrive.
     */
    private static final int LIMIT_DOWNLOAD = 40;
    private static final int FILTER_DOWNLAOD = 0;

    private SimpleStringRecyclerViewAdapter mAdapter;
    /**
     * True while a page request is pending; chekToDownload starts no new request while it is set.
     */
    private boolean mTryDownload;
    private LinearLayoutManager mLinerLayoutManager;
    private RecyclerView mRecyclerView;

    /**
     * Kept so onPause can cancel it; set to null after that.
     */
    private Request mRequestDownloadHistory;

    public HistoryItemFragment() {
        super();
        mSettings.setToolbarShadow(true)
                .setToolBar(true)
                .setBackArrow(true)
                .setIdMenu(R.id.menu_item_action)
                .setTitle(R.string.str_menu_events);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_history_recycler, container, false);

        return getBarLayout(inflater, container, R.layout.fragment_action_bar, mView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.recyclerview);
        setupRecyclerView(mRecyclerView);
    }

    private void setupRecyclerView(RecyclerView recyclerView) {

        mLinerLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(mLinerLayoutManager);

        // The first page, at offset 0, is requested before the adapter exists. Volley delivers the
        // response on the main thread after this method returns, so mAdapter is set by then.
        toDownloadListHistory(LIMIT_DOWNLOAD, 0, FILTER_DOWNLAOD, false);

        List<HistoryItem> list = new ArrayList<>();

        // A gap of 1dp between rows, converted to pixels for the decoration.
        int sdp1 = AppUtils.dpToPx(recyclerView.getContext(), 1);
        recyclerView.addItemDecoration(new SpacesItemDecoration(sdp1));

        mAdapter = new SimpleStringRecyclerViewAdapter(getActivity(), list);

        recyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Every scroll event runs the check; the flag inside chekToDownload keeps this
                // from sending a request per event.
                chekToDownload();
            }
        });
    }

    private void toDownloadListHistory(int limit, int offset, int filter, boolean showInactive) {
        mTryDownload = true;

        ParamListHistory plh = new ParamListHistory();
        UserIdAndToken userIdToken = PrefUtil.getPojo(getActivity(), UserIdAndToken.class);
        if (userIdToken != null) {
            plh.setUserId(userIdToken.getUserId());
            plh.setUserToken(userIdToken.getToken());
            plh.setLimit(limit);
            plh.setOffset(offset);

            mRequestDownloadHistory = RequestFactory.reqGetListHistory(plh, new Response.Listener<List<HistoryItem>>() {

                @Override
                public void onResponse(List<HistoryItem> response) {
                    // A null or empty page leaves mTryDownload set, so further scrolling requests
                    // nothing more. Only the onPause and onResume path clears it again.
                    if (response != null && response.size() > 0) {
                        // The list is appended in place because the adapter holds this same list.
                        mAdapter.getValues().addAll(response);
                        mAdapter.notifyDataSetChanged();
                        mTryDownload = false;
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    mTryDownload = false;
                }
            });

            // Queued directly on the ContextSingleton request queue, with its own error listener,
            // instead of using the fragment as the listener.
            ContextSingleton.getInstance(getActivity()).getRequestQueue().add(mRequestDownloadHistory);
        } else {
            // Without a stored user id and token, the flag is cleared and no request is sent.
            mTryDownload = false;
        }
    }

    /**
     * Example: with 40 items and last visible position 39, lastVisible is 40, which equals the
     * offset, so the page at offset 40 is requested. With no items, the layout manager returns -1,
     * giving 0 == 0 and a request at offset 0.
     */
    private void chekToDownload() {
        int lastVisible = mLinerLayoutManager.findLastVisibleItemPosition() + 1;
        int offset = mRecyclerView.getAdapter().getItemCount();
        if (offset == lastVisible && !mTryDownload) {
            toDownloadListHistory(LIMIT_DOWNLOAD, offset, FILTER_DOWNLAOD, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A load cut by onPause (which drops the request) left the flag set: clear it so the page
        // is requested again.
        if (mTryDownload && mRequestDownloadHistory == null) {
            mTryDownload = false;
            chekToDownload();
        }

    }

    @Override
    public void onPause() {
        // Volley does not deliver a cancelled request to its listeners, so the flag stays set
        // until onResume clears it.
        if (mRequestDownloadHistory != null){
            mRequestDownloadHistory.cancel();
            mRequestDownloadHistory = null;
        }
        super.onPause();
    }

    /**
     * Wraps the given list without copying it. getValues returns that same list so the fragment
     * can append to it and then call notifyDataSetChanged.
     */
    public static class SimpleStringRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder> {

        private List<HistoryItem> mValues;

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final HistoryView historyView;

            public ViewHolder(HistoryView historyView) {
                super(historyView);
                this.historyView = historyView;
            }
        }

        public HistoryItem getValueAt(int position) {
            return mValues.get(position);
        }

        public SimpleStringRecyclerViewAdapter(Context context, List<HistoryItem> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is a new HistoryView, and onBindViewHolder fills it from the item at that
            // position.
            HistoryView campIt = new HistoryView(parent.getContext());
            return new ViewHolder(campIt);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            HistoryItem hi = mValues.get(position);
            holder.historyView.bindData(hi);
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public List<HistoryItem> getValues() {
            return mValues;
        }

        public void setValues(List<HistoryItem> mValues) {
            this.mValues = mValues;
        }

    }

    /**
     * Adds mSpace pixels above each row except the first.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int mSpace;

        public SpacesItemDecoration(int space) {
            this.mSpace = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {

            int posView = parent.getChildAdapterPosition(view);

            // Position 0 gets no top offset, so the gap appears only between rows; for example,
            // 1dp above rows 1, 2 and onward.
            if (posView != 0 && posView != parent.getAdapter().getItemCount()) {
                outRect.top = mSpace;
            }
        }
    }
}
