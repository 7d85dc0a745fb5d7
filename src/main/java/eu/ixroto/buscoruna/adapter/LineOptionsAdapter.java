/*
 * Builds the option rows of a line's dialog, each a label with a left icon. labels and icons are
 * parallel arrays filled once in the constructor, so position i pairs label i with icon i. With
 * hasMaps the order is: to destination, to origin, map, info, state (five rows). Without it the
 * map row is dropped, so info and state move from positions 3 and 4 to 2 and 3.
 */
package eu.ixroto.buscoruna.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.model.Line;

public final class LineOptionsAdapter extends BaseAdapter {
  private final Context context;
  private final String[] labels;
  /**
   * Drawable resource ids in the same order as labels.
   */
  private final Integer[] icons;

  /**
   * @param line    La línea para la que crear las opciones.
   * @param hasMaps Si se añade la opción del mapa.
   */
  public LineOptionsAdapter( Context context, Line line, boolean hasMaps ) {
    this.context = context;

    String toLabel = context.getResources().getString( R.string.dialogLineaTo );
    String estadoLabel = context.getResources().getString( R.string.dialogLineaState );
    String detallesLabel = context.getResources().getString( R.string.dialogLineaInfo );
    String desviosLabel = context.getResources().getString( R.string.dialogLineaMap );

    Integer detailsDrawable = R.drawable.ic_menu_info_details;
    Integer estadoDrawable = R.drawable.ic_menu_state;
    Integer desviosDrawable = R.drawable.ic_menu_mapmode;
    Integer idaDrawable = R.drawable.ic_menu_parada_ida;
    Integer vueltaDrawable = R.drawable.ic_menu_parada_vuelta;

    if ( hasMaps ) {
      // The first row reads the "to" label, a space, then the destination; the second uses the
      // origin, so the two rows are the two directions.
      this.labels = new String[] { toLabel + ' ' + line.getDestination(), toLabel + ' ' + line.getOrigin(), desviosLabel, detallesLabel, estadoLabel };
      this.icons = new Integer[] { idaDrawable, vueltaDrawable, desviosDrawable, detailsDrawable, estadoDrawable };
    }
    else {
      this.labels = new String[] { toLabel + ' ' + line.getDestination(), toLabel + ' ' + line.getOrigin(), detallesLabel, estadoLabel };
      this.icons = new Integer[] { idaDrawable, vueltaDrawable, detailsDrawable, estadoDrawable };
    }
  }

  @Override
  public int getCount() {
    // Both arrays always have the same length, so icons.length also counts the labels.
    return this.icons.length;
  }

  @Override
  public Object getItem( int position ) {
    // Items carry no object; a row is known only by its position.
    return null;
  }

  @Override
  public long getItemId( int position ) {
    return 0;
  }

  @Override
  public final View getView( int position, View convertView, ViewGroup parent ) {
    View v = convertView;

    if ( v == null ) {
      LayoutInflater vi = ( LayoutInflater ) context
          .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
      v = vi.inflate( R.layout.rowlist_lineaoptions, parent, false );
    }

    final TextView textView = v.findViewById( R.id.text );
    textView.setText( labels[ position ] );
    // Only the left drawable is set; 0 for the others means no drawable there.
    textView.setCompoundDrawablesWithIntrinsicBounds( icons[ position ], 0, 0, 0 );

    return v;
  }
}
