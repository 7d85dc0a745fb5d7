/*
 * Shows the timetable of one bus line. `onCreate` reads the `Line` from the "linea" intent extra
 * and loads the date label, then `loadTimetable` shows a progress dialog and fetches the timetable
 * text on a background thread. The result goes back to the UI thread, where `showTimetable` turns
 * each entry into text views added to the layout. The progress dialog field is shared by the fetch
 * callback and `onDestroy`, and either of them may dismiss it.
 */
package eu.ixroto.buscoruna.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.adapter.DialogHelper;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.model.Line;
import eu.ixroto.buscoruna.support.HttpFetcher;

import java.util.List;

public final class InfoLineaActivity extends BaseActivity {

    /**
     * Set from the intent in `onCreate` before `loadTimetable` runs, because the fetch path is
     * built from its short name.
     */
    private Line line;
    /**
     * Label text put before the timetable's own date in the footer line; it must be loaded before
     * the fetch result arrives.
     */
    private String fechaInformacion;
    /**
     * Shown when the fetch starts and dismissed by the UI-thread callback, or by `onDestroy` if
     * the activity closes first.
     */
    private ProgressDialog progressDialog;

    private void loadTimetable() {
        this.progressDialog = DialogHelper.showDownloadProgress(this);
        new Thread() {
            public final void run() {
                // Runs off the UI thread; a null result is turned into a null list, so it ends in
                // the same no-connection dialog as a missing list.
                final HttpFetcher.FetchResult result = HttpFetcher.fetchWithFallback("timetable/line" + line.getShortName());
                InfoLineaActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Skips all view work once the activity is finishing; the dialog is then
                        // left for `onDestroy` to dismiss.
                        if (!InfoLineaActivity.this.isFinishing()) {
                            showTimetable(result != null ? result.getLines() : null);
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        }.start();
    }

    private void loadFechaInformacion() {
        this.fechaInformacion = getResources().getString(R.string.infoLineaFechaInformacion);
    }

    /**
     * Element 0 of the list is the date, and every later element is "heading&entry#entry…" with
     * each entry "label@value". For example, "Weekdays&Out@7:00#Back@7:30" adds a 20sp heading
     * "Weekdays" and then the 16sp lines "Out: 7:00" and "Back: 7:30".
     */
    private void showTimetable(List<String> lineas) {
        if (lineas == null) {
            DialogHelper.createNoConnectionDialog(this).show();
            return;
        }
        LinearLayout timetableLayout = findViewById(R.id.lallaut);
        // If the layout is not found, nothing is drawn and no error is shown.
        if (timetableLayout == null) {
            return;
        }
        ((ImageView) timetableLayout.findViewById(R.id.iconLinea)).setImageResource(DialogHelper.getLineDrawableId(this.line, this));
        String fecha = null;
        for (int i = 0; i < lineas.size(); i++) {
            if (i == 0) {
                fecha = lineas.get(i);
            } else {
                String[] horarios = lineas.get(i).split("&");
                timetableLayout.addView(DialogHelper.createTextView(this, horarios[0], 20.0f, 30));
                for (String horario : horarios[1].split("#")) {
                    String[] horarioSplit = horario.split("@");
                    timetableLayout.addView(DialogHelper.createTextView(this, horarioSplit[0] + ": " + horarioSplit[1], 16.0f, 8));
                }
            }
        }
        // The date line is added last, after all groups, in small right-aligned text.
        TextView dateText = DialogHelper.createTextView(this, fechaInformacion + " " + fecha, 10.0f, 20);
        dateText.setGravity(Gravity.RIGHT);
        timetableLayout.addView(dateText);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        BusDatabase.getInstance(this);
        setContentView(R.layout.main_infolinea);
        setupToolbar();
        // Must come before `loadTimetable`, which reads `line` on its worker thread.
        this.line = (Line) getIntent().getSerializableExtra("linea");
        loadFechaInformacion();
        loadTimetable();
    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog still on screen, so it is not left attached to the window of a
        // destroyed activity.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
