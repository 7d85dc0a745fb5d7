/*
 * Installs the click handler on the arrival-alert dialog's accept button once the dialog is shown,
 * handing the stop, line, bus and minute choice to a TokenButtonListener.
 */
package eu.ixroto.buscoruna.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import eu.ixroto.buscoruna.model.Stop;

final class DialogShowListener implements DialogInterface.OnShowListener {

    final Activity activity;
    final String busNumber;
    final Stop stop;
    final String idLine;
    /**
     * One-element array shared with the SeekBar listener in showArrivalAlert, so a later read sees
     * the latest minute choice.
     */
    final int[] minutes;

    DialogShowListener(Activity activity, String busNumber, Stop stop, String idLine, int[] minutes) {
        this.activity = activity;
        this.busNumber = busNumber;
        this.stop = stop;
        this.idLine = idLine;
        this.minutes = minutes;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        // Replacing the button's own click listener stops the dialog from closing by itself, so it
        // closes only when the server answers OK.
        Button prButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        prButton.setOnClickListener(new TokenButtonListener(this, dialog));
    }
}
