/*
 * Spinner adapter over a list of trips, used to pick a line when adding a favourite. The closed
 * view shows "L", the short name and the stop, while dropdown rows show the line label and short
 * name; a trip with no line shows the lineaSelect text in both. The field holds the caller's list
 * itself, and observer registration does nothing, so this adapter sends no change notices to the
 * spinner.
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

import java.util.List;

public final class FavouriteLineSpinnerAdapter implements SpinnerAdapter {

  private final List< Trip > lines;

  private final String lineLabel;
  private final Context context;

  public FavouriteLineSpinnerAdapter( Context context, List<Trip> lines ) {
    this.lines = lines;

    this.context = context;
    // Resolved once here so that each dropdown row reuses the same label instead of looking it up
    // again.
    this.lineLabel = context.getResources().getString( R.string.linea );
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
    // Every item reports id 0 and hasStableIds answers false, so the position is the only identity
    // of an item.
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
    // Answers false whatever the list size; getCount carries the real size.
    return false;
  }

  @Override
  public final void registerDataSetObserver( DataSetObserver observer ) {}

  @Override
  public final void unregisterDataSetObserver( DataSetObserver observer ) {}

  @Override
  public final View getDropDownView( int position, View convertView, ViewGroup parent ) {
    View v = convertView;

    // A recycled row is reused as is, and a new one is inflated only when none is given.
    if ( v == null ) {
      LayoutInflater vi = ( LayoutInflater ) context
          .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
      v = vi.inflate( R.layout.simple_spinner_item_dropdown_add_favourite, parent, false );
    }

    Trip trip = lines.get( position );

    // A null entry leaves whatever text the reused view already had.
    if ( trip != null ) {
      TextView textView = ( TextView ) v.findViewById( R.id.tv_spin );
      if ( trip.getLine() != null ) {
        // For a short name "1A" this gives the label, a space, then "1A".
        textView.setText( this.lineLabel + ' ' + trip.getLine().getShortName() );
      } else {
        textView.setText( R.string.lineaSelect );
      }
    }

    return v;
  }

  @Override
  public final View getView( int position, View convertView, ViewGroup parent ) {
    View v = convertView;

    if ( v == null ) {
      LayoutInflater vi = ( LayoutInflater ) context
          .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
      v = vi.inflate( R.layout.simple_spinner_item_add_favourite, parent, false );
    }

    Trip trip = lines.get( position );

    if ( trip != null ) {
      TextView valueTV = v.findViewById( R.id.tv_spin );
      if ( trip.getLine() != null ) {
        // For short name "5" this gives "L5 - " followed by the stop's text; getStop is not
        // null-checked here, so a trip with a line needs a stop.
        valueTV.setText( "L" + trip.getLine().getShortName() + " - " + trip.getStop().toString() );
      } else {
        valueTV.setText( R.string.lineaSelect );
      }
    }

    return v;
  }
}
