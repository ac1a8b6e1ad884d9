/*
 * Gives info fragments a shared setup: onCreateView restores saved state when there is any,
 * inflates the subclass's layout and passes the view to initViews, while onAttach stores the host
 * activity before any view is built.
 */
package com.lannotra.sisoft.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseInfoFragment extends Fragment {
    protected Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null)
            restoreState(savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        initViews(view);
        return view;
    }

    protected void restoreState(Bundle savedInstanceState) {
    }

    protected abstract int getLayoutId();

    protected abstract void initViews(View view);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
}
