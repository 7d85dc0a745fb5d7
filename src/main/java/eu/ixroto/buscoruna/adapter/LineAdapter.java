/*
 * Lists bus lines as rows showing the line icon and long name. Tapping a row opens a dialog whose
 * entries come from LineOptionsAdapter. The position chosen in that dialog is passed to Navigator,
 * which opens the route, map, status or timetable screen for that line.
 */
package eu.ixroto.buscoruna.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.model.Line;
import eu.ixroto.buscoruna.support.Navigator;

import java.util.List;

public class LineAdapter extends RecyclerView.Adapter<LineAdapter.LineHolder> {

    private List<Line> lines;
    private Context context;

    public static class LineHolder extends RecyclerView.ViewHolder {

        public TextView label;
        public ImageView icon;

        public LineHolder(View itemView, TextView label, ImageView icon) {
            super(itemView);

            this.label = label;
            this.icon = icon;
        }

    }

    public LineAdapter(Context context, List<Line> lines) {
        this.lines = lines;
        this.context = context;
    }

    /**
     * Positions 0 and 1 open the route and pass the position itself on to Navigator. Position 2
     * opens the map and 4 opens the line status. Any other position, including 3, opens the
     * timetable. These positions must stay in step with the rows LineOptionsAdapter builds.
     */
    private DialogInterface.OnClickListener createLineClickListener(final Line line) {
        return new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                if (which == 0 || which == 1) {
                    Navigator.openRoute(context, line, which);
                } else if (which == 2) {
                    Navigator.openLineMap(context, line);
                } else if (which == 4) {
                    Navigator.openLineStatus(context, line);
                } else {
                    Navigator.openTimetable(context, line);
                }
            }
        };
    }

    @Override
    public void onBindViewHolder(LineHolder holder, int position) {
        final Line line = lines.get(position);

        // The same drawable id is looked up again for the dialog icon when the row is tapped.
        int iconId = DialogHelper.getLineDrawableId(line, context);

        holder.icon.setImageResource(iconId);
        holder.label.setText(line.getLongName());

        // Each bind replaces the recycled row's listener, so a tap always refers to the line now
        // shown.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setIcon(DialogHelper.getLineDrawableId(line, context));
                builder.setTitle(R.string.dialogLineaSelectOption);

                builder.setAdapter(new LineOptionsAdapter(context, line, true), createLineClickListener(line));

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    @Override
    public LineHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rowlist_lineas, parent, false);

        ImageView icon = (ImageView) v.findViewById(R.id.icono_linea);
        TextView text = (TextView) v.findViewById(R.id.texto_linea);
        return new LineHolder(v, text, icon);
    }

    @Override
    public int getItemCount() {
        return lines.size();
    }

}
