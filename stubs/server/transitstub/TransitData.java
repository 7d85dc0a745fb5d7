/*
 * Stand-in for the bus operator's servers (test support, not app code): the transit data the
 * stand-in serves, read from the SQL of the data package (stubs/data/export.sql), the service plan
 * (stubs/data/schedule.txt) and the places list (stubs/data/places.txt). It answers the bus
 * provider's questions (arrivals at a stop, buses along a line), timetables and place look-ups.
 */
package transitstub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TransitData {

    /** Buses listed per line in an arrivals answer, and how far ahead they are looked for. */
    static final int MAX_BUSES = 3;
    static final int HORIZON_SECONDS = 3600;

    record Stop(int id, String address, String name, String galician, double lat, double lon) {}

    record Line(int id, Integer parent, String code, String url, String origin, String destination) {}

    record Segment(int id, int stop, int line, int direction, int minutes) {}

    /** One direction of a line: its stops from the starting end, and the minutes to reach each. */
    record Course(Line line, int direction, List<Integer> stops, List<Integer> offsets) {
        int tripMinutes() {
            return offsets.get(offsets.size() - 1);
        }
    }

    record Plan(int first, int last, int every, int fleet) {}

    record Place(String name, String layer, double lat, double lon) {}

    final Map<Integer, Stop> stops = new LinkedHashMap<>();
    final Map<Integer, Line> lines = new TreeMap<>();
    final List<Segment> segments = new ArrayList<>();
    /** URL -> day type (1 working days, 2 Saturdays, 3 Sundays) -> plan. */
    final Map<String, Map<Integer, Plan>> plans = new HashMap<>();
    final List<Place> places = new ArrayList<>();
    String validDate = "";

    // ---------------------------------------------------------------- loading

    static TransitData load(List<String> sql, Path schedule, Path placesFile) throws IOException {
        TransitData d = new TransitData();
        Map<String, List<Map<String, String>>> tables = runSql(sql);
        for (Map<String, String> r : tables.getOrDefault("PARADA", List.of())) {
            Stop s = new Stop(i(r.get("ID_PARADA")), r.get("DESC_PARADA"), r.get("DESC_ALTERNATIVA_PARADA"),
                    r.get("DESC_GALLEGO"), Double.parseDouble(r.get("LATITUD")), Double.parseDouble(r.get("LONGITUD")));
            d.stops.put(s.id(), s);
        }
        for (Map<String, String> r : tables.getOrDefault("LINEA", List.of())) {
            Line l = new Line(i(r.get("ID_LINEA")), r.get("ID_LINEA_PADRE") == null ? null : i(r.get("ID_LINEA_PADRE")),
                    r.get("CODIGO"), r.get("URL"), r.get("DESC_ORIGEN"), r.get("DESC_DESTINO"));
            d.lines.put(l.id(), l);
        }
        for (Map<String, String> r : tables.getOrDefault("TRAMO", List.of())) {
            d.segments.add(new Segment(i(r.get("ID_TRAMO")), i(r.get("PARADA_TRAMO")), i(r.get("LINEA_TRAMO")),
                    i(r.get("SENTIDO")), i(r.get("TIEMPO"))));
        }
        d.segments.sort(Comparator.comparingInt(Segment::id));

        for (String row : dataLines(schedule)) {
            String[] f = row.trim().split("\\s+");
            if (f[0].equals("valid")) {
                d.validDate = f[1];
            } else {
                d.plans.computeIfAbsent(f[0], k -> new TreeMap<>()).put(i(f[1]),
                        new Plan(minutes(f[2]), minutes(f[3]), i(f[4]), i(f[5])));
            }
        }
        for (String row : dataLines(placesFile)) {
            String[] f = row.split(";", 4);
            d.places.add(new Place(f[3], f[2], Double.parseDouble(f[0]), Double.parseDouble(f[1])));
        }
        for (Stop s : d.stops.values()) {
            if (d.servesStop(s.id())) {
                d.places.add(new Place(s.name() + " (parada " + s.id() + ")", "stop", s.lat(), s.lon()));
            }
        }
        return d;
    }

    /** Lines of a text data file, without blank lines and '#' comments. */
    static List<String> dataLines(Path file) throws IOException {
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!l.isBlank() && !l.startsWith("#")) {
                out.add(l);
            }
        }
        return out;
    }

    private static final Pattern INSERT = Pattern.compile(
            "INSERT\\s+(?:OR\\s+(\\w+)\\s+)?INTO\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*VALUES\\s*\\((.*)\\)\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DROP = Pattern.compile("DROP\\s+TABLE\\s+IF\\s+EXISTS\\s+(\\w+)\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE);

    /**
     * Plays the statements the way the app's import does, for the statements the package uses:
     * DROP TABLE empties a table, INSERT [OR REPLACE|OR IGNORE] adds a row (the first column is the
     * key); CREATE and the rest change nothing here.
     */
    static Map<String, List<Map<String, String>>> runSql(List<String> sql) {
        Map<String, List<Map<String, String>>> tables = new HashMap<>();
        for (String line : sql) {
            String st = line.replaceAll("/\\*.*?\\*/", "").trim();
            Matcher m = DROP.matcher(st);
            if (m.matches()) {
                tables.remove(m.group(1).toUpperCase(Locale.ROOT));
                continue;
            }
            m = INSERT.matcher(st);
            if (!m.matches()) {
                continue;
            }
            String[] cols = m.group(3).split(",");
            List<String> vals = values(m.group(4));
            Map<String, String> row = new LinkedHashMap<>();
            for (int k = 0; k < cols.length; k++) {
                row.put(cols[k].trim().toUpperCase(Locale.ROOT), vals.get(k));
            }
            List<Map<String, String>> rows = tables.computeIfAbsent(m.group(2).toUpperCase(Locale.ROOT), k -> new ArrayList<>());
            String key = cols[0].trim().toUpperCase(Locale.ROOT);
            Map<String, String> old = null;
            for (Map<String, String> r : rows) {
                if (r.get(key) != null && r.get(key).equals(row.get(key))) {
                    old = r;
                }
            }
            String or = m.group(1) == null ? "" : m.group(1).toUpperCase(Locale.ROOT);
            if (old != null && or.equals("IGNORE")) {
                continue;
            }
            if (old != null && or.equals("REPLACE")) {
                rows.set(rows.indexOf(old), row);
            } else {
                rows.add(row);
            }
        }
        return tables;
    }

    /** SQL literals of a VALUES list: 'text' (with ''), numbers, NULL (as null). */
    private static List<String> values(String s) {
        List<String> out = new ArrayList<>();
        int p = 0;
        while (p < s.length()) {
            char c = s.charAt(p);
            if (c == ' ' || c == ',') {
                p++;
            } else if (c == '\'') {
                StringBuilder b = new StringBuilder();
                p++;
                while (true) {
                    if (s.charAt(p) == '\'' && p + 1 < s.length() && s.charAt(p + 1) == '\'') {
                        b.append('\'');
                        p += 2;
                    } else if (s.charAt(p) == '\'') {
                        p++;
                        break;
                    } else {
                        b.append(s.charAt(p++));
                    }
                }
                out.add(b.toString());
            } else {
                int e = s.indexOf(',', p);
                String tok = (e < 0 ? s.substring(p) : s.substring(p, e)).trim();
                out.add(tok.equalsIgnoreCase("NULL") ? null : tok);
                p = e < 0 ? s.length() : e;
            }
        }
        return out;
    }

    private static int i(String s) {
        return Integer.parseInt(s.trim());
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return i(p[0]) * 60 + i(p[1]);
    }

    static String hhmm(int minutes) {
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    // ---------------------------------------------------------------- the network

    boolean servesStop(int stop) {
        for (Segment s : segments) {
            if (s.stop() == stop) {
                return true;
            }
        }
        return false;
    }

    Line lineByUrl(String url) {
        for (Line l : lines.values()) {
            if (l.url().equals(url)) {
                return l;
            }
        }
        return null;
    }

    Line lineByCode(String code) {
        for (Line l : lines.values()) {
            if (l.code().equals(code)) {
                return l;
            }
        }
        return null;
    }

    /**
     * The stops of one direction as the app reads them: the line's segments in ID_TRAMO order form
     * one round trip, a segment's TIEMPO being the minutes to the next segment's stop; a direction
     * starts at the last stop of the other direction and goes through its own segments.
     */
    Course pattern(Line line, int direction) {
        List<Segment> own = new ArrayList<>();
        Segment start = null;
        for (Segment s : segments) {
            if (s.line() != line.id()) {
                continue;
            }
            if (s.direction() == direction) {
                own.add(s);
            } else {
                start = s;
            }
        }
        List<Integer> stops = new ArrayList<>();
        List<Integer> offsets = new ArrayList<>();
        if (start == null || own.isEmpty()) {
            return new Course(line, direction, stops, List.of(0));
        }
        stops.add(start.stop());
        offsets.add(0);
        int t = start.minutes();
        for (Segment s : own) {
            stops.add(s.stop());
            offsets.add(t);
            t += s.minutes();
        }
        return new Course(line, direction, stops, offsets);
    }

    static int dayType(LocalDate date) {
        DayOfWeek d = date.getDayOfWeek();
        return d == DayOfWeek.SUNDAY ? 3 : d == DayOfWeek.SATURDAY ? 2 : 1;
    }

    /** Departure minutes (from midnight) from either end of a line on one day type. */
    List<Integer> departures(String url, int dayType) {
        List<Integer> out = new ArrayList<>();
        Plan p = plans.getOrDefault(url, Map.of()).get(dayType);
        if (p != null) {
            for (int m = p.first(); m <= p.last(); m += p.every()) {
                out.add(m);
            }
        }
        return out;
    }

    /** A bus trip: one departure of one direction, leaving at epoch second t0. */
    record Run(Course pattern, int index, long t0, String bus) {
        long at(int stopIndex) {
            return t0 + 60L * pattern.offsets().get(stopIndex);
        }

        /** Index of the last stop passed at time now (0 while it still waits at the start). */
        int lastPassed(long now) {
            int j = 0;
            while (j + 1 < pattern.stops().size() && at(j + 1) <= now) {
                j++;
            }
            return j;
        }
    }

    /** The trips of a line direction that leave on the service days of now and of the day before. */
    List<Run> runs(Course pat, ZonedDateTime now) {
        List<Run> out = new ArrayList<>();
        if (pat.stops().size() < 2) {
            return out;
        }
        String url = pat.line().url();
        for (int back = 1; back >= 0; back--) {
            LocalDate day = now.toLocalDate().minusDays(back);
            int type = dayType(day);
            Plan plan = plans.getOrDefault(url, Map.of()).get(type);
            if (plan == null) {
                continue;
            }
            int maxTrip = Math.max(pattern(pat.line(), 0).tripMinutes(), pattern(pat.line(), 1).tripMinutes());
            int fleet = 2 * Math.max(3, (maxTrip + plan.every() - 1) / plan.every() + 1);
            List<Integer> deps = departures(url, type);
            for (int k = 0; k < deps.size(); k++) {
                long t0 = day.atTime(deps.get(k) / 60, deps.get(k) % 60).atZone(now.getZone()).toEpochSecond();
                String bus = String.valueOf(plan.fleet() + (2 * k + pat.direction()) % fleet);
                out.add(new Run(pat, k, t0, bus));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- provider answers

    /** func=0: the buses of each line that reach the stop within the horizon, nearest first. */
    String arrivalsJson(int stop, ZonedDateTime nowTime) {
        if (!servesStop(stop)) {
            return "{\"resultado\":\"OK\",\"buses\":{\"lineas\":null}}";
        }
        long now = nowTime.toEpochSecond();
        StringBuilder lineas = new StringBuilder();
        for (Line line : lines.values()) {
            List<long[]> found = new ArrayList<>(); // seconds to arrival, bus, last stop
            for (int dir = 0; dir <= 1; dir++) {
                Course pat = pattern(line, dir);
                for (int i = 1; i < pat.stops().size(); i++) {
                    if (pat.stops().get(i) != stop) {
                        continue;
                    }
                    for (Run run : runs(pat, nowTime)) {
                        long wait = run.at(i) - now;
                        if (wait >= 0 && wait <= HORIZON_SECONDS) {
                            found.add(new long[] {wait, Long.parseLong(run.bus()), pat.stops().get(run.lastPassed(now))});
                        }
                    }
                }
            }
            if (found.isEmpty()) {
                continue;
            }
            found.sort(Comparator.comparingLong(f -> f[0]));
            StringBuilder buses = new StringBuilder();
            for (long[] f : found.subList(0, Math.min(MAX_BUSES, found.size()))) {
                buses.append(buses.length() == 0 ? "" : ",").append("{\"bus\":").append(q(String.valueOf(f[1])))
                        .append(",\"tiempo\":").append(q(f[0] < 60 ? "<1" : String.valueOf(f[0] / 60)))
                        .append(",\"ult_parada\":").append(q(String.valueOf(f[2]))).append('}');
            }
            lineas.append(lineas.length() == 0 ? "" : ",").append("{\"linea\":").append(q(line.url()))
                    .append(",\"buses\":[").append(buses).append("]}");
        }
        return "{\"resultado\":\"OK\",\"buses\":{\"lineas\":[" + lineas + "]}}";
    }

    /** func=2: for each direction, each stop of the line with the running buses that last passed it. */
    String lineStateJson(String url, ZonedDateTime nowTime) {
        Line line = lineByUrl(url);
        if (line == null) {
            return "{\"resultado\":\"OK\",\"paradas\":[]}";
        }
        long now = nowTime.toEpochSecond();
        StringBuilder dirs = new StringBuilder();
        for (int dir = 0; dir <= 1; dir++) {
            Course pat = pattern(line, dir);
            List<Run> running = new ArrayList<>();
            for (Run run : runs(pat, nowTime)) {
                if (run.t0() <= now && now < run.at(pat.stops().size() - 1)) {
                    running.add(run);
                }
            }
            StringBuilder paradas = new StringBuilder();
            for (int j = 0; j < pat.stops().size(); j++) {
                StringBuilder buses = new StringBuilder();
                for (Run run : running) {
                    if (run.lastPassed(now) == j) {
                        buses.append(buses.length() == 0 ? "" : ",").append("{\"bus\":").append(q(run.bus())).append('}');
                    }
                }
                paradas.append(j == 0 ? "" : ",").append("{\"parada\":").append(q(String.valueOf(pat.stops().get(j))))
                        .append(",\"buses\":").append(buses.length() == 0 ? "null" : "[" + buses + "]").append('}');
            }
            dirs.append(dir == 0 ? "" : ",").append("{\"sentido\":").append(dir).append(",\"paradas\":[").append(paradas).append("]}");
        }
        return "{\"resultado\":\"OK\",\"paradas\":[" + dirs + "]}";
    }

    // ---------------------------------------------------------------- timetables

    private List<Line> withVariants(Line line) {
        List<Line> out = new ArrayList<>();
        out.add(line);
        for (Line l : lines.values()) {
            if (l.parent() != null && l.parent() == line.id()) {
                out.add(l);
            }
        }
        return out;
    }

    /**
     * timetable_v2/line<CODIGO>.json: per day type the departures from the origin and from the
     * destination; departures of the line's variants are marked special and named in "extension".
     */
    String timetableJson(String code) {
        Line line = lineByCode(code);
        if (line == null) {
            return null;
        }
        List<Line> all = withVariants(line);
        StringBuilder ext = new StringBuilder();
        for (Line v : all.subList(1, all.size())) {
            ext.append(ext.length() == 0 ? "" : ", ").append(v.code()).append(' ').append(v.destination());
        }
        StringBuilder services = new StringBuilder();
        for (int type = 1; type <= 3; type++) {
            TreeMap<Integer, Boolean> times = new TreeMap<>();
            for (Line l : all) {
                for (int m : departures(l.url(), type)) {
                    times.merge(m, l != line, (a, b) -> a && b);
                }
            }
            if (times.isEmpty()) {
                continue;
            }
            StringBuilder list = new StringBuilder();
            for (Map.Entry<Integer, Boolean> e : times.entrySet()) {
                list.append(list.length() == 0 ? "" : ",").append("{\"time\":").append(q(hhmm(e.getKey())))
                        .append(",\"special\":").append(e.getValue()).append('}');
            }
            services.append(services.length() == 0 ? "" : ",").append("{\"type\":").append(type)
                    .append(",\"departure\":[").append(list).append("],\"return\":[").append(list).append("]}");
        }
        return "{\"extension\":" + q(ext.toString()) + ",\"services\":[" + services + "]}";
    }

    /** timetable/line<CODIGO>: the date, then "day type&label@times#label@times" per day type. */
    String timetableText(String code) {
        Line line = lineByCode(code);
        if (line == null) {
            return null;
        }
        String[] names = {"", "Días laborables", "Sábados", "Domingos y festivos"};
        StringBuilder out = new StringBuilder(validDate).append('\n');
        for (int type = 1; type <= 3; type++) {
            StringBuilder slots = new StringBuilder();
            for (Line l : withVariants(line)) {
                Plan p = plans.getOrDefault(l.url(), Map.of()).get(type);
                if (p == null) {
                    continue;
                }
                String prefix = l == line ? "" : "Línea " + l.code() + " ";
                String times = "de " + hhmm(p.first()) + " a " + hhmm(p.last()) + ", cada " + p.every() + " min";
                slots.append(slots.length() == 0 ? "" : "#").append(prefix).append("desde ").append(l.origin()).append('@').append(times)
                        .append('#').append(prefix).append("desde ").append(l.destination()).append('@').append(times);
            }
            if (slots.length() > 0) {
                out.append(names[type]).append('&').append(slots).append('\n');
            }
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- places

    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Places whose name holds the text (ignoring case and accents), nearest the focus first. */
    String autocompleteJson(String text, double lat, double lon) {
        List<Place> found = new ArrayList<>();
        for (Place p : places) {
            if (!text.isBlank() && fold(p.name()).contains(fold(text.trim()))) {
                found.add(p);
            }
        }
        found.sort(Comparator.comparingDouble(p -> distance(lat, lon, p.lat(), p.lon())));
        return placesJson(found.subList(0, Math.min(10, found.size())), lat, lon, "\"text\":" + q(text));
    }

    /** The place nearest the point. */
    String reverseJson(double lat, double lon) {
        List<Place> found = new ArrayList<>(places);
        found.sort(Comparator.comparingDouble(p -> distance(lat, lon, p.lat(), p.lon())));
        return placesJson(found.subList(0, Math.min(1, found.size())), lat, lon,
                "\"point.lat\":" + lat + ",\"point.lon\":" + lon + ",\"size\":1");
    }

    private String placesJson(List<Place> list, double lat, double lon, String query) {
        StringBuilder f = new StringBuilder();
        for (Place p : list) {
            f.append(f.length() == 0 ? "" : ",")
                    .append("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[").append(p.lon()).append(',').append(p.lat())
                    .append("]},\"properties\":{\"name\":").append(q(p.name())).append(",\"layer\":").append(q(p.layer()))
                    .append(",\"locality\":\"A Coruña\",\"label\":").append(q(p.name() + ", A Coruña"))
                    .append(",\"distance\":").append(String.format(Locale.ROOT, "%.3f", distance(lat, lon, p.lat(), p.lon()))).append("}}");
        }
        return "{\"geocoding\":{\"query\":{" + query + "}},\"type\":\"FeatureCollection\",\"features\":[" + f + "]}";
    }

    /** A JSON string literal. */
    static String q(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
