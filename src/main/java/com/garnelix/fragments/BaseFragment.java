package com.garnelix.fragments;

import androidx.fragment.app.Fragment;

/**
 * Common parent of the app's main screen fragments; it adds nothing to Fragment yet.
 */
public class BaseFragment extends Fragment {
}
