/*
 * On a click of the accept button, gets the Firebase token and, if there is one, registers the
 * alert with the primary node and then the secondary node. An empty or missing token only shows
 * the error snackbar.
 */
package eu.ixroto.buscoruna.adapter;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;

class TokenButtonListener implements View.OnClickListener {

    final DialogShowListener dialogShowListener;
    final DialogInterface dialog;

    TokenButtonListener(DialogShowListener dialogShowListener, DialogInterface dialog) {
        this.dialogShowListener = dialogShowListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String token = FirebaseInstanceId.getInstance().getToken();
        // Only whether a token was received is logged, never its value.
        Log.i("BusCoruna", "Token: " + (token == null || token.isEmpty() ? "none" : "received"));
        if (token == null || token.isEmpty()) {
            DialogHelper.showErrorSnackbar(dialogShowListener.activity);
        } else {
            // minutes[0] is read at click time: 5 if the bar was never moved, else progress plus
            // 5.
            DialogHelper.registerTokenWithRetry(token, dialogShowListener.activity, dialogShowListener.busNumber, dialogShowListener.stop, dialogShowListener.idLine, dialogShowListener.minutes[0], dialog);
        }
    }
}
