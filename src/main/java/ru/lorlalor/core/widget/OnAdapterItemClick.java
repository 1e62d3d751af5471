/*
 * Callback taking a clicked view and its item position.
 */
package ru.lorlalor.core.widget;

import android.view.View;

public interface OnAdapterItemClick {

    public void onAdapterItemClick(View view, int position);
}
