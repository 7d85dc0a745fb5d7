package eu.ixroto.buscoruna.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.rest.MagallanesEndpoint;
import eu.ixroto.buscoruna.rest.magallanes.MagResponse;
import eu.ixroto.buscoruna.rest.magallanes.Place;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Este adaptador está diseñado para mostrar lugares.
 * Es de tipo autocomplete, mientras el usuario va escribiendo le realiza peticiones al
 * Web Service de Magallanes para intentar localizar el lugar.
 */
public final class PlaceSearchAdapter extends ArrayAdapter<Place> implements Filterable {

  /**
   * Remote search endpoint; each non-empty query starts one call.
   */
  MagallanesEndpoint endpoint;

  private PlaceSearchFilter filter;
  /**
   * Replaced by publishResults on an empty query and by the response callback, both on the UI
   * thread.
   */
  private List< Place > places = new ArrayList<>();
  private final Object lock = new Object();
  private final Context context;

  public PlaceSearchAdapter( Context context, int resource, MagallanesEndpoint endpoint ) {
    super( context, resource, new ArrayList<Place>() );

    this.context = context;
    this.endpoint = endpoint;
  }

  @Override
  public final Place getItem( int position ) {
    return places.get( position );
  }

  @Override
  public final int getCount() {
    return places == null ? 0 : places.size();
  }

  @Override
  public final Filter getFilter() {
    if ( filter == null ) {
      filter = new PlaceSearchFilter();
    }
    return filter;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;

    if (v == null) {
      LayoutInflater vi = (LayoutInflater) context
          .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
      v = vi.inflate( R.layout.row_busqueda, parent, false );
    }

    Place place = places.get( position );

    TextView placeName = v.findViewById( R.id.tvBusqueda );
    if ( placeName != null ) {
      placeName.setText( place.getDetail().getName() );
    }

    return v;
  }

  @Override
  public final long getItemId(int position) {
    return position;
  }

  /**
   * Representa el filtro que obtiene el lugar buscado mediante el Web Service.
   */
  private final class PlaceSearchFilter extends Filter {

    @Override
    protected final FilterResults performFiltering( CharSequence cs ) {

      final FilterResults filterResults = new FilterResults();

      // An empty query reports nothing found; publishResults clears places on the UI thread.
      if ( cs == null || cs.length() == 0 ) {
        synchronized ( lock ) {
          filterResults.values = new ArrayList<>();
          filterResults.count = 0;
        }
      } else {
        // The call is asynchronous. The values returned from this method are whatever places held
        // before this query's response. The response later replaces places and notifies the
        // adapter itself.
        Call< MagResponse > call = endpoint.search( cs.toString() );

        // Retrofit on Android delivers these callbacks on the main thread.
        call.enqueue( new Callback<MagResponse>() {
          @Override
          public void onResponse( Call<MagResponse> call, Response<MagResponse> response ) {
            // Only successful responses change places. Failures are only logged and keep the
            // current list.
            if ( response.isSuccessful() ) {
              MagResponse request = response.body();
              // Assigned before the empty check, so an empty response also clears what is shown.
              places = request.getFeatures();

              if ( request.getFeatures().isEmpty() ) {
                // Logs the query text echoed back in the response.
                Log.i( "BusCoruna", "MagResponse for " + request.getGeocoding().getQuery().getText() );
                notifyDataSetInvalidated();
              }
              else {
                // Also logs the first place's name as the top match.
                Log.i( "BusCoruna", "MagResponse for " + request.getGeocoding().getQuery().getText() +
                    " => " + request.getFeatures().get(0).getDetail().getName() );
                filterResults.values= places;
                filterResults.count = places.size();
                notifyDataSetChanged();
              }
            }
          }

          @Override
          public void onFailure( Call<MagResponse> call, Throwable t ) {
            Log.e( "BusCoruna", "Error consultando a magallanes ", t );
          }
        } );

        filterResults.values= places;
        filterResults.count = places.size();
      }
      return filterResults;
    }

    @Override
    protected final void publishResults( CharSequence constraint, Filter.FilterResults filterResults ) {
      // The count only decides between refresh and invalidate; the list itself is already in
      // places, but for an empty query, which clears it here.
      if ( constraint == null || constraint.length() == 0 ) {
        places = new ArrayList<>();
      }
      if (filterResults != null && filterResults.count > 0) {
        notifyDataSetChanged();
      } else {
        notifyDataSetInvalidated();
      }
    }
  }
}
