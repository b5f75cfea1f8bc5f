package com.selmevel.android.compmanplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selmevel.android.vcelibrary.VcxDownloadAsync;

/**
 * Dialog for entering a remote path and starting its download.
 * @see AlertDialog.Builder
 */
public class AddRemoteFragment extends DialogFragment {

    Context context;
    private EditText input;
    String path;

    /**
     * The positive button gets an empty listener here only so that the button exists. onStart()
     * replaces it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the Activity context, needed to build the alert box
        final Activity activity = getActivity();

        input = new EditText(activity);
        input.setMinHeight(100);
        input.setGravity(Gravity.BOTTOM);
        input.setHint(R.string.aplus_remoteexample);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setTextColor(Color.WHITE);

        AlertDialog.Builder builder =
            new AlertDialog.Builder(activity, R.style.Dialog_Alert)
                .setTitle(R.string.aplus_remotepath)
                    .setIcon(R.drawable.ic_dialog_web)
                .setView(input)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing here (gets overridden later)
                    }
                });

            context = builder.getContext(); // Kept for showing alerts in this dialog frame

            return builder.create();
    }

    /**
     * The button is only available once the dialog is shown, hence onStart. Setting the click
     * listener directly on the button skips the dialog's auto-dismiss, so the input stays open
     * after an empty-path alert or a download start.
     */
    @Override
    public void onStart() {
        super.onStart();

        AlertDialog d = (AlertDialog) getDialog();
        if(d != null) {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    path = input.getText().toString();
                    // Only an empty string is rejected here. Whitespace-only text is passed to the
                    // download as is.
                    if(path.length() == 0) {
                        showAlert(R.string.aplus_remoteempty, R.string.aplus_remoteemptymsg);
                    } else {
                        Activity activity = getActivity();
                        VcxDownloadAsync down = new VcxDownloadAsync(activity);
                        down.execute(path);
                    }
                }
            });
        }
    }


    // Asks whether an existing file should be overwritten by the download
    public void existsFileAlert() {
        new AlertDialog.Builder(context, R.style.Dialog_Alert)
                .setTitle(R.string.aplus_remotexists)
                .setIcon(R.drawable.ic_dialog_alert)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener () {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reuses the path from the last OK press. overwrite() must be called
                            // before execute() starts the task.
                            Activity activity = getActivity();
                            VcxDownloadAsync down = new VcxDownloadAsync(activity);
                            down.overwrite();
                            down.execute(path);
                        }
                    }
                )
                .show();
    }

    public void invalidFileAlert() {
        showAlert(R.string.aplus_remoteinvalid, R.string.aplus_remoteinvalidmsg);
    }

    public void invalidExtensionAlert() {
        showAlert(R.string.aplus_extensioninvalid, R.string.aplus_extensioninvalidmsg);
    }

    public void invalidUrlAlert() {
        showAlert(R.string.aplus_urlinvalid, R.string.aplus_urlinvalidmsg);
    }

    public void unsupportedVersionAlert() { showAlert(R.string.aplus_unsupported, R.string.aplus_unsupportedmsg); }

    /**
     * An id of 0 skips the title or message. The OK button just closes the alert. Uses the
     * dialog's own context so the alert takes its theme.
     */
    private void showAlert(int titleid, int msgid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Dialog_Alert);
        builder.setIcon(R.drawable.ic_dialog_alert);
        builder.setNeutralButton(R.string.ok,null);
        if(titleid != 0) {
            builder.setTitle(titleid);
        }
        if(msgid != 0) {
            builder.setMessage(msgid);
        }
        builder.show();
    }
}
