package ru.lorlalor.core.fragment;

import android.support.v4.app.Fragment;

/**
 * Debug screen opened by MainActivity's navigate codes 999 and 102. It has no content of its own.
 */
public class DebugFragment extends Fragment {
}
