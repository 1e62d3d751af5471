/*
 * Shows an introductory pager of six preview pages; each page is a PreviewItemFragment that picks
 * its layout from the position passed in its arguments under the key itemFragmentPos.
 */
package ru.lorlalor.core.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.lorlalor.core.R;
import ru.lorlalor.core.widget.PointPageView;

public class PreviewFragment extends BaseFragment {

    public PreviewFragment() {
        mSettings.setColorFrame(0).setFitsSystemWindows(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview, container, false);
        PointPageView pointPageView = (PointPageView) view.findViewById(R.id.pager);
        // The child fragment manager is used because the pages live inside this fragment; it keeps
        // pages it has created, so getItem runs only for a position that has no page yet.
        FragmentManager fm = getChildFragmentManager();
        FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(fm) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment = new PreviewItemFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("itemFragmentPos", position);
                fragment.setArguments(bundle);
                return fragment;
            }

            @Override
            public int getCount() {
                // Six pages match the layouts PreviewItemFragment maps for positions 0 to 5.
                return 6;
            }
        };
        pointPageView.setAdapter(pagerAdapter);
        return getBarLayout(inflater, container, R.layout.fragment_no_action_bar, view);
    }
}
