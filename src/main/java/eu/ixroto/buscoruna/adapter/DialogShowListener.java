package eu.ixroto.buscoruna.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import eu.ixroto.buscoruna.model.Stop;

final class DialogShowListener implements DialogInterface.OnShowListener {

    final Activity activity;
    final String idLine;
    final Stop stop;
    final String stopId;
    final int[] minutes;

    DialogShowListener(Activity activity, String idLine, Stop descriptionLine, String stopId, int[] minutes) {
        this.activity = activity;
        this.idLine = idLine;
        this.stop = descriptionLine;
        this.stopId = stopId;
        this.minutes = minutes;
    }

    /**
     * Runs once the dialog is on screen, which is the point where getButton returns the positive
     * button rather than null.
     */
    @Override
    public void onShow(final DialogInterface dialog) {
        Button prButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        // Replacing the button's click listener keeps the dialog open after a press. It is closed
        // only by a successful registration.
        prButton.setOnClickListener(new TokenButtonListener(this, dialog));
    }
}
