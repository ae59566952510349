/*
 * Base for fragments shown inside MainPage. The subclass gives a layout id, and once the view
 * exists the fragment caches the view and the host page. It then calls assembleFragmentView before
 * assembleFragmentData, so data setup can rely on views already looked up. Click handling and the
 * popup callbacks are no-ops that subclasses override.
 */
package com.d.after_sales.tools.page.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.d.after_sales.tools.net.RxCallback;
import com.d.after_sales.tools.page.MainPage;

public abstract class BaseFragment extends Fragment implements View.OnClickListener, RxCallback.OnRxCallbackPopupListener {

    private View mContentView;
    private MainPage mMainPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getFragmentLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast fails with ClassCastException if the fragment is hosted by any activity other
        // than MainPage.
        mMainPage = (MainPage) getActivity();
        mContentView = view;
        assembleFragmentView();
        assembleFragmentData();

    }

    @Override
    public void onClick(View v) {

    }

    @LayoutRes
    protected abstract int getFragmentLayoutId();

    protected abstract void assembleFragmentView();

    protected abstract void assembleFragmentData();

    /**
     * Ids not found in the layout are skipped, so listing an absent view is harmless; each view
     * that is found routes its clicks to this fragment's onClick.
     */
    protected void addFragmentViewClickListener(@IdRes int... ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        for (int resId : ids) {
            if (findFragmentViewById(resId) != null) {
                findFragmentViewById(resId).setOnClickListener(this::onClick);
            }
        }

    }

    protected <T extends View> T findFragmentViewById(@IdRes int resId) {
        // Returns null before onViewCreated has run; the result is cast to T without a check, so a
        // wrong type fails at the caller.
        if (mContentView == null) {
            return null;
        }
        return mContentView.findViewById(resId);
    }

    @Override
    public void onLoadingShow() {

    }

    @Override
    public void onLoadingHide() {

    }

    @Override
    public void onErrorShow(String errMsg, String suggestion) {

    }

    protected MainPage getPage() {
        return mMainPage;
    }
}
