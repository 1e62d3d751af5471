/*
 * Declares two callbacks: showing or hiding progress for a view, and updating from a URL.
 */
package ru.lorlalor.core.fragment;

import android.view.View;

interface UpdateListener {
    public void showProgressBar(boolean isShow, final View viewWeb);

    public void updateFragmentFromUrl(final String url);
}
