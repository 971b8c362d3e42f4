/*
 * Empty Fragment subclass that adds no behavior to the androidx Fragment.
 */
package com.syteza.clone.frame.mvp;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
}
