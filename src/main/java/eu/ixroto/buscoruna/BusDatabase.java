/*
 * Reads and writes the app's SQLite database of bus stops (PARADA), route segments (TRAMO), lines
 * (LINEA), stops under works (OBRAS) and routes (RUTA), plus favourites, configuration, parameters
 * and ad preferences. getInstance builds one shared object and calls open(), which must run before
 * any query. open() sets the db handle and chooses the galician flag from the stored default
 * language or, failing that, the device locale. That flag steers the description readers toward
 * Galician columns. Many lookups pass stops through getReplacementStop, and importDatabase replays
 * a SQL file and then rebuilds the suggestion tables that searchSuggestions queries.
 */
package eu.ixroto.buscoruna;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import eu.ixroto.buscoruna.model.Itinerary;
import eu.ixroto.buscoruna.model.Language;
import eu.ixroto.buscoruna.model.ListOptions;
import eu.ixroto.buscoruna.model.Line;
import eu.ixroto.buscoruna.model.Stop;
import eu.ixroto.buscoruna.model.Trip;
import eu.ixroto.buscoruna.model.TripDetails;
import eu.ixroto.buscoruna.model.map.StopDistance;
import eu.ixroto.buscoruna.model.map.StopMarker;
import eu.ixroto.buscoruna.support.ServerUrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BusDatabase
{
	/**
	 * Assigned only in open(), and the query methods dereference it, so they fail if called before
	 * open(). importDatabase's File parameter is also named db, which is why that method writes
	 * this.db.
	 */
	SQLiteDatabase db;
	/**
	 * readStop and readStopDescription look these names up with getColumnIndexOrThrow, so any
	 * projection handed to them must carry all four; getStopsForLine and getStopById pass this
	 * array with them.
	 */
	protected static final String[] STOP_COLUMNS = { "ID_PARADA", "DESC_PARADA",
			"DESC_ALTERNATIVA_PARADA", "DESC_GALLEGO" };

	/**
	 * readLine and the three description helpers read this array by position: 0 is the id, 1 the
	 * code, 3 to 5 the Spanish texts, 6 to 8 the Galician texts, 9 the URL and 10 the icon.
	 * Reordering it changes which column each one reads. Index 2 is projected by some queries but
	 * read by none of the methods here.
	 */
	private static final String[] LINE_COLUMNS = { "ID_LINEA", "CODIGO",
			"CODIGO_ORIGEN", "DESCRIPCION_LINEA", "DESC_ORIGEN",
			"DESC_DESTINO", "DESCRIPCION_LINEA_GALLEGO", "DESC_ORIGEN_GALLEGO",
			"DESC_DESTINO_GALLEGO", "URL", "ICONO" };

	/**
	 * Index 0 is the stop under works and index 1 its substitute; getSegmentsForStop filters on
	 * one of them and reads the other.
	 */
	private static final String[] WORKS_COLUMNS = { "PARADA_OBRAS",
			"PARADA_SUSTITUTA" };

	/**
	 * Kept until open() builds the DatabaseHelper from it.
	 */
	private final Context context;
	private DatabaseHelper dbHelper;

	/**
	 * Created lazily by getInstance and reused from then on, together with the Context of that
	 * first call.
	 */
	private static BusDatabase instance;

	/**
	 * Indica si se usan las descripciones en gallego
	 */
	public boolean galician = false;

	/**
	 * Stores the context only. No database is opened until open() runs, which getInstance does
	 * right after construction.
	 */
	public BusDatabase(Context context)
	{
		this.context = context;
	}

	/**
	 * Uses getSegmentsForStop, which yields one Trip per matching segment ordered by line id, so a
	 * line with segments in both directions at this stop contributes its short name twice.
	 * Example: prefix "L" with short names 1 and 3 builds ", 1, 3", which becomes "L 1, 3". With
	 * no segments the builder stays empty and the result is "" without the prefix.
	 */
	public String buildStopLabel(String prefix, Stop stop)
	{
		List<Trip> segments = getSegmentsForStop(stop);
		StringBuilder sb = new StringBuilder();
		for (Trip segment : segments)
		{
			sb.append(", ");
			sb.append(segment.getLine().getShortName());
		}
		if (sb.length() > 0)
		{
			// substring(2) drops the ", " that was added before the first name.
			sb = new StringBuilder(prefix + " " + sb.substring(2));
		}
		return sb.toString();

	}

	/**
	 * Obtiene las lineas que pasan por una parada.
	 * 
	 * @param stopId
	 *            el identificador de la parada
	 * @return identificadores de las lineas
	 */
	public final List<Integer> getLinesForStop(final Integer stopId)
	{
		// The stop id is concatenated into the SQL. A null id becomes "= null", which matches no
		// row, so the list comes back empty. Rows whose line id is 22 are left out, as in
		// getLineIcons.
		String query = "select distinct LINEA_TRAMO from TRAMO where PARADA_TRAMO = "
				+ stopId + " and LINEA_TRAMO <> 22";
		Cursor c = db.rawQuery(query, null);
		List<Integer> lineas = new ArrayList<Integer>();
		if (c != null)
		{
			if (c.moveToFirst())
			{
				do
				{
					int idLinea = c.getInt(0);
					lineas.add(idLinea);
				}
				while (c.moveToNext());
			}
			c.close();
		}
		return lineas;
	}

	/**
	 * SELECT DISTINCT whose selection must carry its values inline, since no arguments, grouping,
	 * order or limit are passed.
	 */
	private Cursor queryDistinct(String table, String[] columns,
			String selection)
	{
		return db.query(true, table, columns, selection, null, null, null,
				null, null);
	}

	/**
	 * Looks each column up by name, so it works on any cursor that projects the LINE_COLUMNS
	 * names, including the coalesced aliases in getGroupedLinesForStop. CODIGO_ORIGEN is not read.
	 * The Line receives the id, the code, the three language-dependent texts, the URL and the
	 * icon.
	 */
	private Line readLine(Cursor cursor)
	{
		int id = cursor
				.getInt(cursor.getColumnIndexOrThrow(LINE_COLUMNS[0]));
		String codigo = cursor.getString(cursor
				.getColumnIndexOrThrow(LINE_COLUMNS[1]));
		String descripcion = lineDescription(cursor);
		String desc_origen = originDescription(cursor);
		String desc_destino = destinationDescription(cursor);
		String url = cursor.getString(cursor
				.getColumnIndexOrThrow(LINE_COLUMNS[9]));
		String icono = cursor.getString(cursor
				.getColumnIndexOrThrow(LINE_COLUMNS[10]));

		return new Line(id, codigo, descripcion, desc_origen, desc_destino,
				url, icono);
	}

	/**
	 * Same rule as lineDescription, applied to the origin text: Galician column 7 when galician is
	 * set and that column is not NULL, otherwise Spanish column 4.
	 */
	private String originDescription(Cursor cursor)
	{
		String desc = null;
		if (galician)
		{
			desc = cursor.getString(cursor
					.getColumnIndexOrThrow(LINE_COLUMNS[7]));
		}
		if (desc == null)
		{
			desc = cursor.getString(cursor
					.getColumnIndexOrThrow(LINE_COLUMNS[4]));
		}
		return desc;
	}

	/**
	 * Destination text: Galician column 8 when galician is set and that column is not NULL,
	 * otherwise Spanish column 5.
	 */
	private String destinationDescription(Cursor cursor)
	{
		String desc = null;
		if (galician)
		{
			desc = cursor.getString(cursor
					.getColumnIndexOrThrow(LINE_COLUMNS[8]));
		}
		if (desc == null)
		{
			desc = cursor.getString(cursor
					.getColumnIndexOrThrow(LINE_COLUMNS[5]));
		}
		return desc;
	}

	/**
	 * When galician is false the Galician column is not read at all. When it is true, a NULL
	 * Galician value falls back to the Spanish column, so a line without a translation still shows
	 * text.
	 */
	private String lineDescription(Cursor cursor)
	{
		String desc = null;
		if (galician)
		{
			desc = cursor.getString(cursor
					.getColumnIndexOrThrow(LINE_COLUMNS[6]));
		}
		if (desc == null)
		{
			desc = cursor.getString(cursor
					.getColumnIndexOrThrow(LINE_COLUMNS[3]));
		}
		return desc;
	}

	/**
	 * Two kinds of favourite share PARADA_FAVORITA. A Trip with a line stores its segment id in
	 * TRAMO_FAVORITO; one without a line stores its stop code in the PARADA_FAVORITA column. Each
	 * starts with CONTADOR 0. Returns false, inserting nothing, when the same segment or stop is
	 * already stored, and true after an insert. getFavorites tells the two kinds apart by which
	 * column is set.
	 */
	public final boolean addFavorite(Trip segment)
	{
		if (segment.getLine() != null)
		{
			if (isSegmentFavorite(segment))
			{
				return false;
			}
			db.execSQL("INSERT INTO PARADA_FAVORITA(TRAMO_FAVORITO, CONTADOR)"
					+ " VALUES (" + segment.getTripId() + ",0);");
		}
		else
		{
			// Inline duplicate check for a stop favourite, equivalent to isStopFavorite. The
			// cursor is closed on both branches before the method returns or inserts.
			Cursor cursor = db.query("PARADA_FAVORITA",
					new String[] { "PARADA_FAVORITA" }, "PARADA_FAVORITA="
							+ segment.getStop().getCode(), null, null, null,
					null);

			if ((cursor != null) && cursor.moveToFirst())
			{
				cursor.close();
				return false;
			}
			else if (cursor != null)
			{
				cursor.close();
			}
			db.execSQL("INSERT INTO PARADA_FAVORITA(PARADA_FAVORITA, CONTADOR)"
					+ " VALUES (" + segment.getStop().getCode() + ",0);");
		}
		return true;
	}

	/**
	 * getFavorites orders by CONTADOR descending, so a higher counter moves the favourite up its
	 * list. The row is found by the favourite id carried in the TripDetails, not by segment or
	 * stop.
	 */
	public final boolean updateFavoriteCounter(TripDetails segment, int counter)
	{
		// This method always returns true.
		db.execSQL("UPDATE PARADA_FAVORITA SET CONTADOR = " + counter
				+ " WHERE ID_FAVORITA = " + segment.getFavoriteId());
		return true;
	}

	/**
	 * Walks every row and keeps the last value, while setDefaultLanguage keeps the table to one
	 * row. Any exception, such as a missing table, is logged and gives null. open() treats that
	 * null as no stored language and uses the device locale instead.
	 */
	public final String getDefaultLanguage()
	{
		String language = null;
		try
		{
			Cursor cursor = queryTable("DEFAULT_LANGUAGE",
					new String[] { "ID_LANGUAGE" }, null);

			if (cursor.moveToFirst())
			{
				do
				{
					language = cursor.getString(0);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Exception e)
		{
			Log.e("BusCoruna", "Error en el defaultLanguage", e);
		}
		return language;
	}

	/**
	 * Obtiene un valor de la configuracion global.
	 * 
	 * @param key
	 *            la clave
	 * @return el valor, o null si no existe
	 */
	public final String getConfig(String key)
	{
		// The key is bound as an argument. Returns the first matching row's VALUE, or null when
		// the key is absent; getConfigInteger, getConfigBoolean and setConfig build on that null.
		Cursor c = db.query("GLOBAL_CONFIG", new String[] { "VALUE" },
				"KEY = ?", new String[] { key }, null, null, null);
		if (c == null)
			return null;
		String result = null;
		if (c != null && c.moveToFirst())
		{
			result = c.getString(0);
		}
		c.close();
		return result;
	}

	/**
	 * Obtiene un parametro de la aplicacion.
	 * 
	 * @param key
	 *            la clave
	 * @return el valor, o cadena vacia si no existe
	 */
	public final String getParameter(String key)
	{
		// Same lookup as getConfig but on PARAMETERS. A missing key yields an empty string rather
		// than null, so the URL builders below concatenate an empty piece instead of the text
		// "null".
		Cursor c = db.query("PARAMETERS", new String[] { "VALUE" }, "KEY = ?",
				new String[] { key }, null, null, null);
		if (c == null)
			return "";
		String result = "";
		if (c != null && c.moveToFirst())
		{
			result = c.getString(0);
		}
		c.close();
		return result;
	}

	/**
	 * Obtiene las paradas mas cercanas a una posicion, ordenadas por distancia
	 * 
	 * @param latitude
	 *            coordenadas latitud
	 * @param longitude
	 *            coordenadas longitud
	 * @param limit
	 *            numero maximo de paradas
	 * @return paradas cercanas
	 */
	public final List<StopMarker> getNearbyStops(double latitude,
			double longitude, int limit, String prefix)
	{
		// los campos requeridos
		String[] reqColumns = { "ID_PARADA", "DESC_PARADA",
				"DESC_ALTERNATIVA_PARADA", "DESC_GALLEGO", "LATITUD",
				"LONGITUD" };

		// Rows with a zero latitude or longitude, and stops that no segment refers to, are never
		// candidates.
		String where = "LATITUD!=0.0 AND LONGITUD!=0.0 AND ID_PARADA IN (SELECT PARADA_TRAMO FROM TRAMO)";

		Cursor cursor = db.query("PARADA", reqColumns, where, null, null, null,
				null);

		// Distances are computed in Java for every candidate row, not in SQL. The list is then
		// sorted with StopDistance's compareTo and cut to limit. Returns null rather than an empty
		// list when no stop qualifies. limit must not be negative, since subList rejects a
		// negative end index.
		if (cursor != null && cursor.moveToFirst())
		{
			List<StopDistance> stops = new ArrayList<StopDistance>();
			int idColumn = cursor.getColumnIndexOrThrow("ID_PARADA");
			int nameColumn = cursor.getColumnIndexOrThrow("DESC_PARADA");
			int latColumn = cursor.getColumnIndexOrThrow("LATITUD");
			int lngColumn = cursor.getColumnIndexOrThrow("LONGITUD");
			do
			{
				// Location.distanceBetween writes the distance in metres into results[0]; a
				// one-element array asks for no bearings.
				float[] results = new float[1];
				double stopLatitude = cursor.getDouble(latColumn);
				double stopLongitude = cursor.getDouble(lngColumn);
				Location.distanceBetween(latitude, longitude, stopLatitude,
						stopLongitude, results);
				stops.add(new StopDistance(stopLatitude, stopLongitude,
						results[0], new Stop(cursor.getInt(idColumn), cursor
								.getString(nameColumn), readStopDescription(
								cursor))));
			}
			while (cursor.moveToNext());
			cursor.close();
			Collections.sort(stops);

			List<StopMarker> nearbyStops = new ArrayList<StopMarker>();
			// Example: limit 5 with 20 candidates keeps the first 5 after sorting, while limit 5
			// with 3 candidates keeps all 3.
			stops = stops.subList(0, limit < stops.size() ? limit : stops
					.size());
			for (StopDistance stop : stops)
			{
				// Each label costs a getSegmentsForStop query, so labels are built only for the
				// stops kept after truncation.
				String label = buildStopLabel(prefix, stop.getStop());
				nearbyStops.add(new StopMarker(stop, label));
			}
			return nearbyStops;
		}
		return null;
	}

	/**
	 * Obtiene las paradas de una linea en un sentido.
	 * 
	 * @param idLinea
	 *            el identificador de la linea
	 * @param sentidoRequestedByUser
	 *            el sentido
	 * @return paradas de la linea
	 */
	public final List<Stop> getStopsForLine(int idLinea, int sentidoRequestedByUser)
	{
		// The list starts with one stop from the other direction: the stop of the line's
		// highest-id segment whose SENTIDO differs from the requested one. The stops of the
		// requested direction follow. Each stop is swapped for its substitute when
		// getReplacementStop finds one.
		List<Stop> stopList = new ArrayList<Stop>();
		
		// Initialization
		Cursor cursor = null;
		Stop parada = null;
		
		// Get the Last Stop
		String query = "SELECT MAX(ID_TRAMO), ID_PARADA, DESC_PARADA, DESC_ALTERNATIVA_PARADA, DESC_GALLEGO FROM TRAMO INNER JOIN PARADA ON ID_PARADA = PARADA_TRAMO and LINEA_TRAMO = " + idLinea + " and SENTIDO != " + sentidoRequestedByUser;
		// In SQLite, bare columns next to MAX() take their values from the row that holds the
		// maximum, so ID_PARADA and the descriptions belong to the highest ID_TRAMO.
		cursor = db.rawQuery(query, null);
		if ((cursor != null) && cursor.moveToFirst())
		{
			parada = readStop(cursor);
			
			// With no segment in the other direction, such as on a circular line, the row is all
			// NULL and there is no last stop to add.
			if (parada != null)
			{
				Stop sustituto = getReplacementStop(parada);
				if (sustituto == null)
				{
					stopList.add(parada);
				}
				else
				{
					stopList.add(sustituto);
				}
			}
			cursor.close();
		}

		// The join condition sits in the selection. No ORDER BY is given, so stops follow the
		// order in which SQLite returns the join rows, and a stop served by several segments in
		// this direction appears once per segment.
		String where = "ID_PARADA=PARADA_TRAMO AND LINEA_TRAMO="+ idLinea + " AND SENTIDO=" + sentidoRequestedByUser;
		cursor = queryTable("TRAMO, PARADA", STOP_COLUMNS, where);
		if (cursor == null)
		{
			return stopList;
		}
		if (!cursor.moveToFirst())
		{
			cursor.close();
			return stopList;
		}
		
		do
		{
			parada = readStop(cursor);
			// One extra query per stop. The substitute keeps the original code, so callers still
			// see the requested stop's id.
			Stop sustituto = getReplacementStop(parada);
			if (sustituto == null)
			{
				stopList.add(parada);
			}
			else
			{
				stopList.add(sustituto);
			}
		}
		while (cursor.moveToNext());
		cursor.close();
		return stopList;
	}
	
	/**
	 * Obtiene las rutas de una linea en un sentido.
	 * 
	 * @param idLinea
	 *            el identificador de la linea
	 * @param sentidoRequestedByUser
	 *            el sentido
	 * @return rutas de la linea
	 */
	public final List<Itinerary> getRoutes(int idLinea, int sentidoRequestedByUser)
	{
		// Same shape as getStopsForLine. First comes an item from the other direction, the highest
		// ID_RUTA whose SENTIDO differs, holding only its destination (ID_PARADA_2). Then every
		// route of the requested direction follows in ID_RUTA order, with both origin and
		// destination.
		List<Itinerary> routeList = new ArrayList<Itinerary>();
		// Initialization
		Stop paradaOrigen = null;
		Cursor cursor = null;
		
		// Get the Last Route
		String query = "SELECT MAX(ID_RUTA) as ID_RUTA, p.ID_PARADA, DESC_PARADA, DESC_ALTERNATIVA_PARADA, DESC_GALLEGO FROM RUTA r INNER JOIN PARADA p ON p.ID_PARADA = r.ID_PARADA_2 and ID_LINEA = " + idLinea + " and SENTIDO != " + sentidoRequestedByUser;
		cursor = db.rawQuery(query, null);
		if ((cursor != null) && cursor.moveToFirst())
		{
			paradaOrigen = readStop(cursor);
			if (paradaOrigen != null)
			{
				Itinerary ruta = new Itinerary();
				// ID_RUTA here is the alias of MAX(ID_RUTA), so the position is the largest route
				// id of the other direction.
				ruta.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow("ID_RUTA")));
				ruta.setDestination(paradaOrigen);
				routeList.add(ruta);
			}
			cursor.close();
		}

		// Get the rest of the routes
		query = "SELECT ID_RUTA, p1.ID_PARADA as ID_PARADA_1, p1.DESC_ALTERNATIVA_PARADA as DESC_ALT_1, coalesce(p1.DESC_GALLEGO, p1.DESC_ALTERNATIVA_PARADA) as DESC_GALLEGO_1, p2.ID_PARADA as ID_PARADA_2, p2.DESC_ALTERNATIVA_PARADA as DESC_ALT_2, coalesce(p2.DESC_GALLEGO, p2.DESC_ALTERNATIVA_PARADA) as DESC_GALLEGO_2 "
				+ "FROM RUTA r LEFT JOIN PARADA p1 ON p1.ID_PARADA = r.ID_PARADA_1 LEFT JOIN PARADA p2 ON p2.ID_PARADA = r.ID_PARADA_2 "
				+ "where ID_LINEA = " + idLinea + " and SENTIDO = " + sentidoRequestedByUser + " "
				+ "order by ID_RUTA asc";

		// Both joins are LEFT JOINs, so a route whose stop has no PARADA row is still returned,
		// with a null origin or destination produced by readRouteStop's zero check.
		cursor = db.rawQuery(query, null);
		if (cursor == null)
		{
			return routeList;
		}
		if (!cursor.moveToFirst())
		{
			cursor.close();
			return routeList;
		}
		
		// Rows are collected apart from routeList, so the clear below removes only the prepended
		// other-direction item and none of the current rows. Example: the other direction ends at
		// stop 40; if any route here starts at 40, the result holds just the current routes.
		List<Itinerary> tmpItineraryList = new ArrayList<Itinerary>();
		do
		{
			Itinerary ruta = new Itinerary();
			ruta.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow("ID_RUTA")));
			// The Galician aliases already coalesce to the Spanish text in SQL, so readRouteStop
			// needs no fallback of its own.
			ruta.setOrigin(readRouteStop(cursor, "ID_PARADA_1", "DESC_ALT_1", "DESC_GALLEGO_1"));
			ruta.setDestination(readRouteStop(cursor, "ID_PARADA_2", "DESC_ALT_2", "DESC_GALLEGO_2"));
			
			// Si el origen de la ruta es la ultima parada del otro sentido, se descarta esa ruta final
			if ((ruta.getOrigin() != null) && ((paradaOrigen != null) && (ruta.getOrigin().getCode() == paradaOrigen.getCode())))
			{
					routeList.clear();
			}
			tmpItineraryList.add(ruta);
		}
		while (cursor.moveToNext());
		cursor.close();
		
		// Add the routes with the last
		routeList.addAll(tmpItineraryList);
		return routeList;
	}

	/**
	 * Obtiene una parada por su identificador, o su sustituta si esta en obras.
	 * 
	 * @param stopId
	 *            el identificador de la parada
	 * @return la parada
	 */
	public final Stop getStopById(int stopId)
	{
		// Only the first row is read. Returns the substitute built by getReplacementStop when the
		// stop is under works, otherwise the stop itself, and null when no row matches.
		Cursor cursor = queryTable("TRAMO, PARADA", STOP_COLUMNS,
				"ID_PARADA=" + stopId);

		if ((cursor != null && cursor.moveToFirst()))
		{
			Stop parada = readStop(cursor);
			cursor.close();
			Stop sustituto = getReplacementStop(parada);
			if (sustituto == null)
			{
				return parada;
			}
			return sustituto;
		}
		cursor.close();
		return null;
	}

	/**
	 * Obtiene el primer tramo de una linea en una parada.
	 * 
	 * @param stop
	 *            la parada
	 * @param idLinea
	 *            el identificador de la linea
	 * @return el tramo
	 */
	public final Trip getFirstSegment(final Stop stop, final long idLinea)
	{
		// Takes the lowest ID_TRAMO among the segments at the stop that belong to the line, or to
		// any line whose ID_LINEA_PADRE is that line. The Trip carries the Line fetched for
		// idLinea, even when the matching segment belongs to a child line.
		Cursor cursor = db
				.rawQuery(
						"select min(ID_TRAMO) as ID_TRAMO, SENTIDO, TIEMPO from tramo t inner join linea l on t.LINEA_TRAMO = l.ID_LINEA"
								+ " where (l.ID_LINEA = " + idLinea + " or l.ID_LINEA_PADRE = " + idLinea + ") and t.PARADA_TRAMO = " + stop.getCode()
								, null);
		if (cursor == null)
		{
			return null;
		}
		if (!cursor.moveToFirst())
		{
			cursor.close();
			return null;
		}
		// The line is fetched only once the cursor has a row. A null Line ends the lookup, with
		// the cursor closed first.
		Line line = getLine(idLinea);
		if (line == null)
		{
			cursor.close();
			return null;
		}

		Trip seg = readSegment(cursor, stop, line);
		cursor.close();
		return seg;
	}

	/**
	 * Walks backwards through the line's segments, starting before currentTrip, and adds each
	 * TIEMPO. Returns the stop of the segment at which the running sum first exceeds time. If the
	 * earlier segments run out, a second pass starts from the last row of the trip's own and later
	 * segments and keeps adding to the same sum, wrapping around the line. A time of zero or less,
	 * or running out in both passes, gives null.
	 */
	public final Stop findStopByTravelTime(final Trip currentTrip, double time)
	{
		if (currentTrip == null)
			return null;

		// Shared by both passes, so the second pass continues the total reached by the first
		// instead of restarting at zero.
		double previousTime = 0;
		String where = "ID_TRAMO<"
				+ currentTrip.getTripId()
				+ " AND LINEA_TRAMO=" + currentTrip.getLine().getNumber();
		Cursor cursor = queryTable("TRAMO", new String[] { "ID_TRAMO",
				"PARADA_TRAMO", "TIEMPO" }, where);

		// Example, with rows returned in ascending id order: segments 7, 8 and 9 before current
		// segment 10 have TIEMPO 2, 3 and 4, and time is 4.5. Row 9 gives 4, then row 8 brings the
		// sum to 7, which exceeds 4.5, so the stop of segment 8 is returned.
		if (cursor != null && cursor.moveToLast())
		{
			int tiempoColumn = cursor.getColumnIndexOrThrow("TIEMPO");
			while (previousTime < time)
			{
				previousTime += cursor.getDouble(tiempoColumn);
				if (previousTime > time)
				{
					// los tramos se recorren en orden descendente
					int idParada = cursor.getInt(cursor
							.getColumnIndexOrThrow("PARADA_TRAMO"));
					cursor.close();
					return getStopById(idParada);
				}
				else if (!cursor.moveToPrevious())
				{
					break;
				}
			}
			cursor.close();
		}
		if(cursor != null)
		{
			cursor.close();
		}
		
		where = "ID_TRAMO>="
				+ currentTrip.getTripId()
				+ " AND LINEA_TRAMO=" + currentTrip.getLine().getNumber();
		// Covers the segments from the current one onward. moveToLast starts at the far end of
		// this range and the walk moves back toward currentTrip.
		cursor = queryTable("TRAMO", new String[] { "ID_TRAMO",
				"PARADA_TRAMO", "TIEMPO" }, where);

		if (cursor != null && cursor.moveToLast())
		{
			int tiempoColumn = cursor.getColumnIndexOrThrow("TIEMPO");
			while (previousTime < time)
			{
				previousTime += cursor.getDouble(tiempoColumn);
				if (previousTime > time)
				{
					// los tramos se recorren en orden descendente
					int idParada = cursor.getInt(cursor
							.getColumnIndexOrThrow("PARADA_TRAMO"));
					cursor.close();
					return getStopById(idParada);
				}
				else if (!cursor.moveToPrevious())
				{
					break;
				}
			}
			cursor.close();
		}
		else
		{
			// With no segment at or after currentTrip, there is nothing left to wrap into.
			return null;
		}

		return null;
	}

	/**
	 * Obtiene la parada sustituta de una parada en obras.
	 * 
	 * @param parada
	 *            la parada
	 * @return la parada sustituta, o null si no hay
	 */
	public final Stop getReplacementStop(final Stop parada)
	{
		// Finds the OBRAS row in which this stop is under works and joins it to PARADA on the
		// substitute. The result keeps the original Stop's code and getAddress() value but carries
		// the substitute's description, built with the four-argument Stop constructor passing
		// true. Returns null when the stop is not under works.
		String where = "ID_PARADA=PARADA_SUSTITUTA AND PARADA_OBRAS="
				+ parada.getCode();
		Cursor cursor = queryTable("OBRAS, PARADA", new String[] {
				"ID_PARADA", "DESC_ALTERNATIVA_PARADA", "DESC_GALLEGO" }, where);

		if (cursor == null)
		{
			return null;
		}

		if (cursor.moveToFirst())
		{
			String desc = readStopDescription(cursor);
			Stop result = new Stop(parada.getCode(), parada.getAddress(), desc,
					true);
			cursor.close();
			return result;
		}

		cursor.close();
		return null;
	}

	/**
	 * Obtiene una linea por su identificador.
	 * 
	 * @param idLinea
	 *            el identificador de la linea
	 * @return la linea
	 */
	public final Line getLine(final long idLinea)
	{
		// The id is concatenated as a number, and only the first row of the DISTINCT query is
		// read.
		String where = "ID_LINEA=" + idLinea;
		Cursor cursor = queryDistinct("LINEA", LINE_COLUMNS, where);

		if (cursor != null)
		{
			cursor.moveToFirst();
			Line result = readLine(cursor);
			cursor.close();
			return result;
		}
		return null;
	}

	/**
	 * Obtiene una linea por su url.
	 * 
	 * @param url
	 *            la url de la linea
	 * @return la linea
	 */
	public final Line getLineByUrl(final String url)
	{
		// The URL is bound as an argument, so its characters are matched as a value, and the first
		// row is read.
		Cursor cursor = db.query(true, "LINEA", LINE_COLUMNS, "URL = ?",
				new String[] { url }, null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
			Line result = readLine(cursor);
			cursor.close();
			return result;
		}
		return null;
	}

	/**
	 * Obtiene las lineas principales (sin linea padre).
	 * 
	 * @return lineas ordenadas por identificador
	 */
	public final List<Line> getMainLines()
	{
		List<Line> lines = new ArrayList<Line>();
		// Returns lines without a parent, ordered by ID_LINEA. Child lines are reached through
		// ID_LINEA_PADRE in getFirstSegment, queryLineStops and getGroupedLinesForStop.
		Cursor cursor = db.query("LINEA", LINE_COLUMNS,
				"ID_LINEA_PADRE is null", null, null, null, "ID_LINEA");
		if (cursor.moveToFirst())
		{
			do
			{
				lines.add(readLine(cursor));
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		return lines;
	}

	/**
	 * Obtiene el icono de una linea.
	 * 
	 * @param url
	 *            la url de la linea
	 * @return el icono
	 */
	public final String getLineIcon(final String url)
	{
		// A miss gives an empty string.
		Cursor cursor = db.query("LINEA", new String[] { "ICONO" }, "URL = ?",
				new String[] { url }, null, null, null);

		if (cursor == null)
		{
			return "";
		}
		String result = "";
		if (cursor != null && cursor.moveToFirst())
		{
			result = cursor.getString(0);
			cursor.close();
		}
		return result;
	}

	/**
	 * Obtiene los iconos de las lineas que pasan por la parada de un tramo.
	 * 
	 * @param trip
	 *            el tramo
	 * @return iconos ordenados por linea
	 */
	public final List<String> getLineIcons(Trip trip)
	{
		// Returns distinct icons for the trip's stop, ordered by line id. When the trip has a
		// line, only that line's segments count; otherwise every line at the stop does. Rows of
		// line id 22 are left out, as in getLinesForStop.
		List<String> icons = new ArrayList<String>();
		StringBuilder query = new StringBuilder(
				"select distinct icono from TRAMO t inner join LINEA l on t.LINEA_TRAMO = l.ID_LINEA where t.LINEA_TRAMO <> 22 and t.PARADA_TRAMO = ");
		query.append(trip.getStop().getCode());
		if (trip.getLine() != null)
		{
			query.append(" and t.LINEA_TRAMO = ");
			query.append(trip.getLine().getNumber());
		}
		query.append(" order by l.ID_LINEA");
		Cursor cursor = db.rawQuery(query.toString(), null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					icons.add(cursor.getString(0));
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		return icons;
	}

	/**
	 * Obtiene un valor entero de la configuracion global.
	 * 
	 * @param key
	 *            la clave
	 * @param def
	 *            valor por defecto
	 * @return el valor
	 */
	public final Integer getConfigInteger(String key, Integer def)
	{
		// isDigitsOnly rejects signs and spaces, so a stored "-5" or " 5" returns def.
		String config = getConfig(key);
		if (config == null || !TextUtils.isDigitsOnly(config))
		{
			return def;
		}
		return Integer.valueOf(config);
	}

	/**
	 * Obtiene un valor booleano de la configuracion global.
	 * 
	 * @param key
	 *            la clave
	 * @param def
	 *            valor por defecto
	 * @return el valor
	 */
	public final boolean getConfigBoolean(String key, boolean def)
	{
		// Only "YES", in any letter case, counts as true; any other stored value, including
		// "true", gives false. def is used only when the key is missing.
		String config = getConfig(key);
		if (config == null)
		{
			return def;
		}
		return config.equalsIgnoreCase("YES");
	}

	/**
	 * Indica si un tramo esta en favoritos.
	 * 
	 * @param trip
	 *            el tramo
	 * @return true si es favorito
	 */
	public final boolean isSegmentFavorite(Trip trip)
	{
		// Construct WHERE clause
		String selection = "TRAMO_FAVORITO=" + trip.getTripId();

		// The trip id is concatenated into the selection. True when at least one favourite row
		// names this segment.
		Cursor mCursor = db.query("PARADA_FAVORITA",
				new String[] { "TRAMO_FAVORITO" }, selection, null, null, null,
				null);
		if (mCursor == null)
		{
			return false;
		}
		boolean result = mCursor.moveToFirst();
		mCursor.close();
		return result;
	}

	/**
	 * Indica si una parada esta en favoritos.
	 * 
	 * @param stop
	 *            la parada
	 * @return true si es favorita
	 */
	public final boolean isStopFavorite(Stop stop)
	{
		// Construct WHERE clause
		String selection = "PARADA_FAVORITA=" + stop.getCode();

		// The same check for stop favourites, keyed by stop code in the PARADA_FAVORITA column.
		Cursor mCursor = db.query("PARADA_FAVORITA",
				new String[] { "PARADA_FAVORITA" }, selection, null, null,
				null, null);

		if (mCursor == null)
		{
			return false;
		}
		boolean result = mCursor.moveToFirst();
		mCursor.close();
		return result;
	}

	/**
	 * Guarda el idioma por defecto.
	 * 
	 * @param language
	 *            el codigo del idioma
	 */
	public final void setDefaultLanguage(String language)
	{
		// Deleting first keeps DEFAULT_LANGUAGE to the single row that getDefaultLanguage reads.
		// The galician flag is not changed here; open() reads the stored value.
		db.execSQL("DELETE FROM DEFAULT_LANGUAGE");
		db.execSQL("INSERT INTO DEFAULT_LANGUAGE(ID_LANGUAGE) VALUES (?);",
				new Object[] { language });
	}

	/**
	 * The parameter key depends on ServerUrl.supportsTls(). A missing parameter gives an empty
	 * string.
	 */
	public final String getAdsBaseUrl()
	{
		if (ServerUrl.supportsTls())
		{
			return getParameter("ADS_BASE_URL_SECURED");
		}
		else
		{
			return getParameter("ADS_BASE_URL");
		}
	}

	public final String getNode2BaseUrl()
	{
		// Joins the base, the domain, a colon, the port and a slash. Example: base B, domain D and
		// port P give "BD:P/". The port key switches to the secured one when TLS is supported.
		return ServerUrl.getBaseUrl() + getParameter("NODE_2_DOMAIN") + ":"
				+ getParameter(ServerUrl.supportsTls() ? "NODE_2_SECURED_PORT" : "NODE_2_PORT") + "/";
	}

	public final String getNodeBaseUrl()
	{
		return ServerUrl.getBaseUrl() + getParameter("NODE_DOMAIN") + ":"
				+ getParameter(ServerUrl.supportsTls() ? "NODE_SECURED_PORT" : "NODE_PORT") + "/";
	}

	/**
	 * Carga las opciones de la configuracion global.
	 * 
	 * @return las opciones
	 */
	public final ListOptions loadSettings()
	{
		// Starts from a fresh ListOptions and overlays only the keys recognised below. Unknown
		// keys are ignored, and any field without a row keeps the default ListOptions gives it.
		ListOptions options = new ListOptions();

		// query the db
		Cursor cursor = queryTable("GLOBAL_CONFIG", new String[] { "KEY,VALUE" }, null);
		// The single projection string "KEY,VALUE" goes straight into the select list and yields
		// two columns, read as 0 and 1.
		if (cursor == null)
		{
			return options;
		}

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					String key = cursor.getString(0);
					String value = cursor.getString(1);
					if (key.equals("INIT_ACTIVITY"))
					{
						options.setInitActivity(value);
					}
					else if (key.equals("LAUNCHER_HAS_FAVS"))
					{
						// Matching here is exact and case-sensitive, unlike getConfigBoolean, so
						// "yes" leaves the flag false.
						options.setFavoritesEnabled(value.equals("YES"));
					}
					else if (key.equals("LAUNCHER_HAS_NEAR"))
					{
						options.setNearbyEnabled(value.equals("YES"));
					}
					else if (key.equals("LAUNCHER_FAV_NUM")
							&& TextUtils.isDigitsOnly(value))
					{
						// Counts are applied only when the value is all digits. Otherwise the key
						// matches none of the remaining branches and is ignored.
						options.setFavoritesCount(Integer.valueOf(value));
					}
					else if (key.equals("LAUNCHER_NEAR_NUM")
							&& TextUtils.isDigitsOnly(value))
					{
						options.setNearbyCount(Integer.valueOf(value));
					}
					else if (key.equals("REQUESTED_NETWORK_PERMISSIONS"))
					{
						// The mere presence of this key marks the permissions as requested,
						// whatever its value.
						options.setPermissionsRequested(true);
					}
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}

		return options;
	}

	/**
	 * Busca paradas por nombre o identificador.
	 * 
	 * @param name
	 *            el texto a buscar
	 * @return paradas encontradas
	 */
	public final List<Stop> searchStops(String name)
	{
		List<Stop> searchResult = new ArrayList<Stop>();

		// The same pattern is bound to both placeholders. SQLite LIKE ignores ASCII case, so "abc"
		// also matches "ABC". DESC_PARADA itself is not searched.
		String pattern = "%" + name + "%";
		String where;
		try
		{
			// When the text parses as an integer, an exact id match is added, and the parsed int
			// rather than the raw text is what gets concatenated. Example: "12" matches stop 12
			// and any description containing "12".
			int identificadorParada = Integer.valueOf(name);
			Log.d("BusCoruna", "identificadorParada no nulo");
			where = "DESC_ALTERNATIVA_PARADA LIKE ? "
					+ "OR DESC_GALLEGO LIKE ?" + " OR ID_PARADA="
					+ identificadorParada;
		}
		catch (NumberFormatException e)
		{
			where = "DESC_ALTERNATIVA_PARADA LIKE ? "
					+ "OR DESC_GALLEGO LIKE ?";
		}

		// The inner join to TRAMO limits results to stops with at least one segment, and DISTINCT
		// folds the repeated rows that several segments produce.
		String query = "select distinct ID_PARADA, DESC_PARADA,  DESC_ALTERNATIVA_PARADA, DESC_GALLEGO from  PARADA p inner join TRAMO t on p.ID_PARADA = t.PARADA_TRAMO where "
				+ where;
		Cursor cursor = db.rawQuery(query, new String[] { pattern, pattern });
		if (cursor != null && cursor.moveToFirst())
		{
			do
			{
				Stop stop = readStop(cursor);
				searchResult.add(stop);
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		return searchResult;
	}

	/**
	 * Obtiene los tramos de una parada
	 * 
	 * @param stop
	 *            la parada
	 * @return tramos en una parada
	 */
	public final List<Trip> getSegmentsForStop(Stop stop)
	{

		// comprobar si la parada esta afectada por obras
		int obras = -1;
		// Depending on isUnderWorks, the stop is treated as the one under works or as the
		// substitute. The other stop of the pair is looked up, and -1 means there is none.
		if (stop.isUnderWorks())
		{
			Cursor cursor = queryTable("OBRAS", WORKS_COLUMNS,
					"PARADA_OBRAS=" + stop.getCode());
			if ((cursor != null) && cursor.moveToFirst())
			{
				obras = cursor.getInt(cursor.getColumnIndexOrThrow(WORKS_COLUMNS[1]));
			}
			cursor.close();
		}
		else
		{
			Cursor cursor = queryTable("OBRAS", WORKS_COLUMNS,
					"PARADA_SUSTITUTA=" + stop.getCode());
			if ((cursor != null) && cursor.moveToFirst())
			{
				obras = cursor.getInt(cursor.getColumnIndexOrThrow(WORKS_COLUMNS[0]));
			}
			cursor.close();
		}

		List<Trip> result = new ArrayList<Trip>();
		// When a works pair exists, the other stop of the pair is included too, so segments of the
		// stop under works and of its substitute come back together, ordered by ID_LINEA. Each
		// Trip still carries the stop passed in, whichever PARADA_TRAMO matched.
		String where = "ID_LINEA=LINEA_TRAMO AND PARADA_TRAMO=" + stop.getCode();
		if (obras != -1)
		{
			where = "ID_LINEA=LINEA_TRAMO AND (PARADA_TRAMO="
					+ stop.getCode()
					+ " OR PARADA_TRAMO="
					+ obras
					+ ")";
		}

		// The projection serves two readers on the same row. ID_TRAMO, SENTIDO and TIEMPO feed
		// readSegment; ID_LINEA, which is the name in LINE_COLUMNS[0], plus LINE_COLUMNS 1 to 10
		// feed readLine.
		Cursor cursor = db.query("TRAMO, LINEA", new String[] {
				"ID_TRAMO", 
				"PARADA_TRAMO",
				"ID_LINEA",
				"SENTIDO", "TIEMPO", 
				LINE_COLUMNS[1],
				LINE_COLUMNS[2],
				LINE_COLUMNS[3], 
				LINE_COLUMNS[4],
				LINE_COLUMNS[5],
				LINE_COLUMNS[6],
				LINE_COLUMNS[7],
				LINE_COLUMNS[8],
				LINE_COLUMNS[9],
				LINE_COLUMNS[10] }, where, null, null, null, "ID_LINEA");

		// revisar si el cursor es valido
		if (cursor == null)
		{
			return result;
		}
		// revisar si cursos tiene resultados
		if (!cursor.moveToFirst())
		{
			cursor.close();
			return result;
		}
		do
		{
			Line line = readLine(cursor);
			Trip seg = readSegment(cursor, stop, line);
			result.add(seg);
		}
		while (cursor.moveToNext());
		cursor.close();
		return result;
	}

	/**
	 * The cursor must contain DESC_GALLEGO and DESC_ALTERNATIVA_PARADA, since
	 * getColumnIndexOrThrow throws IllegalArgumentException for a missing column.
	 */
	protected String readStopDescription(Cursor cursor)
	{
		String desc = null;
		if (galician)
		{
			desc = cursor.getString(cursor.getColumnIndexOrThrow("DESC_GALLEGO"));
		}
		if (desc == null)
		{
			desc = cursor.getString(cursor.getColumnIndexOrThrow("DESC_ALTERNATIVA_PARADA"));
		}
		return desc;
	}

	/**
	 * A stop id of 0 returns null. getStopsForLine and getRoutes rely on this for the all-NULL row
	 * an aggregate yields when nothing matches.
	 */
	protected Stop readStop(Cursor cursor)
	{
		int stopId = cursor.getInt(cursor.getColumnIndexOrThrow("ID_PARADA"));
		if(stopId==0)
		{
			return null;
		}
		String stop = cursor.getString(cursor.getColumnIndexOrThrow("DESC_PARADA"));
		String desc = readStopDescription(cursor);
		return new Stop(stopId, stop, desc);
	}

	/**
	 * The cursor must contain ID_TRAMO, SENTIDO and TIEMPO. The Stop and Line are passed in, not
	 * read from the row.
	 */
	private Trip readSegment(Cursor cursor, Stop parada, Line line)
	{
		int id = cursor.getInt(cursor.getColumnIndexOrThrow("ID_TRAMO"));
		int seg_dir = cursor.getInt(cursor.getColumnIndexOrThrow("SENTIDO"));
		double seg_tiempo = cursor.getDouble(cursor.getColumnIndexOrThrow("TIEMPO"));
		return new Trip(id, parada, line, seg_dir, seg_tiempo);
	}

	/**
	 * Column names are passed in so that one row can yield both ends of a route. No fallback
	 * happens here when the Galician column is NULL, because getRoutes coalesces it in SQL. The
	 * Stop has no address.
	 */
	private Stop readRouteStop(Cursor cursor, String idColumn,
			String descColumn, String galicianColumn)
	{
		int stopId = cursor.getInt(cursor.getColumnIndexOrThrow(idColumn));
		if (stopId==0)
		{
			return null;
		}
		String desc;
		if (galician)
		{
			desc = cursor.getString(cursor.getColumnIndexOrThrow(galicianColumn));
		}
		else
		{
			desc = cursor.getString(cursor.getColumnIndexOrThrow(descColumn));
		}
		
		return new Stop(stopId, null, desc);
	}

	/**
	 * The direction is part of the join condition, and the WHERE keeps the line and its child
	 * lines. DISTINCT removes stops repeated across several segments or lines.
	 */
	private Cursor queryLineStops(Line line, int direction)
	{
		String query = "SELECT DISTINCT ID_PARADA, DESC_PARADA, DESC_ALTERNATIVA_PARADA, DESC_GALLEGO, LATITUD, LONGITUD  FROM TRAMO t  INNER JOIN PARADA p ON\tp.ID_PARADA = t.PARADA_TRAMO and t.SENTIDO = "
				+ direction
				+ " INNER JOIN LINEA l ON l.ID_LINEA = t.LINEA_TRAMO  WHERE l.ID_LINEA = "
				+ line.getNumber() + " or l.ID_LINEA_PADRE = " + line.getNumber();
		return db.rawQuery(query, null);
	}

	/**
	 * Each marker gets an empty label. Returns null only when the query gives no cursor; a query
	 * with no rows gives an empty list.
	 */
	public List<StopMarker> getLineStopMarkers(Line line, int direction)
	{
		Cursor cursor = queryLineStops(line, direction);
		if (cursor == null)
		{
			return null;
		}
		List<StopMarker> markers = new ArrayList<StopMarker>();
		if (cursor.moveToFirst())
		{
			int latColumn = cursor.getColumnIndexOrThrow("LATITUD");
			int lngColumn = cursor.getColumnIndexOrThrow("LONGITUD");
			do
			{
				double stopLatitude = cursor.getDouble(latColumn);
				double stopLongitude = cursor.getDouble(lngColumn);
				markers.add(new StopMarker(readStop(cursor), stopLatitude,
						stopLongitude, ""));
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		return markers;
	}

	/**
	 * The two setters below call this first, so ADS holds one row at a time, and hasNoAds reports
	 * false whenever a row exists.
	 */
	public final void clearAds()
	{
		db.execSQL("DELETE FROM ADS");
	}

	public final void setAdsFlagOne()
	{
		clearAds();
		db.execSQL("INSERT INTO ADS(ID_ADS) VALUES (1);");
	}

	public final void setAdsFlagTwo()
	{
		clearAds();
		db.execSQL("INSERT INTO ADS(ID_ADS) VALUES (2);");
	}

	public final boolean hasNoAds()
	{
		Cursor cursor = queryTable("ADS", new String[] { "ID_ADS" }, null);

		if (cursor == null)
		{
			return true;
		}

		if ((cursor != null) && cursor.moveToFirst())
		{
			cursor.close();
			return false;
		}

		cursor.close();
		return true;
	}

	/**
	 * The auxiliary name row is deleted first, then the favourite itself, both keyed by
	 * ID_FAVORITA.
	 */
	public final void deleteFavorite(TripDetails item)
	{
		db.execSQL("DELETE FROM PARADA_FAVORITA_AUXILIAR WHERE ID_FAVORITA = "
				+ item.getFavoriteId());
		db.execSQL("DELETE FROM PARADA_FAVORITA WHERE ID_FAVORITA = "
				+ item.getFavoriteId());
	}

	/**
	 * Rows come in CONTADOR order, highest first. A stop favourite becomes one TripDetails, but
	 * only while the stop still has segments, and it is swapped for its substitute when under
	 * works. A segment favourite becomes one TripDetails per joined row. A favourite whose stop or
	 * segment no longer exists gives no entry, though its row stays in the table. Each entry
	 * carries its favourite id and custom name.
	 */
	public final ArrayList<TripDetails> getFavorites()
	{
		Cursor cursor = db.query("PARADA_FAVORITA", new String[] {
				"ID_FAVORITA",
				"TRAMO_FAVORITO", "PARADA_FAVORITA" }, null, null, null, null,
				"CONTADOR DESC");
		ArrayList<TripDetails> result = new ArrayList<TripDetails>();

		if ((cursor != null) && cursor.moveToFirst())
		{
			do
			{
				int idFavorita = cursor.getInt(cursor.getColumnIndexOrThrow("ID_FAVORITA"));
				int idTramo = cursor.getInt(cursor.getColumnIndexOrThrow("TRAMO_FAVORITO"));
				int idParada = cursor.getInt(cursor.getColumnIndexOrThrow("PARADA_FAVORITA"));
				// addFavorite sets only one of the two id columns, so this test routes each row. A
				// stop code, or no segment id, means a stop favourite; otherwise the row is a
				// segment favourite. Example: TRAMO_FAVORITO 300 with PARADA_FAVORITA unset goes
				// to the segment branch.
				if (idTramo == 0 || idParada != 0)
				{
					Cursor seg = db.query(
							"PARADA",
							new String[] { "ID_PARADA", "DESC_PARADA",
									"DESC_ALTERNATIVA_PARADA", "DESC_GALLEGO" },
							"ID_PARADA=" + idParada, null, null, null, null);
					if ((seg != null) && seg.moveToFirst())
					{
						do
						{
							Stop stop = new Stop(seg.getInt(seg
									.getColumnIndexOrThrow("ID_PARADA")), seg
									.getString(seg
											.getColumnIndexOrThrow("DESC_PARADA")),
									readStopDescription(seg));

							// The segments are fetched only to check that the stop is still
							// served; they are not kept.
							List<Trip> segments = getSegmentsForStop(stop);
							if (!segments.isEmpty())
							{
								Stop sustituto = getReplacementStop(stop);
								if (sustituto == null)
								{
									result.add(new TripDetails(stop));
								}
								else
								{
									result.add(new TripDetails(sustituto));
								}

								// The favourite id is ID_FAVORITA, and the custom name comes from
								// PARADA_FAVORITA_AUXILIAR.
								result.get(result.size() - 1).setFavoriteId(
										idFavorita);
								result.get(result.size() - 1).setName(
										getFavoriteName(idFavorita));
							}
							
						}
						while (seg.moveToNext());
						seg.close();
					}
				}
				else
				{
					// A three-way join on the segment id. ID_PARADA and the line columns let the
					// Stop and Line be built from this row alone.
					Cursor segments = db
							.query(
									"TRAMO, PARADA, LINEA",
									new String[] {
											"ID_TRAMO",
											"PARADA_TRAMO",
											"LINEA_TRAMO",
											"SENTIDO",
											"TIEMPO",
											"ID_PARADA",
											"DESC_PARADA", 
											"DESC_ALTERNATIVA_PARADA",
											"DESC_GALLEGO",
											"ID_LINEA", 
											LINE_COLUMNS[1], //Codigo
											LINE_COLUMNS[2], //Codigo origen
											LINE_COLUMNS[3], //Descripcion
											LINE_COLUMNS[4], //Desc_Origen
											LINE_COLUMNS[5], //Desc_Destino
											LINE_COLUMNS[6], //Descripcion GL
											LINE_COLUMNS[7], //Desc_Origen_GL
											LINE_COLUMNS[8], //Desc_Destino_GL
											LINE_COLUMNS[9], //URL
											LINE_COLUMNS[10] //ICONO
											
									}, "ID_TRAMO=" + idTramo
											+ " AND PARADA_TRAMO=ID_PARADA"
											+ " AND LINEA_TRAMO=ID_LINEA", null,
									null, null, null);

					if ((segments != null) && segments.moveToFirst())
					{
						do
						{
							// Built inline with the same language helpers as readLine, so the
							// galician rule applies to these texts too.
							Line line = new Line(
									segments.getInt(segments.getColumnIndexOrThrow("ID_LINEA")),
									segments.getString(segments.getColumnIndexOrThrow(LINE_COLUMNS[1])), //Codigo
									lineDescription(segments), // Descripcion
									originDescription(segments), // Desc_Origen
									destinationDescription(segments), // Desc_Destino
									segments.getString(segments.getColumnIndexOrThrow(LINE_COLUMNS[9])), //URL
									segments.getString(segments.getColumnIndexOrThrow(LINE_COLUMNS[10])) //Icono
									);
							Stop stop = new Stop(
									segments.getInt(segments.getColumnIndexOrThrow("ID_PARADA")),
									segments.getString(segments.getColumnIndexOrThrow("DESC_PARADA")), 
									readStopDescription(segments));

							// Only the stop is swapped for its substitute. The segment id, line,
							// direction and time stay those of the stored segment.
							Stop sustituto = getReplacementStop(stop);
							if (sustituto == null)
							{
								sustituto = stop;
							}

							TripDetails td = new TripDetails(
									segments.getInt(segments.getColumnIndexOrThrow("ID_TRAMO")),
									sustituto, 
									line,
									segments.getInt(segments.getColumnIndexOrThrow("SENTIDO")),
									segments.getDouble(segments.getColumnIndexOrThrow("TIEMPO")));

							td.setFavoriteId(idFavorita);
							td.setName(getFavoriteName(idFavorita));

							result.add(td);

						}
						while (segments.moveToNext());
						segments.close();
					}
				}
			}
			while (cursor.moveToNext());

		}
		cursor.close();

		return result;
	}

	/**
	 * Upserts PARADA_FAVORITA_AUXILIAR: inserts when getFavoriteName finds nothing for this id,
	 * otherwise updates. Both statements bind their values.
	 */
	public final void setFavoriteName(Integer idFavorita, String name)
	{
		String auxName = getFavoriteName(idFavorita);
		if(auxName==null)
		{
			db.execSQL("INSERT INTO PARADA_FAVORITA_AUXILIAR "
					+ "(ID_FAVORITA, NOMBRE) " + "VALUES (?, ?)",
					new Object[] { idFavorita, name });
		}
		else
		{
			db.execSQL("UPDATE PARADA_FAVORITA_AUXILIAR "
					+ "SET NOMBRE = ? " + "WHERE ID_FAVORITA = ?",
					new Object[] { name, idFavorita });
		}
	}

	/**
	 * Returns null when no auxiliary row exists for this id.
	 */
	public final String getFavoriteName(Integer idFavorita)
	{
		Cursor cursor = queryTable("PARADA_FAVORITA_AUXILIAR",
				new String[] { "NOMBRE" }, "ID_FAVORITA = " + idFavorita);

		if (cursor == null)
		{
			return null;
		}
		String result = null;
		if ((cursor != null) && cursor.moveToFirst())
		{
			result = cursor.getString(0);
		}
		cursor.close();
		return result;
	}

	/**
	 * Resolution order: a line id looks up that line's key, while a stop id alone looks up a key
	 * agreed by the lines serving the stop. If a stop id was given and nothing was found, the
	 * stop's own row in ADS_PREFERENCY_STOP is tried. With both ids null the result is null.
	 */
	public final String getAdKey(Integer idLinea, Integer idParada)
	{
		String publisher = null;
		if ((idLinea == null) && (null != idParada))
		{
			publisher = getAdKeyFromLines(idParada);
		}
		else if (idLinea != null)
		{
			publisher = getLineAdKey(idLinea);
		}

		// si no hay clave, se busca en ADS_PREFERENCY_STOP
		if (idParada != null && publisher == null)
		{
			Cursor cursor = queryTable("ADS_PREFERENCY_STOP",
					new String[] { "KEY_AD" }, " KEY=" + idParada);

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					publisher = cursor.getString(0);
				}
				cursor.close();
			}
		}

		return publisher;
	}

	/**
	 * Returns the first KEY_AD row for the line, or null.
	 */
	public String getLineAdKey(Integer idLinea)
	{
		String publisher = null;

		Cursor cursor = queryTable("ADS_PREFERENCY_LINE",
				new String[] { "KEY_AD" }, " KEY=" + idLinea);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				publisher = cursor.getString(0);
			}
			cursor.close();
		}

		return publisher;
	}

	/**
	 * Counts the lines at the stop with and without a key and keeps the last key found. The result
	 * is dropped when lines without a key outnumber lines with one. Example: keys k1, none, k2
	 * give 2 against 1, so k2 is returned; k1, none, none give 1 against 2, so null. A tie keeps
	 * the last key, and no lines give null. Found keys are not compared with each other.
	 */
	public String getAdKeyFromLines(Integer idParada)
	{
		List<Integer> lineIds =  getLinesForStop(idParada);
		String toReturn = null;
		int count = 0;
		int total = 0;
		for (Integer lineId : lineIds)
		{
			String codigoPublicidad =  getLineAdKey(lineId);
			if (codigoPublicidad == null)
			{
				total = total + 1;
				continue;
			}
			else
			{
				count = count + 1;
				toReturn = codigoPublicidad;
			}
		}
		
		if (total > count)
		{
			toReturn = null;
		}
		return toReturn;
	}

	/**
	 * Reads the current counter, then advances it modulo 10, so stored values cycle from 0 to 9;
	 * for example, 9 is read and 0 stored. An empty table gets a first row of 1 while this call
	 * uses 0. The value read, not the advanced one, selects the ADS_PREFERENCY row whose PUBLISHER
	 * is returned, or null when there is none.
	 */
	public final Integer nextAdCounter()
	{
		Integer res = 0;
		Cursor cursor = queryTable("ADS_COUNTER",
				new String[] { "COUNTER" }, "");

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				res = cursor.getInt(0);
				cursor.close();

				db.execSQL("UPDATE ADS_COUNTER set counter = ((counter + 1)%10)");
			}
			else
			{
				cursor.close();
				// insert initial element
				db.execSQL("INSERT INTO ADS_COUNTER VALUES (1);");
			}
		}

		cursor = queryTable("ADS_PREFERENCY",
				new String[] { "PUBLISHER" }, " KEY=" + res);

		Integer publisher = null;
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				publisher = cursor.getInt(0);
			}
			cursor.close();
		}

		return publisher;
	}

	/**
	 * Each call advances the shared counter through nextAdCounter, so successive calls step
	 * through the ADS_PREFERENCY keys. The lookup chain mirrors getAdKey on the PUBLISHER columns
	 * and ends with the DEFAULT_ADS_PUBLISHER parameter parsed as an integer.
	 */
	public final Integer getPublisher(Integer idLinea, Integer idParada)
	{
		Integer publisher = nextAdCounter();
		// The lookup chain below runs only when the counter's preference is 1. Any other value,
		// or null when ADS_PREFERENCY has no row for the counter, is returned unchanged.
		if (publisher != null && publisher == 1)
		{
			publisher = null;
			if ((idLinea == null) && (null != idParada))
			{
				publisher = getPublisherFromLines(idParada);

			}
			else if (idLinea != null)
			{
				publisher = getLinePublisher(idLinea);
			}

			// si no hay editor, se busca en ADS_PREFERENCY_STOP
			if (idParada != null && publisher == null)
			{
				Cursor cursor = queryTable("ADS_PREFERENCY_STOP",
						new String[] { "PUBLISHER" }, " KEY=" + idParada);

				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						publisher = cursor.getInt(0);
					}
					cursor.close();
				}
			}
			if (publisher == null)
			{
				publisher = Integer.valueOf(getParameter("DEFAULT_ADS_PUBLISHER"));
			}

		}
		return publisher;
	}

	/**
	 * Returns the first PUBLISHER row for the line, or null.
	 */
	public Integer getLinePublisher(Integer idLinea)
	{
		Integer publisher = null;

		Cursor cursor = queryTable("ADS_PREFERENCY_LINE",
				new String[] { "PUBLISHER" }, " KEY=" + idLinea);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				publisher = cursor.getInt(0);
			}
			cursor.close();
		}

		return publisher;
	}

	/**
	 * Applies the same majority rule as getAdKeyFromLines: the last publisher found wins unless
	 * lines without one outnumber lines with one. Example: publishers 4, none, none give null,
	 * while 4, none give 4.
	 */
	public Integer getPublisherFromLines(Integer idParada)
	{
		List<Integer> lineIds =  getLinesForStop(idParada);
		Integer toReturn = null;
		int count = 0;
		int total = 0;
		for (Integer lineId : lineIds)
		{
			Integer codigoPublicidad =  getLinePublisher(lineId);
			if (codigoPublicidad == null)
			{
				total = total + 1;
				continue;
			}
			else
			{
				count = count + 1;
				toReturn = codigoPublicidad;
			}
		}

		
		if (total > count)
		{
			toReturn = null;
		}
		return toReturn;
	}

	/**
	 * Upserts GLOBAL_CONFIG through getConfig: inserts when no value is found for the key,
	 * otherwise updates, with bound values.
	 */
	public final void setConfig(String key, String value)
	{
		String configAux = getConfig(key);
		if(configAux==null)
		{
			db.execSQL("INSERT INTO GLOBAL_CONFIG (KEY, VALUE) VALUES (?, ?)",
					new Object[] { key, value });
		}
		else
		{
			db.execSQL("UPDATE GLOBAL_CONFIG " + "SET VALUE = ? "
					+ "WHERE KEY = ?", new Object[] { value, key });
		}
	}

	/**
	 * Loads the stop of every segment of the line, both directions together, ordered by ID_TRAMO.
	 * It finds the first occurrence of previousStop and returns the stop of the following segment,
	 * wrapping to the first one after the last. Example: for stops [5, 8, 12], 12 follows 8 and 5
	 * follows 12. A stop not on the line gives null. The result goes through getStopById, so a
	 * stop under works comes back as its substitute.
	 */
	public Stop getNextStop(Line line, Stop previousStop)
	{
		String whereTramo = "SELECT ID_TRAMO, PARADA_TRAMO FROM TRAMO where LINEA_TRAMO = " + line.getNumber() + " order by ID_TRAMO";
		List<Integer> tramos = new ArrayList<Integer>();
		Cursor cursor = db.rawQuery(whereTramo, null);
		Integer idNextStop = null;
		if ((cursor != null) && cursor.moveToFirst())
		{
			do
			{
				tramos.add(cursor.getInt(cursor.getColumnIndexOrThrow("PARADA_TRAMO")));

			}
			while (cursor.moveToNext());
			cursor.close();
			
			for (int i = 0; i < tramos.size(); i++)
			{
				if (tramos.get(i).equals(previousStop.getCode()))
				{
					// The increment moves i to the following entry, and the break right after
					// keeps the loop from running on with that advanced index.
					if (++i == tramos.size()) 
					{
						idNextStop = tramos.get(0);
						break;
					}
					else
					{
						idNextStop = tramos.get(i);
						break;
					}
				}
			}	
		}
		if (idNextStop != null)
			return getStopById(idNextStop);
		else
			return null;
	}

	public void importDatabase(File db) throws IOException
	{
		FileInputStream is = new FileInputStream(db);
		
		String sql;
		BufferedReader r = new BufferedReader(
				new InputStreamReader(is, "UTF-8"));

		// Each line of the file is run as exactly one SQL statement, so a statement must not span
		// lines or share a line with another. The import is one transaction: screens reading the
		// database meanwhile wait for it instead of finding its tables dropped.
		this.db.beginTransaction();
		try
		{
			// A failing statement throws out of execSQL. endTransaction then rolls everything
			// back, including the suggestion rebuild, because setTransactionSuccessful was never
			// reached, and the finally block still closes both streams. Success is logged only
			// after the commit.
			while ((sql = r.readLine()) != null)
			{
				this.db.execSQL(sql);
			}

			// Running inside the import transaction means suggestions are rebuilt from the newly
			// imported stops and lines and are committed or rolled back with them.
			createSuggestionTables();
			this.db.setTransactionSuccessful();
		}
		finally
		{
			this.db.endTransaction();
			r.close();
			is.close();
		}
		
		Log.d("BusCoruna", "Importacion de BD satisfactoria");

	}

	/**
	 * Drops and recreates SUGGESTIONS_ES and SUGGESTIONS_GL with _id and the two SearchManager
	 * text columns that searchSuggestions reads. Text 1 is the padded stop id, " - " and the
	 * description. Text 2 is "Líneas " plus the comma-joined codes of the stop's lines. Child
	 * lines are listed under their parent's code, and DISTINCT lists a parent served through
	 * several children once. The inner joins mean a stop with no segments gets no suggestion.
	 */
	public void createSuggestionTables()
	{

		// ESPANOL
		this.db.execSQL(
				"DROP TABLE IF EXISTS SUGGESTIONS_ES");
		// _id takes ID_PARADA. In the insert below, '00' || ID_PARADA followed by substr(..., -3,
		// 3) keeps the last three characters: 7 gives "007" and 45 gives "045", while 1234 gives
		// "234".
		this.db
				.execSQL("CREATE TABLE SUGGESTIONS_ES"
						+ " ("
						+ BaseColumns._ID
						+ " INTEGER PRIMARY KEY, "
						+ SearchManager.SUGGEST_COLUMN_TEXT_1 + " TEXT NOT NULL, "
						+ SearchManager.SUGGEST_COLUMN_TEXT_2 + " TEXT NOT NULL)");

		// Reconstruir tabla de sugerencias
		this.db.execSQL("INSERT INTO SUGGESTIONS_ES"
				+ " select distinct ID_PARADA, substr('00' || ID_PARADA, -3, 3) || ' - ' || DESC_ALTERNATIVA_PARADA, LINEAS "
				+ "from PARADA p inner join (select PARADA_TRAMO, \"Líneas \" || GROUP_CONCAT(CODIGO, \", \") AS LINEAS FROM ( "
				+ "  SELECT distinct PARADA_TRAMO, coalesce(lp.ID_LINEA, l.ID_LINEA) as ID_LINEA, coalesce(lp.CODIGO, l.CODIGO) as CODIGO "
				+ "  FROM TRAMO t "
				+ "  INNER JOIN LINEA l on t.LINEA_TRAMO = l.ID_LINEA"
				+ "\tLEFT JOIN LINEA lp on lp.ID_LINEA = l.ID_LINEA_PADRE "
				+ "  ORDER BY PARADA_TRAMO, ID_LINEA " + "  ) GROUP BY PARADA_TRAMO) X "
				+ "ON X.PARADA_TRAMO = p.ID_PARADA order by ID_PARADA");

		// GALLEGO
		this.db.execSQL(
				"DROP TABLE IF EXISTS SUGGESTIONS_GL");
		// The Galician table differs only in coalescing DESC_GALLEGO to DESC_ALTERNATIVA_PARADA;
		// the line list keeps the same "Líneas " label.
		this.db
				.execSQL("CREATE TABLE SUGGESTIONS_GL"
						+ " ("
						+ BaseColumns._ID
						+ " INTEGER PRIMARY KEY, "
						+ SearchManager.SUGGEST_COLUMN_TEXT_1 + " TEXT NOT NULL, "
						+ SearchManager.SUGGEST_COLUMN_TEXT_2 + " TEXT NOT NULL)");

		// Reconstruir tabla de sugerencias
		this.db.execSQL("INSERT INTO SUGGESTIONS_GL"
				+ " select distinct ID_PARADA, substr('00' || ID_PARADA, -3, 3) || ' - ' || coalesce(DESC_GALLEGO, DESC_ALTERNATIVA_PARADA), LINEAS "
				+ "from PARADA p inner join (select PARADA_TRAMO, \"Líneas \" || GROUP_CONCAT(CODIGO, \", \") AS LINEAS FROM ( "
				+ "  SELECT distinct PARADA_TRAMO, coalesce(lp.ID_LINEA, l.ID_LINEA) as ID_LINEA, coalesce(lp.CODIGO, l.CODIGO) as CODIGO "
				+ "  FROM TRAMO t "
				+ "  INNER JOIN LINEA l on t.LINEA_TRAMO = l.ID_LINEA "
				+ "  LEFT JOIN LINEA lp on lp.ID_LINEA = l.ID_LINEA_PADRE "
				+ "  ORDER BY PARADA_TRAMO, ID_LINEA " + "  ) GROUP BY PARADA_TRAMO) X "
				+ "ON X.PARADA_TRAMO = p.ID_PARADA order by ID_PARADA");
		
	}

	/**
	 * Opens the database for writing through a new DatabaseHelper. It then sets galician by
	 * comparing the stored default language, or the device locale when none is stored,
	 * case-insensitively with Language.GALICIAN's code. Calling open again builds a new helper and
	 * re-reads the language.
	 */
	public final void open()
	{
		this.dbHelper = new DatabaseHelper(this.context);
		this.db = this.dbHelper.getWritableDatabase();
		String defaultLanguage = getDefaultLanguage();
		if (defaultLanguage == null)
		{
			String language = Locale.getDefault().getLanguage();
			this.galician = Language.GALICIAN.getCode().equalsIgnoreCase(language);
		}
		else
		{
			this.galician = Language.GALICIAN.getCode().equalsIgnoreCase(defaultLanguage);
		}
	}

	/**
	 * Obtiene las sugerencias de busqueda de paradas.
	 * 
	 * @param selectionArgs
	 *            el texto a buscar en la primera posicion
	 * @return cursor con como maximo 10 sugerencias
	 */
	public final Cursor searchSuggestions(final String[] selectionArgs)
	{
		// The caller's array is changed in place: its first element is wrapped in % for a contains
		// match, so "12" becomes "%12%". Returns at most 10 rows, ordered by text 1, which starts
		// with the padded stop id.
		String[] newArgs = selectionArgs;
		if (newArgs != null)
		{
			newArgs[0] = "%" + newArgs[0] + "%";
		}

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		if (this.galician)
		{
			builder.setTables("SUGGESTIONS_GL");
		}
		else
		{
			builder.setTables("SUGGESTIONS_ES");
		}

		// Reads from the helper's readable database and picks the table from galician at call
		// time.
		Cursor cursor = builder.query(this.dbHelper.getReadableDatabase(),
				new String[] { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
						SearchManager.SUGGEST_COLUMN_TEXT_2 },
				SearchManager.SUGGEST_COLUMN_TEXT_1 + " like ? ", newArgs,
				null, null,
				SearchManager.SUGGEST_COLUMN_TEXT_1 + " asc ", "10");
		return cursor;
	}

	/**
	 * Selection values must be inline. No arguments or order are passed, so rows come in whatever
	 * order SQLite returns them.
	 */
	protected Cursor queryTable(String table, String[] projection,
			String selection)
	{
		Cursor cursor = db.query(table, projection, selection, null, null,
				null, null);
		return cursor;
	}

	/**
	 * synchronized so that two threads cannot each create and open an instance. Later calls return
	 * the first instance and ignore their context argument.
	 */
	public static synchronized BusDatabase getInstance(Context context)
	{

		if (instance == null)
		{
			instance = new BusDatabase(context);
			instance.open();
		}
		return instance;
	}

	/**
	 * Helper para la base de datos
	 */
	private static final class DatabaseHelper extends SQLiteOpenHelper
	{

		DatabaseHelper(Context context)
		{
			// The database file is named "buscoruna.db" and uses schema version 2.
			super(context, "buscoruna.db", null, 2);
		}

		/**
		 * onCreate and onUpgrade do nothing, so the helper itself creates and upgrades no tables.
		 * In this class, tables come from the SQL that importDatabase runs and from
		 * createSuggestionTables.
		 */
		@Override
		public final void onCreate(SQLiteDatabase db)
		{

		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, 
				int newVersion)
		{
		}
	} 
	
	/**
	 * Merges child lines into their parent through coalesce over a LEFT JOIN on ID_LINEA_PADRE, so
	 * rows of a parent line and its children group together per direction. Each group takes the
	 * lowest segment id among its rows. The aliases reuse the LINE_COLUMNS names, so readLine
	 * works on this cursor. Results are ordered by column 3, SENTIDO.
	 */
	public final List<Trip> getGroupedLinesForStop(Stop stop)
	{
		List<Trip> result = new ArrayList<Trip>();
		// The GROUP BY ordinals 3 to 13 name result columns: SENTIDO, the resolved line id, the
		// code, each coalesced text, the URL and the icon.
		String query = "select distinct min(ID_TRAMO), PARADA_TRAMO, SENTIDO, "
				+ "coalesce(lp.ID_LINEA,l.ID_LINEA) as ID_LINEA, "
				+ "coalesce(lp.CODIGO,l.CODIGO) as CODIGO, "
				+ "coalesce(lp.DESCRIPCION_LINEA,l.DESCRIPCION_LINEA) as DESCRIPCION_LINEA, "
				+ "coalesce(lp.DESCRIPCION_LINEA_GALLEGO,l.DESCRIPCION_LINEA_GALLEGO) as DESCRIPCION_LINEA_GALLEGO, "
				+ "coalesce(lp.DESC_ORIGEN,l.DESC_ORIGEN) as DESC_ORIGEN, "
				+ "coalesce(lp.DESC_DESTINO,l.DESC_DESTINO) as DESC_DESTINO, "
				+ "coalesce(lp.DESC_ORIGEN_GALLEGO,l.DESC_ORIGEN_GALLEGO) as DESC_ORIGEN_GALLEGO, "
				+ "coalesce(lp.DESC_DESTINO_GALLEGO,l.DESC_DESTINO_GALLEGO) as DESC_DESTINO_GALLEGO, "
				+ "coalesce(lp.URL,l.URL) as URL, "
				+ "coalesce(lp.ICONO,l.ICONO) as ICONO "
				+ "from TRAMO t "
				+ "inner join LINEA l on l.ID_LINEA = t.LINEA_TRAMO "
				+ "left join LINEA lp on lp.ID_LINEA = l.ID_LINEA_PADRE "
				+ "where t.PARADA_TRAMO = "	+ stop.getCode() + " "
				+ "group by PARADA_TRAMO, SENTIDO, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 "
				+ "order by 3 asc";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					Integer idSegmento = cursor.getInt(0);
					Line line = readLine(cursor);
					// Column 0 is the minimum segment id and column 2 is SENTIDO. The travel time
					// is set to 0.
					result.add(new Trip(idSegmento, stop, line, cursor.getInt(2), 0));
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		return result;
	}
}
