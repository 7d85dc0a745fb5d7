/*
 * Shows the upcoming arrivals of one trip, with a row per arrival holding the bus label, the wait
 * and the stop carried by the arrival. A placeholder arrival turns its row into a single no-buses
 * message. A long press on a real arrival opens a dialog that can set an arrival alert or open the
 * line map; both use the trip's line and stop. Labels and the highlight palette are loaded once in
 * the constructor, and setArrivals refreshes the rows in place.
 */
package eu.ixroto.buscoruna.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.model.Arrival;
import eu.ixroto.buscoruna.model.Trip;
import eu.ixroto.buscoruna.support.ColorPalette;
import eu.ixroto.buscoruna.support.Navigator;

import java.util.List;

public final class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleHolder> {

    private final Context context;
    private final Trip itinerary;
    /**
     * Cleared and refilled by setArrivals, so the list given to the constructor must support clear
     * and addAll and is changed in place.
     */
    private final List<Arrival> arrivals;
    /**
     * Resolved once from the context's resources, so every row uses the language that was active
     * when the adapter was built.
     */
    private final String busLabel, arrivalLabel, minutesLabel;
    private final ColorPalette highlight;

    public static class ScheduleHolder extends RecyclerView.ViewHolder {

        final TextView busNumber;
        public final TextView waitTime;
        public final TextView lastStop;
        /** The last stop's colour as inflated, for rows whose stop is not highlighted. */
        final int defaultTextColor;

        public ScheduleHolder(View itemView) {
            super(itemView);

            busNumber = (TextView) itemView.findViewById(R.id.num_bus);
            waitTime = (TextView) itemView.findViewById(R.id.tmp_espera);
            lastStop = (TextView) itemView.findViewById(R.id.ult_parada);
            // Read right after inflation, before any bind changes it, so it holds the layout's own
            // colour.
            defaultTextColor = lastStop.getCurrentTextColor();
        }

    }

    public ScheduleAdapter(Context context, Trip itinerary, List<Arrival> arrivals) {
        this.arrivals = arrivals;
        this.context = context;
        this.itinerary = itinerary;

        busLabel = context.getResources().getString(R.string.bus);
        arrivalLabel = context.getResources().getString(R.string.llegada);
        minutesLabel = context.getResources().getString(R.string.minutosShort);
        this.highlight = new ColorPalette(context);
    }

    /**
     * Long-press dialog. Position 0 sets an arrival alert and 1 opens the line map; other positions
     * do nothing. The positions must follow R.array.bus_options_short.
     */
    private void showArrivalOptions(final Arrival arrival) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title reuses the row's bus label, for example the bus label string followed by a
        // space and the arrival label.
        String title = (busLabel + " " + arrival.getLabel());
        builder.setTitle(title);
        builder.setIcon(DialogHelper.getLineDrawableIdByCode(itinerary.getLine().getIcon(), context));
        builder.setItems(R.array.bus_options_short, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // The alert receives the rounded minutes as a string, together with the trip's
                    // stop and line URL and the line's short name.
                    DialogHelper.showArrivalAlert((Activity) context, itinerary.getStop(), itinerary.getLine().getUrl(),
                            arrival.getLabel(), itinerary.getLine().getShortName(), String.valueOf(arrival.getRoundedMinutes()));
                } else if (which == 1) {
                    Navigator.openLineMap(context, itinerary.getLine());
                }
            }
        });
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBindViewHolder(ScheduleHolder holder, int position) {
        final Arrival arrival = arrivals.get(position);

        // A placeholder row shows only the no-buses text and hides the bus number and wait time.
        // Rows are recycled, so each branch sets what the other changes.
        if (arrival.isPlaceholder()) {
            holder.lastStop.setText(R.string.noHayEnLinea);
            holder.busNumber.setVisibility(View.GONE);
            holder.waitTime.setVisibility(View.GONE);
            holder.itemView.setOnLongClickListener(null);
        } else {
            holder.busNumber.setVisibility(View.VISIBLE);
            holder.waitTime.setVisibility(View.VISIBLE);
            holder.busNumber.setText(busLabel + " " + arrival.getLabel());

            // The wait text is chosen from the raw minutes: 0 shows "<1" plus the minutes label,
            // -1 shows the arrival label, and any other value shows the rounded minutes. For
            // example, a value of 7 gives " " + rounded minutes + " " + minutesLabel.
            if (arrival.getMinutes() == 0) {
                holder.waitTime.setText(" <1 " + minutesLabel);
            } else if (arrival.getMinutes() == -1) {
                holder.waitTime.setText(" " + arrivalLabel);
            } else {
                holder.waitTime.setText(" " + arrival.getRoundedMinutes() + " " + minutesLabel);
            }

            // The colour is set on every bind so that rows follow the current night mode setting.
            if (DialogHelper.isNightMode(context)) {
                holder.waitTime.setTextColor(Color.LTGRAY);
            } else {
                holder.waitTime.setTextColor(Color.DKGRAY);
            }

            if (arrival.getStop() != null) {
                // An address of "Cocheras", in any letter case, replaces whatever wait text was
                // set above, including the <1 and arrival forms, with the rounded minutes followed
                // by an asterisk.
                if ("Cocheras".equalsIgnoreCase(arrival.getStop().getAddress())) {
                    holder.waitTime.setText(" " + arrival.getRoundedMinutes() + " " + minutesLabel + "*");
                }

                holder.lastStop.setText(arrival.getStop().getName());

                // Stops under works are drawn in dark yellow. Other stops get the inflated colour
                // back, because a recycled row may still be yellow from an earlier bind.
                if (arrival.getStop().isUnderWorks()) {
                    holder.lastStop.setTextColor(highlight.getDarkYellow());
                } else {
                    holder.lastStop.setTextColor(holder.defaultTextColor);
                }
            } else {
                // Clears text left over from a previous binding when the arrival has no stop.
                holder.lastStop.setText("");
            }

            // A fresh listener on each bind captures this row's arrival; the placeholder branch
            // removes it.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showArrivalOptions(arrival);
                    return true;
                }
            });
        }
    }

    @Override
    public ScheduleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rowlist_tiemposlinea, parent, false);

        return new ScheduleHolder(v);
    }

    public void setArrivals(List<Arrival> arrivals) {
        // If the argument is the adapter's own list object, clear() empties it before addAll runs,
        // which leaves no rows.
        this.arrivals.clear();
        this.arrivals.addAll(arrivals);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return arrivals.size();
    }

}
