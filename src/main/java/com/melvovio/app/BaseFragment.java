package com.melvovio.app;

import android.view.View;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    protected View rootView;
    /**
     * True once onCreateView hands back the view kept from before.
     */
    protected boolean viewRestored;
}
