/*
 * Shows the arrivals at one stop grouped by line. Each ServiceGroup row shows the next bus, its
 * wait, the destination stop name and the line icon, and tapping the row toggles a second section
 * that lists the group's other services. Expansion is remembered in expandedIds by line URL, so it
 * survives recycling and any refresh in which the URL stays the same. Each toggle rebinds the
 * whole list. A long press opens an options dialog whose actions look the line up in BusDatabase
 * by URL.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.model.Service2;
import eu.ixroto.buscoruna.model.ServiceGroup;
import eu.ixroto.buscoruna.model.Stop;
import eu.ixroto.buscoruna.support.ColorPalette;
import eu.ixroto.buscoruna.support.Navigator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StopAdapter extends RecyclerView.Adapter<StopAdapter.StopHolder> {

    private final Context context;
    private final Stop stop;
    /**
     * Cleared and refilled in place by setGroups, so the constructor's list must support clear and
     * addAll.
     */
    private final List<ServiceGroup> groups;
    private final String busLabel, arrivalLabel, minutesLabel;
    private final ColorPalette highlight;
    /**
     * Used only by the long-press dialog actions, for looking up the line and the first segment.
     */
    private final BusDatabase database;

    // Estado de expansión por linea: conjunto de líneas cuya otra fila está expandida
    private final Set<String> expandedIds = new HashSet<>();

    public static class StopHolder extends RecyclerView.ViewHolder {

        final TextView busNumber;
        public final ImageView busIcon;
        public final TextView waitTime;
        public final TextView lastStop;
        public final TextView otherBusNumber;
        public final TextView otherWaitTime;
        public final View separator;
        /** The last stop's colour as inflated, for rows whose stop is not highlighted. */
        final int defaultTextColor;

        public StopHolder(View itemView) {
            super(itemView);

            busNumber = (TextView) itemView.findViewById(R.id.num_bus);
            busIcon = itemView.findViewById(R.id.iv_linea);
            waitTime = (TextView) itemView.findViewById(R.id.tmp_espera);
            lastStop = (TextView) itemView.findViewById(R.id.ult_parada);
            otherBusNumber = itemView.findViewById(R.id.num_bus_otros);
            otherWaitTime = itemView.findViewById(R.id.tmp_espera_otros);
            separator = itemView.findViewById(R.id.separator);
            // Read right after inflation, before any bind changes it, so it holds the layout's own
            // colour.
            defaultTextColor = lastStop.getCurrentTextColor();
        }

    }

    public StopAdapter(Context context, List<ServiceGroup> groups, Stop stop, BusDatabase database) {
        busLabel = context.getResources().getString(R.string.bus);
        arrivalLabel = context.getResources().getString(R.string.llegada);
        minutesLabel = context.getResources().getString(R.string.minutosShort);
        this.highlight = new ColorPalette(context);
        this.groups = groups;
        this.context = context;
        this.database = database;
        this.stop = stop;
    }

    /**
     * Dialog options by position: 0 sets an arrival alert, 1 opens section times for the line's first segment
     * from this stop, and 2 opens the line map. The order must follow R.array.bus_options, and
     * each option looks the line up again by URL.
     */
    private void showStopOptions(final ServiceGroup serviceGroup) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = (busLabel + " " + serviceGroup.getBusNumber());
        builder.setTitle(title);
        builder.setIcon(DialogHelper.getLineDrawableIdByCode(serviceGroup.getLineCode(), context));
        builder.setItems(R.array.bus_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // The alert gets the group's minutes as they are, without rounding, and the
                    // line's short name comes from the database rather than from the group.
                    DialogHelper.showArrivalAlert((Activity) context, stop, serviceGroup.getLineUrl(),
                            serviceGroup.getBusNumber(), database.getLineByUrl(serviceGroup.getLineUrl()).getShortName(),
                            String.valueOf(serviceGroup.getMinutes()));
                } else if (which == 1) {
                    // Opens section times for the first segment that the database finds for this
                    // stop and the line's number.
                    Navigator.openSectionTimes(context, database.getFirstSegment(stop, database.getLineByUrl(serviceGroup.getLineUrl()).getNumber()));
                } else if (which == 2) {
                    Navigator.openLineMap(context, database.getLineByUrl(serviceGroup.getLineUrl()));
                }
            }
        });
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds two newline-separated columns that stay in step, one line per service. For example,
     * services A at 3 and B at 12 give "Bus A\nBus B" and "3 min\n12 min", using the loaded
     * labels. Null services leave both texts empty.
     */
    private void bindBuses(ServiceGroup serviceGroup, StopHolder holder) {
        // Concatenamos los valores
        StringBuilder busNumbers = new StringBuilder();
        StringBuilder waitTimes = new StringBuilder();

        if (serviceGroup.getServices() != null) {
            for (Service2 currService : serviceGroup.getServices()) {
                busNumbers.append(busLabel)
                        .append(" ")
                        .append(currService.getName())
                        .append("\n");
                waitTimes.append(currService.getMinutes())
                        .append(" ")
                        .append(minutesLabel)
                        .append("\n");
            }
        }

        // Eliminar el ultimo salto de linea
        if (busNumbers.length() > 0) {
            // Drops only the final newline, so n services produce n lines with no trailing blank
            // line.
            busNumbers = new StringBuilder(busNumbers.substring(0, busNumbers.length() - 1));
        }
        if (waitTimes.length() > 0) {
            waitTimes = new StringBuilder(waitTimes.substring(0, waitTimes.length() - 1));
        }

        holder.otherBusNumber.setText(busNumbers.toString());
        holder.otherWaitTime.setText(waitTimes.toString());
    }

    @Override
    public void onBindViewHolder(StopHolder holder, int position) {
        final ServiceGroup serviceGroup = groups.get(position);

        // An empty group shows only the no-buses text and hides the number, wait time, icon and
        // expanded row, and takes no taps. Rows are recycled, so each branch sets what the other
        // changes.
        if (serviceGroup.isEmpty()) {
            holder.lastStop.setText(R.string.noHayEnParada);
            holder.busNumber.setVisibility(View.GONE);
            holder.waitTime.setVisibility(View.GONE);
            holder.busIcon.setVisibility(View.GONE);
            holder.separator.setVisibility(View.GONE);
            holder.otherBusNumber.setVisibility(View.GONE);
            holder.otherWaitTime.setVisibility(View.GONE);
            holder.itemView.setActivated(false);
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
        } else {
            holder.busNumber.setVisibility(View.VISIBLE);
            holder.waitTime.setVisibility(View.VISIBLE);
            holder.busIcon.setVisibility(View.VISIBLE);
            holder.busNumber.setText(busLabel + " " + serviceGroup.getBusNumber());

            // The wait text is chosen from the minutes: 0 shows "<1", -1 shows the arrival label,
            // and any other value shows the minutes themselves. For example, 5 gives " 5 " +
            // minutesLabel.
            if (serviceGroup.getMinutes() == 0) {
                holder.waitTime.setText(" <1 " + minutesLabel);
            } else if (serviceGroup.getMinutes() == -1) {
                holder.waitTime.setText(" " + arrivalLabel);
            } else {
                holder.waitTime.setText(" " + serviceGroup.getMinutes() + " " + minutesLabel);
            }

            // The colour is set on every bind so that rows follow the current night mode setting.
            if (DialogHelper.isNightMode(context)) {
                holder.waitTime.setTextColor(Color.LTGRAY);
            } else {
                holder.waitTime.setTextColor(Color.DKGRAY);
            }

            if (serviceGroup.getLineCode() != null) {
                holder.busIcon.setImageResource(DialogHelper.getLineDrawableIdByCode(serviceGroup.getLineCode(), context));
            }

            if (serviceGroup.getStop() != null) {
                // An address of "Cocheras", in any letter case, replaces the wait text set above,
                // including the <1 and arrival forms, with the raw minutes followed by an
                // asterisk.
                if ("Cocheras".equalsIgnoreCase(serviceGroup.getStop().getAddress())) {
                    holder.waitTime.setText(" " + serviceGroup.getMinutes() + " " + minutesLabel + "*");
                }

                holder.lastStop.setText(serviceGroup.getStop().getName());

                // Dark yellow marks stops under works. Other stops get the inflated colour back,
                // because a recycled row may still be yellow from an earlier bind.
                if (serviceGroup.getStop().isUnderWorks()) {
                    holder.lastStop.setTextColor(highlight.getDarkYellow());
                } else {
                    holder.lastStop.setTextColor(holder.defaultTextColor);
                }
            } else {
                holder.lastStop.setText("");
            }

            // Set again on every bind, because the empty-group branch removes it from recycled
            // rows.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showStopOptions(serviceGroup);
                    return true;
                }
            });

            // Poblar la segunda fila (otros autobuses)
            bindBuses(serviceGroup, holder);

            // Mantener el estado al reciclar
            final boolean expanded = expandedIds.contains(serviceGroup.getLineUrl()) && serviceGroup.getServices() != null;
            // Visibilidad
            holder.separator.setVisibility(expanded ? View.VISIBLE : View.GONE);
            // A group with null services never shows as expanded, even when its URL is in
            // expandedIds. The separator and the two extra columns switch together.
            holder.otherBusNumber.setVisibility(expanded ? View.VISIBLE : View.GONE);
            holder.otherWaitTime.setVisibility(expanded ? View.VISIBLE : View.GONE);
            // The activated state follows the expansion, and the empty-group branch resets it to
            // false.
            holder.itemView.setActivated(expanded);

            // Click para mostrar/ocultar otras llegadas
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles using the expanded value captured at bind time, then rebinds every
                    // row so each listener is rebuilt with the new state. Groups with null
                    // services ignore taps.
                    if (serviceGroup.getServices() != null) {
                        if (expanded) {
                            expandedIds.remove(serviceGroup.getLineUrl());
                        } else {
                            expandedIds.add(serviceGroup.getLineUrl());
                        }
                        notifyDataSetChanged();
                    }
                }
            });

        }
    }

    @Override
    public StopHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rowlist_tiemposparada, parent, false);

        return new StopHolder(v);
    }

    public void setGroups(List<ServiceGroup> groups) {
        // If the argument is the adapter's own list object, clear() empties it before addAll runs,
        // which leaves no rows.
        this.groups.clear();
        this.groups.addAll(groups);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

}
