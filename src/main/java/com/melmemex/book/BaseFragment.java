/*
 * Base fragment that creates a LoadingDialog once its activity exists, so subclasses can use
 * mProgressDialog only after onActivityCreated has run.
 */
package com.melmemex.book;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.melmemex.book.ui.LoadingDialog;

/**
 * A simple {@link Fragment} subclass.
 */
public class BaseFragment extends Fragment {

    public LoadingDialog mProgressDialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mProgressDialog = new LoadingDialog(getContext());
    }
}
