/*
 * Lists the stops of one line in one direction as a vertical route drawing. onCreate reads the
 * "linea" and "Sentido" extras, loads that route's Itinerary entries from BusDatabase and sets the
 * title and info text. If any entry has a destination, the entries are split into one or two
 * tables at the first entry with no stops and drawn by fillTable; otherwise every row comes from
 * getStopsForLine. Each row holds a tinted line image, a node image and a stop label, and tapping
 * a stop opens its first trip through Navigator.
 */
package eu.ixroto.buscoruna.activity;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.model.Itinerary;
import eu.ixroto.buscoruna.model.Line;
import eu.ixroto.buscoruna.model.Stop;
import eu.ixroto.buscoruna.model.Trip;
import eu.ixroto.buscoruna.support.Navigator;

import java.util.ArrayList;
import java.util.List;

public class RouteActivity extends BaseActivity {

    private BusDatabase repository;
    private Line line;
    /**
     * Kept as a field so hasVariants can scan it after onCreate loads it.
     */
    private List<Itinerary> routeEntries;

    /**
     * The line image is stretched with FIT_XY to the full row height.
     */
    private ImageView createLineIcon() {
        ImageView lineIcon = new ImageView(this);
        lineIcon.setImageResource(R.drawable.linea_ruta_24dp);
        tintIcon(lineIcon);
        lineIcon.setLayoutParams(new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lineIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        return lineIcon;
    }

    /**
     * The node image is centred vertically, with a 5 px right margin before the label.
     */
    private ImageView createNodeIcon() {
        ImageView nodeIcon = new ImageView(this);
        nodeIcon.setImageResource(R.drawable.nodo_24dp);
        tintIcon(nodeIcon);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMargins(0, 0, 5, 0);
        nodeIcon.setLayoutParams(lp);
        return nodeIcon;
    }

    private TableRow createRow() {
        TableRow row = new TableRow(this);
        row.setLayoutParams(new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return row;
    }

    /**
     * A null stop gives an empty label with no click listener; bold marks the first and last
     * stops.
     */
    private TextView createStopView(final Stop stop, boolean bold) {
        TextView view = (TextView) LayoutInflater.from(this).inflate(R.layout.route_stop, null, false);
        view.setText(stop == null ? "" : stop.toString());
        view.setSingleLine(false);
        if (bold) {
            view.setTypeface(null, Typeface.BOLD);
        }
        if (stop != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View paramView) {
                    // Opens this line's first trip from the tapped stop, the same way the map's
                    // info-window click does.
                    Trip trip = RouteActivity.this.repository.getFirstSegment(stop, RouteActivity.this.line.getNumber());
                    Navigator.openSectionTimes(RouteActivity.this, trip);
                }
            });
        }
        return view;
    }

    /**
     * Labels a destination entry in the accent colour and always bold, whatever createStopView was
     * given.
     */
    private TextView createTerminalView(Stop stop) {
        TextView view = createStopView(stop, false);
        view.setTextColor(ContextCompat.getColor(this, R.color.corporative_accent));
        view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    /**
     * Returns true at the first entry with a destination; a null or empty list gives false.
     */
    private boolean hasVariants() {
        if (this.routeEntries == null || this.routeEntries.isEmpty()) {
            return false;
        }
        for (Itinerary entry : this.routeEntries) {
            if (entry.getDestination() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * An entry without a destination shows its origin, in bold at i == 0 or i + 1 == size. For
     * example, with 4 entries rows 0 and 3 are bold. An entry with a destination shows that
     * destination as a terminal label.
     */
    private void fillTable(LinearLayout table, List<Itinerary> input) {
        for (int i = 0; i < input.size(); ++i) {
            Itinerary step = input.get(i);
            TableRow row = createRow();
            row.addView(createLineIcon());
            row.addView(createNodeIcon());
            if (step.getDestination() == null) {
                row.addView(createStopView(step.getOrigin(), i == 0 || i + 1 == input.size()));
            } else {
                row.addView(createTerminalView(step.getDestination()));
            }
            table.addView(row);
        }
    }

    private void tintIcon(ImageView icon) {
        TypedValue outValue = new TypedValue();
        // Passing true follows references, so resourceId names the colour resource behind
        // colorControlNormal.
        getTheme().resolveAttribute(R.attr.colorControlNormal, outValue, true);
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(ContextCompat.getColor(this, outValue.resourceId)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.repository = BusDatabase.getInstance(this);

        this.line = (Line) getIntent().getSerializableExtra("linea");
        // Direction 0 reads origin >> destination in the title; any other value reverses them.
        Integer direction = (Integer) getIntent().getSerializableExtra("Sentido");
        this.routeEntries = this.repository.getRoutes(this.line.getNumber(), direction);
        boolean thereAreVariants = hasVariants();

        setContentView(R.layout.activity_route_simple);
        setupToolbar();

        String title = this.line.getShortName() + " - " + (direction == 0 ? (this.line.getOrigin() + " >> " + this.line.getDestination()) : (this.line.getDestination() + " >> " + this.line.getOrigin()));
        getSupportActionBar().setTitle(title);

        TextView info = findViewById(R.id.infoRuta);
        // The end stop is the destination for direction 0 and the origin otherwise; it fills the
        // info string's format argument.
        String endStop = direction == 0 ? this.line.getDestination() : this.line.getOrigin();
        String infoString = getResources().getString(thereAreVariants ? R.string.infoRutaVariantes : R.string.infoRuta, endStop);
        info.setText(infoString);

        LinearLayout table = (LinearLayout) findViewById(R.id.table);

        if (thereAreVariants) {
            LinearLayout table2 = null;
            boolean table2started = false;
            List<Itinerary> redTable = new ArrayList<>();
            List<Itinerary> greenTable = new ArrayList<>();

            // An entry without stops separates the first table from the second one
            for (Itinerary trip : this.routeEntries) {
                // Only the first all-null entry starts table2, and it is skipped itself; every
                // later entry goes to greenTable. For example, A, separator, B, C gives red [A]
                // and green [B, C].
                if (!table2started && trip.getDestination() == null && trip.getOrigin() == null) {
                    table2 = findViewById(R.id.table2);
                    table2.setVisibility(View.VISIBLE);
                    table2started = true;
                    continue;
                }
                if (table2started) {
                    greenTable.add(trip);
                    continue;
                }
                redTable.add(trip);
            }

            fillTable(table, redTable);
            // table2 is non-null only when a separator was found.
            if (table2started) {
                fillTable(table2, greenTable);
            }
        } else {
            // Without variants, the rows come from getStopsForLine rather than from routeEntries.
            List<Stop> listaParadas = this.repository.getStopsForLine(this.line.getNumber(), direction);
            // Same row layout as fillTable, with the first and last stops in bold.
            for (int i = 0; i < listaParadas.size(); i++) {
                TableRow row = createRow();
                row.addView(createLineIcon());
                row.addView(createNodeIcon());
                row.addView(createStopView(listaParadas.get(i), i == 0 || i + 1 == listaParadas.size()));
                table.addView(row);
            }
        }
    }
}
