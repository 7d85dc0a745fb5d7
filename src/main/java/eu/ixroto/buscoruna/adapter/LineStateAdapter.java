/*
 * RecyclerView adapter showing where each bus on a line is. Each BusArrival binds into one of
 * three row states: out of service, a bus with no last stop, or a full position with time, last
 * stop and next stop. Every branch sets both the visibility and the text of the views it uses,
 * because holders are recycled. updateLines replaces the contents of the list held since
 * construction and redraws all rows.
 */
package eu.ixroto.buscoruna.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.model.BusArrival;

import java.util.List;

public final class LineStateAdapter extends RecyclerView.Adapter<LineStateAdapter.LineStateViewHolder> {

  /**
   * Holds the caller's list itself; updateLines clears and refills this same object, so it must be
   * mutable and the caller sees the change.
   */
  private final List<BusArrival> lines;

  private final String busLabel;
  private final String lastStopLabel;
  private final String nextStopLabel;

  public LineStateAdapter( Context context, List<BusArrival> lines ) {
    this.lines = lines;

    this.busLabel = context.getResources().getString(R.string.bus);
    this.lastStopLabel = context.getResources().getString(R.string.ultimaShort);
    // Resolved once; bind puts the last and next labels directly in front of the stop text with no
    // separator.
    this.nextStopLabel = context.getResources().getString(R.string.proximaShort);
  }

  @Override
  public LineStateAdapter.LineStateViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {

    View v = LayoutInflater
        .from( parent.getContext() )
        .inflate( R.layout.rowlist_estadolinea, parent, false );

    return new LineStateViewHolder( v );
  }

  @Override
  public void onBindViewHolder( LineStateViewHolder holder, int position ) {

    BusArrival line = lines.get(position);

    // Checked first, so an out-of-service entry never shows its bus name, even if it has a last
    // stop.
    if ( line.isOutOfService() ) {
      // Sin autobuses en la línea: se ocultan el número y la próxima parada
      holder.lastStopText.setText( R.string.noHayEnLinea );
      holder.busNumber.setVisibility( View.GONE );
      holder.nextStopText.setVisibility( View.GONE );
      holder.time.setText( "" );
    } else if ( line.getLastStop() == null ) {
      holder.busNumber.setVisibility( View.VISIBLE );
      holder.busNumber.setText( line.getBusName() );
      // A recycled row may still hold another bus's time and stops.
      holder.time.setText( "" );
      holder.lastStopText.setText( "" );
      holder.nextStopText.setVisibility( View.GONE );
    } else {
      holder.busNumber.setVisibility( View.VISIBLE );
      holder.nextStopText.setVisibility( View.VISIBLE );
      // For bus name "7" this shows the bus label, a space, then "7"; the second branch shows only
      // the bare name.
      holder.busNumber.setText( busLabel + ' ' + line.getBusName() );
      // The time gets a leading space; the other two branches blank it.
      holder.time.setText( " " + line.getTime() );
      holder.lastStopText.setText( lastStopLabel + line.getLastStop() );
      holder.nextStopText.setText( nextStopLabel + line.getNextStop() );
    }
  }

  public static class LineStateViewHolder extends RecyclerView.ViewHolder {

    final TextView busNumber;
    public final TextView time;
    public final TextView lastStopText;
    public final TextView nextStopText;

    public LineStateViewHolder( View itemView ) {
      super( itemView );

      busNumber = itemView.findViewById( R.id.num_bus2 );
      time = itemView.findViewById( R.id.hora );
      lastStopText = itemView.findViewById( R.id.ult_parada2 );
      nextStopText = itemView.findViewById( R.id.prox_parada );
    }

  }

  public void updateLines( List<BusArrival> lines ) {
    // If the argument is this same list, clear empties it before addAll and the adapter ends up
    // empty.
    this.lines.clear();
    this.lines.addAll( lines );

    // Redraws every row, since there is no per-item diff.
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return lines.size();
  }
}
