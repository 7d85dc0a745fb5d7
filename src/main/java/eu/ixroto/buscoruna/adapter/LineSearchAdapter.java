/*
 * Autocomplete adapter for bus stops. getFilter lazily creates a single filter. Its
 * performFiltering queries the repository on the filter's worker thread and narrows non-empty
 * queries by name or code. publishResults then swaps in the results and notifies the view. results
 * starts as null, so getCount returns 0 until the first publish, while getItem and getView expect
 * a published list.
 */
package eu.ixroto.buscoruna.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.model.Stop;

import java.util.ArrayList;
import java.util.List;

/**
 * Este adaptador está diseñado para mostrar paradas de autobús.
 * Es de tipo autocomplete, mientras el usuario va escribiendo busca las paradas en el repositorio.
 */
public final class LineSearchAdapter extends ArrayAdapter<Stop> implements Filterable {
  private LineSearchFilter filter;
  /**
   * Assigned only in publishResults; all reads go through it rather than through the superclass
   * list.
   */
  private List<Stop> results;
  /**
   * Held only by the empty-query branch while it builds its results.
   */
  private final Object lock = new Object();
  private final Context context;
  private final BusDatabase repository;

  public LineSearchAdapter( Context context, BusDatabase repository, int textViewResourceId ) {
    // The superclass gets its own empty list that is never filled, which is why getItem,
    // getPosition, getCount and getView are overridden to read results.
    super( context, textViewResourceId, new ArrayList<Stop>() );
    this.context = context;
    this.repository = repository;
  }

  @Override
  public final Stop getItem( int position ) {
    return results.get( position );
  }

  @Override
  public final int getPosition( Stop item ) {
    // Relies on Stop equality, and returns -1 when the stop is not in the current results.
    return results.indexOf( item );
  }

  @Override
  public final int getCount() {
    return results == null ? 0 : results.size();
  }

  @Override
  public final Filter getFilter() {
    if ( filter == null ) {
      filter = new LineSearchFilter();
    }
    return filter;
  }

  @Override
  public final View getView( int position, View convertView, ViewGroup parent ) {
    View v = convertView;

    if (v == null) {
      LayoutInflater vi = (LayoutInflater) context
          .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
      v = vi.inflate( R.layout.row_busqueda, parent, false );
    }

    Stop stop = results.get( position );

    TextView place = v.findViewById( R.id.tvBusqueda );

    if ( place != null ) {
      place.setText( stop.toString() );
    }

    return v;
  }

  @Override
  public final long getItemId( int position ) {
    // Ids are positions, so they change whenever results is replaced.
    return position;
  }

  /**
   * Filtro que busca las paradas por nombre o por código.
   */
  private final class LineSearchFilter extends Filter {

    @Override
    protected final FilterResults performFiltering( CharSequence cs ) {

      FilterResults filterResults = new FilterResults();

      // For an empty query, the repository's answer is used unfiltered; publishResults assigns it
      // on the UI thread.
      if ( cs == null || cs.length() == 0 ) {
        synchronized ( lock ) {
          List<Stop> result = repository.searchStops( "" );
          filterResults.values = result;
          filterResults.count = result.size();
        }
      } else {
        // The repository does a first search with the raw text; the loop below narrows that answer
        // again.
        List<Stop> stops = repository.searchStops( cs.toString() );

        // Lower-casing the keyword and each name makes the name match ignore case; the code
        // comparison uses the same lower-cased text.
        String keyword = cs.toString().toLowerCase();
        int length = stops.size();

        List<Stop> resultList = new ArrayList<>();

        for ( int i = 0; i < length; i++ ) {
          Stop stop = stops.get( i );
          // A stop matches if its name contains the keyword or its code equals it exactly: "12"
          // matches code 12 and any name containing "12", while "1" matches code 12 only if the
          // name contains "1".
          if ( stop.getName().toLowerCase().contains( keyword ) || String.valueOf( stop.getCode() ).equals( keyword ) ) {
            resultList.add( stop );
          }
        }

        filterResults.values = resultList;
        filterResults.count = resultList.size();
      }

      return filterResults;
    }

    @SuppressWarnings( "unchecked" )
    @Override
    protected final void publishResults( CharSequence constraint, Filter.FilterResults filterResults ) {
      // A count of 0 keeps the previous results and invalidates instead. The cast needs an
      // ArrayList: the non-empty branch always builds one, and the empty-query branch depends on
      // what searchStops returns.
      if ( filterResults.count > 0 ) {
        results = ( ArrayList< Stop > ) filterResults.values;
        notifyDataSetChanged();
      } else {
        notifyDataSetInvalidated();
      }

    }
  }
}
