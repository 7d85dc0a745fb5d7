/*
 * List adapter for timetable rows, each holding a pair of times for the two directions, shown as
 * init and end. Row 0 is a header with the departure-from label, bold and in the default colour.
 * Later rows use the accent colour and bold type for special times. The default text colour is
 * captured from a freshly inflated row and reused to reset colours on recycled rows.
 */
package eu.ixroto.buscoruna.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.rest.time.Time;

import java.util.List;

public class TimeAdapter extends ArrayAdapter<Time[]> {
  private final List<Time[]> times;
  private final Context context;

  /**
   * Null until the first inflation; after that it holds the layout's own text colour.
   */
  Integer defaultTextColor = null;

  public TimeAdapter( Context context, int textViewResourceId, List<Time[]> stopList ) {
    super( context, textViewResourceId, stopList );
    this.times = stopList;
    this.context = context;
  }

  @Override
  public final View getView( int position, View convertView, ViewGroup parent ) {
    View v = convertView;

    if ( v == null ) {

      LayoutInflater vi = ( LayoutInflater ) context
        .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
      v = vi.inflate( R.layout.rowlist_time, null );

      // Read right after inflation, before this method changes any colour, so it is the layout's
      // unstyled colour.
      defaultTextColor = (( TextView ) v.findViewById( R.id.row_init )).getTextColors().getDefaultColor();
    }

    TextView init = v.findViewById( R.id.row_init );
    TextView end = v.findViewById( R.id.row_end );

    // Each entry needs at least two times: index 0 for init and 1 for end.
    Time[] mTimes = times.get( position );

    if ( position == 0 ) {
      init.setText( context.getString( R.string.salidas_desde ) + " " + mTimes[ 0 ].getTime() );
      end.setText( context.getString( R.string.salidas_desde ) + " " + mTimes[ 1 ].getTime());
      init.setTypeface( Typeface.DEFAULT_BOLD );
      end.setTypeface( Typeface.DEFAULT_BOLD );
      // Reset here because a recycled row may still carry the accent colour from a special time.
      init.setTextColor( defaultTextColor );
      end.setTextColor( defaultTextColor );
    } else {
      init.setText( mTimes[ 0 ].getTime() );
      end.setText( mTimes[ 1 ].getTime() );

      // Each cell is styled on its own, and both branches set both colour and typeface so that a
      // recycled row keeps no earlier styling.
      if ( mTimes[ 0 ].isSpecial() ) {
        init.setTextColor( ContextCompat.getColor( context, R.color.corporative_accent ) );
        init.setTypeface( Typeface.DEFAULT_BOLD );
      } else {
        init.setTextColor( defaultTextColor );
        init.setTypeface( Typeface.DEFAULT );
      }

      if ( mTimes[ 1 ].isSpecial() ) {
        end.setTextColor( ContextCompat.getColor( context, R.color.corporative_accent ) );
        end.setTypeface( Typeface.DEFAULT_BOLD );
      } else {
        end.setTextColor( defaultTextColor );
        end.setTypeface( Typeface.DEFAULT );
      }
    }
    return v;
  }
}
