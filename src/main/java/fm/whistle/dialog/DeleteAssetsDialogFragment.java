/*
 * A delete-confirmation dialog built from a custom layout. Cancel only removes this fragment. OK
 * first posts a DeleteAssetsEvent on the default EventBus and then removes the fragment, so any
 * deleting is left to the event's subscribers. A tap outside the dialog does not dismiss it. If
 * removing the fragment fails, the exception is logged and not rethrown.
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

import fm.whistle.event.DeleteAssetsEvent;
import fm.whistle.remote.R;

import org.greenrobot.eventbus.EventBus;

public final class DeleteAssetsDialogFragment extends DialogFragment {

    private Button cancelButton;
    private Button okButton;



    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with no parent because the view is handed to the AlertDialog builder below,
        // which supplies the container.
        View v = inflater.inflate(R.layout.dialog_delete_assets, null);
        cancelButton = (Button)v.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                final DeleteAssetsDialogFragment self = DeleteAssetsDialogFragment.this;
                try {
                    // Closes by removing the fragment through the activity's support
                    // FragmentManager. An exception here, such as getActivity() returning null
                    // after detach, is only logged.
                    self.getActivity().getSupportFragmentManager().beginTransaction().remove(self).commit();
                } catch (Exception e) {
                    Log.e("DeleteAssetsDialogFragm", "close: " + Log.getStackTraceString(e));
                }
            }
        });


        okButton = (Button)v.findViewById(R.id.action);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                final DeleteAssetsDialogFragment self = DeleteAssetsDialogFragment.this;
                // Posted before the removal, so the event still goes out even if closing the
                // dialog throws.
                EventBus.getDefault().post(new DeleteAssetsEvent());
                try {
                    self.getActivity().getSupportFragmentManager().beginTransaction().remove(self).commit();
                } catch (Exception e) {
                    Log.e("DeleteAssetsDialogFragm", "close: " + Log.getStackTraceString(e));
                }
            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(v);
        Dialog dialog = builder.create();
        // Only Cancel or OK closes the dialog; a touch outside it does nothing.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
