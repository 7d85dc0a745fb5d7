/*
 * Spinner adapter over trips for choosing a line at a stop, where a trip with no line stands for
 * all lines. The closed view shows "L", the short name and the stop, or the "todas" text plus the
 * stop. Dropdown rows show the line label and short name, or "todas". Each newly inflated closed
 * view records its sub-text view in the public subTextViews list so that other code can reach it.
 * Observer registration does nothing.
 */
package eu.ixroto.buscoruna.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.model.Trip;

import java.util.ArrayList;
import java.util.List;

public final class LineSpinnerAdapter implements SpinnerAdapter {

  private final List<Trip> lines;

  private final String lineLabel;
  private final Context context;

  /**
   * Filled only in getView when a closed view is inflated; entries are never removed in this
   * class.
   */
  public final List<TextView> subTextViews;

  public LineSpinnerAdapter( Context context, List<Trip> lines ) {
    this.lines = lines;

    this.context = context;
    this.lineLabel = context.getResources().getString( R.string.linea );
    this.subTextViews = new ArrayList<>();
  }

  @Override
  public final int getCount() {
    return lines.size();
  }

  @Override
  public final Object getItem( int position ) {
    return lines.get( position );
  }

  @Override
  public final long getItemId( int position ) {
    return 0;
  }

  @Override
  public final int getItemViewType( int position ) {
    return 0;
  }

  @Override
  public final int getViewTypeCount() {
    return 1;
  }

  @Override
  public final boolean hasStableIds() {
    return false;
  }

  @Override
  public final boolean isEmpty() {
    return false;
  }

  @Override
  public final void registerDataSetObserver( DataSetObserver observer ) {}

  @Override
  public final void unregisterDataSetObserver( DataSetObserver observer ) {}

  @Override
  public final View getDropDownView( int position, View convertView, ViewGroup parent ) {
    View v = convertView;

    if ( v == null ) {
      LayoutInflater vi = ( LayoutInflater ) context
          .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
      // The dropdown uses a different layout from the closed view, and does not record any
      // sub-text view.
      v = vi.inflate( R.layout.simple_spinner_item_dropdown, parent, false );
    }

    Trip trip = lines.get( position );

    if ( trip != null ) {
      TextView textView = ( TextView ) v.findViewById( R.id.tv_spin );
      if ( trip.getLine() != null ) {
        textView.setText( this.lineLabel + ' ' + trip.getLine().getShortName() );
      } else {
        textView.setText( R.string.todas );
      }
    }

    return v;
  }

  @Override
  public final View getView( int position, View convertView, ViewGroup parent ) {

    View v;

    // A recycled closed view was already recorded when it was first inflated, so only new
    // inflations reach the recording step.
    if ( convertView != null ) {
      v = convertView;
    } else {
      LayoutInflater vi = ( LayoutInflater ) context
          .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
      v = vi.inflate( R.layout.simple_spinner_item, parent, false );

      final TextView subtext = v.findViewById( R.id.tv_spin_sub );
      // The contains check keeps the same view from being listed twice.
      if ( ! subTextViews.contains( subtext ) ) {
        subTextViews.add( subtext );
      }
    }

    Trip trip = lines.get( position );

    if ( trip != null ) {
      TextView valueTV = v.findViewById( R.id.tv_spin );
      if ( trip.getLine() != null ) {
        // getStop is used in both branches without a null check, so every non-null trip needs a
        // stop.
        valueTV.setText( "L" + trip.getLine().getShortName() + " - " + trip.getStop().toString() );
      } else {
        valueTV.setText( R.string.todas );
        // Reads back the resource text just set so the stop can be appended, giving the "todas"
        // text, " - ", then the stop.
        valueTV.setText( valueTV.getText() + " - " + trip.getStop().toString() ); // Añadimos la parada.
      }
    }

    return v;
  }
}
