/*
 * Builds an AlertDialog from the fragment arguments; its positive button starts DownloadService
 * with the update URL, and its negative button only closes the dialog.
 */
package cn.com.norvivel.buzz.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.fragment.settings.DownloadService;

/**
 * Offers a new version: shows the argument "message" (the version label) and, on the positive button,
 * has DownloadService download the APK at the argument "updateUrl".
 */
public class UpdateDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must be set before the dialog is shown, or getArguments is null; the URL
        // is read once here so the click handler can pass it on under the same key.
        final String updateUrl = getArguments().getString("updateUrl");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.check_update_yes)
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(R.string.dialogPositiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), DownloadService.class);
                        intent.putExtra("updateUrl", updateUrl);
                        getActivity().startService(intent);
                    }
                })
                .setNegativeButton(R.string.dialogNegativeButton, null)
                .create();
    }
}
