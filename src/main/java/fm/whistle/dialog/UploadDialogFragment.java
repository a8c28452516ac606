/*
 * A progress dialog for an upload that a touch outside cannot dismiss. Its Cancel button asks the
 * hosting UploadActivity to stop the upload and then removes the dialog. While the fragment is
 * started, it also listens on the default EventBus so that a completion event can remove it. Both
 * paths go through close, which logs a failed removal instead of throwing.
 */
package fm.whistle.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import fm.whistle.UploadActivity;
import fm.whistle.event.UploadEvent;
import fm.whistle.remote.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shown by UploadActivity while its files upload. Cancel stops the upload through
 * UploadActivity.cancelUpload; the dialog closes itself when the upload completes (UploadEvent 1).
 */
public final class UploadDialogFragment extends DialogFragment {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The dialog, not a view group, hosts this layout, so it is inflated with no parent, and
        // the root view's own layout parameters are not applied.
        View v = inflater.inflate(R.layout.dialog_upload, null);
        Button cancelButton = (Button) v.findViewById(R.id.cancel);
        // The listener casts getActivity to UploadActivity, so this dialog must only be shown from
        // that activity.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ((UploadActivity) getActivity()).cancelUpload();
                // Removing the fragment right after the cancel request closes the dialog without
                // waiting for an upload event.
                close();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        Dialog dialog = builder.create();
        // This blocks only touches outside the dialog; the back key can still cancel it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keep the subscription paired with the
        // started state, so events posted while the fragment is stopped never reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * MAIN delivery runs close's fragment transaction on the UI thread, whichever thread posted
     * the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadEvent(UploadEvent event) {
        if (event.status == 1)
            close();
    }

    private void close() {
        try {
            // Any exception from the removal, such as a commit after the activity saved its state,
            // becomes a log line instead of a crash.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception e) {
            Log.e("UploadDialogFragment", "close: " + Log.getStackTraceString(e));
        }
    }
}
