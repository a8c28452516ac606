// Stand-in for Flipboard's BottomSheetLayout (com.flipboard:bottomsheet-core, not served), written from its callers.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A FrameLayout around a screen's content that can show one sheet view over it: the sheet slides
 * up from the bottom over a dimmed content, and goes again on dismissSheet or a tap on the dim.
 */
public class BottomSheetLayout extends FrameLayout {

    private View mSheetView;
    private View mDimView;
    private Runnable mOnDismissed;

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the sheet (in place of one already shown); onDismissed runs when it is dismissed. */
    public void showWithSheetView(View sheetView, Runnable onDismissed) {
        dismissSheet();
        mDimView = new View(getContext());
        mDimView.setBackgroundColor(0x66000000);
        mDimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
        addView(mDimView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(sheetView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        mSheetView = sheetView;
        mOnDismissed = onDismissed;
        sheetView.setTranslationY(getHeight());
        sheetView.animate().translationY(0f).setDuration(200).start();
    }

    public boolean isSheetShowing() {
        return mSheetView != null;
    }

    public void dismissSheet() {
        if (mSheetView == null) return;
        final View sheet = mSheetView;
        Runnable onDismissed = mOnDismissed;
        removeView(mDimView);
        mSheetView = null;
        mDimView = null;
        mOnDismissed = null;
        sheet.animate().translationY(getHeight()).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                removeView(sheet);
            }
        }).start();
        if (onDismissed != null) onDismissed.run();
    }
}
