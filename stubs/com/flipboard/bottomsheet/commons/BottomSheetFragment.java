// Stand-in for Flipboard's commons.BottomSheetFragment (com.flipboard:bottomsheet-commons, not served), written from its callers.
package com.flipboard.bottomsheet.commons;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.flipboard.bottomsheet.BottomSheetLayout;

/**
 * A fragment whose view is shown as the sheet of a BottomSheetLayout of its activity. Dismissing
 * the sheet (dismiss, or a tap beside the sheet) also removes the fragment.
 */
public class BottomSheetFragment extends Fragment {

    private static final String STATE_LAYOUT_ID = "bottomsheet:layoutId";

    private int mBottomSheetLayoutId;
    private BottomSheetLayout mBottomSheetLayout;

    /** Adds this fragment to the manager and shows its view in the BottomSheetLayout with that id. */
    public void show(FragmentManager manager, int bottomSheetLayoutId) {
        mBottomSheetLayoutId = bottomSheetLayoutId;
        manager.beginTransaction().add(this, String.valueOf(bottomSheetLayoutId)).commit();
    }

    public void dismiss() {
        if (mBottomSheetLayout != null && mBottomSheetLayout.isSheetShowing()) {
            // The layout's dismiss callback removes the fragment.
            mBottomSheetLayout.dismissSheet();
        } else {
            remove();
        }
    }

    private void remove() {
        mBottomSheetLayout = null;
        if (isAdded() && !isRemoving()) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mBottomSheetLayoutId = savedInstanceState.getInt(STATE_LAYOUT_ID, mBottomSheetLayoutId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View sheet = getView();
        View layout = getActivity().findViewById(mBottomSheetLayoutId);
        if (sheet == null || !(layout instanceof BottomSheetLayout)) return;
        mBottomSheetLayout = (BottomSheetLayout) layout;
        mBottomSheetLayout.showWithSheetView(sheet, new Runnable() {
            @Override
            public void run() {
                remove();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_LAYOUT_ID, mBottomSheetLayoutId);
    }
}
