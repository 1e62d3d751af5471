/*
 * Inflates one preview page, choosing among six layouts by the itemFragmentPos argument that
 * PreviewFragment sets.
 */
package ru.lorlalor.core.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.lorlalor.core.R;

public class PreviewItemFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // -1 stands for a missing argument or bundle and falls through to the default branch.
        int pos = -1;
        if (getArguments() != null) {
            pos = getArguments().getInt("itemFragmentPos", -1);
        }

        int id;
        switch (pos) {
            case 0:
                id = R.layout.fragment_item_preview_0;
                break;
            case 1:
                id = R.layout.fragment_item_preview_1;
                break;
            case 2:
                id = R.layout.fragment_item_preview_2;
                break;
            case 3:
                id = R.layout.fragment_item_preview_3;
                break;
            case 4:
                id = R.layout.fragment_item_preview_4;
                break;
            case 5:
                id = R.layout.fragment_item_preview_5;
                break;
            // Any position outside 0 to 5, such as -1 or 6, shows the last layout rather than
            // failing.
            default:
                id = R.layout.fragment_item_preview_5;
        }
        // The view is not attached to the container here; the pager attaches it.
        return inflater.inflate(id, container, false);
    }
}
