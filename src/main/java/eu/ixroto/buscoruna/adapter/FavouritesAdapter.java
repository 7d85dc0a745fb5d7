/*
 * RecyclerView adapter over saved favourites. Each bound row gets a title built from the stop and
 * an optional name, a row of line icons, and a toggle that flips the favourite's active flag and
 * rebinds that row. A click on the whole row opens section times when the favourite has a trip,
 * and stop times otherwise. The holder's views are looked up once in onCreateViewHolder and handed
 * to the holder.
 */
package eu.ixroto.buscoruna.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.model.TripDetails;
import eu.ixroto.buscoruna.support.Navigator;

import java.util.List;

public class FavouritesAdapter extends RecyclerView.Adapter<FavouritesAdapter.FavouriteViewHolder> {

  /**
   * The caller's list is used directly; getItemCount reads its size on each call.
   */
  private List<TripDetails> favourites;
  private Context context;

  public FavouritesAdapter( Context context, List<TripDetails> favourites ) {
    this.favourites = favourites;
    this.context = context;
  }

  @Override
  public void onBindViewHolder( final FavouriteViewHolder holder, final int position ) {

    final TripDetails favourite = favourites.get( position );

    // This early return leaves the recycled row's previous title, icons and listeners in place.
    if ( favourite.getStop() == null ) {
      return;
    }

    // Without a name, the title is the stop's own text. Otherwise it is the formatted code, "
    // - ", then the name.
    if ( favourite.getName() == null ) {
      holder.title.setText( favourite.getStop().toString() );
    } else {
      String text = favourite.getStop().getFormattedCode() + " - " + favourite.getName();
      holder.title.setText( text );
    }

    holder.toggleContainer.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View view ) {
        // Mutates the model object itself and rebinds the row; position is the value captured when
        // this row was bound.
        favourite.setActive( ! favourite.isActive() );
        notifyItemChanged( position );
      }
    } );

    // Rows are recycled, so without this clear the icons from an earlier binding would pile up
    // next to the new ones.
    holder.iconsContainer.removeAllViews();

    int sizeInDp = 27; // Tamaño de los iconos en dp, convertido a píxeles.
    final float scale = context.getResources().getDisplayMetrics().density;
    // Rounded dp-to-pixel conversion: at density 2.0, 27 * 2 + 0.5 = 54.5, which truncates to 54
    // px; at density 1.5, 40.5 + 0.5 gives 41 px.
    int sizeInPixels = ( int ) ( sizeInDp * scale + 0.5f );

    // Adds one fixed-size icon per line icon code, in list order.
    for ( String lineCode : favourite.getLineIcons() ) {
      ImageView icon = new ImageView( context );
      icon.setImageResource( DialogHelper.getLineDrawableIdByCode( lineCode, context ) );
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( sizeInPixels, sizeInPixels );
      icon.setLayoutParams( layoutParams );
      holder.iconsContainer.addView( icon );
    }

    holder.itemView.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View view ) {

        // A favourite with a trip opens that section's times; one without a trip falls back to the
        // times for the stop alone.
        if ( favourite.getTrip() != null ) {
          Navigator.openSectionTimes( context, favourite );
        } else {
          Navigator.openStopTimes( context, favourite.getStop() );
        }
      }
    });
  }

  @Override
  public FavouriteViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {

    // Passing parent with attachToRoot false lets the row get layout params from the RecyclerView
    // without adding it yet.
    View mItemView = LayoutInflater.from( parent.getContext() ).
        inflate( R.layout.main_fav_rowlist, parent, false );

    TextView title = mItemView.findViewById( R.id.text );
    LinearLayout toggleContainer = mItemView.findViewById( R.id.container );
    LinearLayout iconsContainer = mItemView.findViewById( R.id.containerIcons );

    return new FavouriteViewHolder(mItemView, title, toggleContainer, iconsContainer );
  }

  /**
   * Holds the three views found in onCreateViewHolder, so binding avoids repeated findViewById
   * calls.
   */
  public static class FavouriteViewHolder extends RecyclerView.ViewHolder {

    public TextView title;
    public LinearLayout toggleContainer;
    public LinearLayout iconsContainer;

    public FavouriteViewHolder( View itemView, TextView title, LinearLayout toggleContainer, LinearLayout iconsContainer ) {
      super( itemView );

      this.title = title;
      this.toggleContainer = toggleContainer;
      this.iconsContainer = iconsContainer;
    }
  }

  @Override
  public int getItemCount() {
    return favourites.size();
  }
}
