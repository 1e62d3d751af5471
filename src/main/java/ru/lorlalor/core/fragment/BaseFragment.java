/*
 * Base for screens that describe their toolbar, title, drawer and menu state in an
 * ActivitySettings, which is applied to the host activity on every resume. A subclass fills
 * mSettings in its constructor and returns the view from getBarLayout in onCreateView, which
 * records mRootView; onAttach records mActivity. onResume then finds the toolbar inside mRootView
 * and sets up the action bar; for a MainActivity host it also sets up the drawer, the navigation
 * menu and the shadow. Requests go to the shared ContextSingleton queue, the one kept in mRequest
 * is cancelled on pause, and failures show toasts through onErrorResponse. addFragment and
 * addFragmentWithReplaceParent swap the content of R.id.mainFrameForTopBarFragment.
 */
package ru.lorlalor.core.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import ru.lorlalor.core.AppUtils;
import ru.lorlalor.core.ContextSingleton;
import ru.lorlalor.core.R;
import ru.lorlalor.core.activity.ActivitySettings;
import ru.lorlalor.core.activity.BaseActivity;
import ru.lorlalor.core.activity.MainActivity;
import ru.lorlalor.core.network.requst.pojo.ErrorResponse;

public abstract class BaseFragment extends Fragment implements Response.ErrorListener
{
    /**
     * Lazily builds one static Volley queue from the context given on the first call. It is
     * separate from the ContextSingleton queue that addToRequsetQue uses.
     */
    @Deprecated
    public static synchronized RequestQueue getRequestQueue(@NonNull Context context)
    {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context);
        }
        return mRequestQueue;
    }

    private static RequestQueue mRequestQueue;
    /**
     * Only the request stored here is cancelled in onPause; a subclass that sends several requests
     * keeps only the last.
     */
    protected Request<?> mRequest;
    /**
     * Set in onAttach; onResume skips all toolbar and drawer work while it is null.
     */
    protected Activity mActivity;
    protected View mView;
    private NavigationView mNavigationView;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private Toolbar mToolbar;
    private ActionBar mActionBar;
    /**
     * Set by getBarLayout; onResume finds the toolbar, its title view and the shadow inside it.
     */
    protected View mRootView;
    private View mToolbarShadow;
    /**
     * One settings object per fragment instance, filled by subclasses before the first resume.
     */
    protected ActivitySettings mSettings = new ActivitySettings();

    public ActivitySettings getSettings()
    {
        return mSettings;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mRequest != null) mRequest.cancel();
    }

    public int getStatusBarHeight()
    {
        int result = 0;
        // Looks the platform dimension up by name. getIdentifier returns 0 when it is absent, and
        // the method then returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mActivity != null) {
            if (mActivity instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) mActivity;
                // The toolbar comes from mRootView, so onCreateView must have built its view
                // through getBarLayout.
                mToolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);
                activity.setSupportActionBar(mToolbar);
                mActionBar = activity.getSupportActionBar();
                mActionBar.setDisplayHomeAsUpEnabled(mSettings.isBackArrow());
                // Non-empty text wins. Otherwise an id above 0 is shown and the custom
                // toolbar_title view is hidden. Otherwise, as with the default 0 or the -1 left by
                // setTitle with empty text, the activity gets the empty app title and
                // toolbar_title is shown.
                final String newTitle = mSettings.getTitle();
                if (newTitle != null && !newTitle.isEmpty() && mActionBar != null) {
                    mActionBar.setTitle(newTitle);
                } else if (mActionBar != null) {
                    final int stringId = mSettings.getIdString();
                    if (stringId > 0) {
                        mActionBar.setTitle(stringId);
                        mToolbar.findViewById(R.id.toolbar_title).setVisibility(View.GONE);
                    } else {
                        mActivity.setTitle(R.string.app_empty_title);
                        mToolbar.findViewById(R.id.toolbar_title).setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        if (mActivity != null) {
            if (mActivity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) mActivity;
                // The host applies the same settings before its drawer and menu views are looked
                // up.
                mainActivity.applySettings(mSettings);
                if (mRootView != null) {
                    mDrawerLayout = (DrawerLayout) mainActivity.findViewById(R.id.drawer_layout);
                    mNavigationView = (NavigationView) mainActivity.findViewById(R.id.navigationView);
                    mToolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);
                    mToolbarShadow = mRootView.findViewById(R.id.toolbarShadow);

                    // On Lollipop and later, the drawer header gets a top padding equal to the
                    // status bar height when fitsSystemWindows holds, and 0 otherwise. Its other
                    // paddings are set to 0 either way.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final View v = mainActivity.findViewById(R.id.menuHeader);
                        v.setPadding(0, mSettings.isFitsSystemWindows() ? getStatusBarHeight() : 0, 0, 0);
                    }

                    if (mNavigationView != null) {
                        // All items are unchecked first, so only the item whose id equals
                        // getIdMenu ends up checked. With no match, as with the default id 0 when
                        // no item uses it, nothing is checked and group visibility stays as it
                        // was.
                        for (int i = 0; i < mNavigationView.getMenu().size(); i++) {
                            mNavigationView.getMenu().getItem(i).setChecked(false);
                        }
                        final MenuItem menuItem = mNavigationView.getMenu().findItem(mSettings.getIdMenu());
                        if (menuItem != null) {
                            menuItem.setChecked(true);
                            // The checked item's group picks the drawer mode. An online item shows
                            // the online header content and the online group and hides the offline
                            // group; any other item does the reverse.
                            if (menuItem.getGroupId() == R.id.group_online) {
                                mainActivity.findViewById(R.id.menuOnlineContent).setVisibility(View.VISIBLE);
                                mNavigationView.getMenu().setGroupVisible(R.id.group_online, true);
                                mNavigationView.getMenu().setGroupVisible(R.id.group_offline, false);
                            } else {
                                mainActivity.findViewById(R.id.menuOnlineContent).setVisibility(View.GONE);
                                mNavigationView.getMenu().setGroupVisible(R.id.group_online, false);
                                mNavigationView.getMenu().setGroupVisible(R.id.group_offline, true);
                            }
                        }
                    }

                    // Makes this fragment's toolbar the action bar again, so the arrow and title
                    // below act on it.
                    if (mSettings.isToolBar()) {
                        if (mToolbar != null) {
                            mainActivity.setSupportActionBar(mToolbar);
                            mActionBar = mainActivity.getSupportActionBar();
                        }
                    }

                    if (mSettings.isLeftMenu()) {
                        if (mToolbar != null && mDrawerLayout != null) {
                            // A new toggle is built on each resume. onConfigurationChanged,
                            // onOptionsItemSelected and the drawer listener below forward to the
                            // latest one.
                            mDrawerToggle = new ActionBarDrawerToggle(mainActivity, mDrawerLayout, mToolbar, R.string.open, R.string.close);
                            mDrawerLayout.setDrawerListener(mDrawerToggle);
                            mDrawerToggle.syncState();
                        }
                    }
                    // Only turns the up arrow on; a false setting does not turn it off here.
                    if (mSettings.isBackArrow() && mActionBar != null) {
                        mActionBar.setDisplayHomeAsUpEnabled(true);
                    }

                    {
                        // Same title rule as for a BaseActivity host, applied to the action bar
                        // taken above.
                        final String newTitle = mSettings.getTitle();
                        if (newTitle != null && !newTitle.isEmpty() && mActionBar != null) {
                            mActionBar.setTitle(newTitle);
                        } else if (mActionBar != null) {
                            final int stringId = mSettings.getIdString();
                            if (stringId > 0) {
                                mActionBar.setTitle(stringId);
                                mToolbar.findViewById(R.id.toolbar_title).setVisibility(View.GONE);
                            } else {
                                mActivity.setTitle(R.string.app_empty_title);
                                mToolbar.findViewById(R.id.toolbar_title).setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    if (mToolbarShadow != null) {
                        mToolbarShadow.setVisibility(mSettings.isToolbarShadow() ? View.VISIBLE : View.GONE);
                    }

                    // Replaces the toggle that was set as the listener above. Besides forwarding
                    // events, opening the drawer hides the soft keyboard when it is shown, using
                    // the focused view in mRootView.
                    mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener()
                    {
                        @Override
                        public void onDrawerSlide(View drawerView, float slideOffset)
                        {
                            if (mDrawerToggle != null) mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
                        }

                        @Override
                        public void onDrawerOpened(View drawerView)
                        {
                            if (mDrawerToggle != null) mDrawerToggle.onDrawerOpened(drawerView);
                            mKeyboardIsOpened = AppUtils.isKeyboardShown(getActivity());
                            if (mKeyboardIsOpened) {
                                AppUtils.hideKeyboard(getActivity(), mRootView.findFocus());
                            }
                        }

                        @Override
                        public void onDrawerClosed(View drawerView)
                        {
                            if (mDrawerToggle != null) mDrawerToggle.onDrawerClosed(drawerView);
                        }

                        @Override
                        public void onDrawerStateChanged(int newState)
                        {
                            if (mDrawerToggle != null) mDrawerToggle.onDrawerStateChanged(newState);
                        }
                    });
                }
            }
        }
    }

    /**
     * Inflates the layout id and puts content into its R.id.mainFrame; the content is dropped when
     * that frame is absent. The inflated view becomes mRootView and should be what onCreateView
     * returns.
     */
    public View getBarLayout(LayoutInflater inflater, ViewGroup container, int id, @Nullable View content)
    {
        View view = inflater.inflate(id, container, false);
        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.mainFrame);
        if (frameLayout != null) {
            if (content != null) frameLayout.addView(content);
        }
        mRootView = view;
        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        mActivity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // A click that the drawer toggle handles, such as its home button, is consumed here.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) return true;
        return super.onOptionsItemSelected(item);
    }

    public void addToRequsetQue(Request req)
    {
        // Requests from a fragment that is not added are dropped silently: they are never sent,
        // and neither listener is called.
        if (isAdded()) ContextSingleton.getInstance(getActivity()).getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader()
    {
        return ContextSingleton.getInstance(getActivity()).getImageLoader();
    }

    private boolean mKeyboardIsOpened;

    /**
     * Pops the top back stack entry at once, then replaces the content frame with the fragment and
     * records that as a new entry named by its class. The fragment thus takes the popped entry's
     * place, and the commit id is returned. On an empty back stack the pop does nothing.
     */
    public int addFragmentWithReplaceParent(Fragment fragment)
    {
        final FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStackImmediate();

        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.mainFrameForTopBarFragment, fragment);
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        return fragmentTransaction.commit();
    }

    public void addFragment(@NonNull Fragment fragment, boolean isBack, boolean isClear)
    {
        final FragmentManager fragmentManager = getFragmentManager();
        // With isClear every back stack entry is popped, the first one included. The pop is queued
        // rather than immediate and runs before the replace below.
        if (isClear && fragmentManager != null) fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (fragmentManager != null) {
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.mainFrameForTopBarFragment, fragment);
            if (isBack) fragmentTransaction.addToBackStack(fragment.getClass().getName());
            // Allows committing after the host has saved its state, at the cost of losing the
            // transaction if that state is later restored.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        if (error != null) {
            NetworkResponse r = error.networkResponse;
            // No network response at all shows the network-disabled message, but only while the
            // view exists.
            if (r == null) {
                if (getView() != null && getView().getContext() != null) {
                    Toast.makeText(getView().getContext(), R.string.str_error_network_disable, Toast.LENGTH_LONG).show();
                }
            } else {
                // Only status 500 is reported. Its body is decoded with the default charset and
                // parsed as ErrorResponse JSON. Other status codes, and a body that is not such
                // JSON or has no message (an HTML page, an empty body), show nothing.
                switch (r.statusCode) {
                    case 500:
                        if (r.data != null) {
                            ErrorResponse errorResponse = ErrorResponse.fromBody(r.data);
                            // The toast needs a parsed body and a live view; otherwise the error
                            // is dropped.
                            if (errorResponse != null && getView() != null && getView().getContext() != null) {
                                Toast.makeText(getView().getContext(), errorResponse.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                }
            }
        }
    }
}
