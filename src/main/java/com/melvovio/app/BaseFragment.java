package com.melvovio.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class BaseFragment extends Fragment {

    protected View rootView;
    /**
     * True once onCreateView hands back the view kept from before.
     */
    protected boolean viewRestored;

    public FragmentActivity b() {
        return getActivity();
    }

    public Bundle g() {
        return getArguments();
    }

    public Context ergbrbfbfbbbbfb() {
        return getContext();
    }

    public View C() {
        return getView();
    }
}
