/*
 * Turns a Service's departure and return time lists into two-column rows for a list, headed by a
 * row with the line's origin and destination. newInstance packs the Service and Line into the
 * arguments, onCreate builds the rows, and onCreateView hands them to a TimeAdapter before the
 * default ListFragment view is created.
 */
package eu.ixroto.buscoruna.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.adapter.TimeAdapter;
import eu.ixroto.buscoruna.model.Line;
import eu.ixroto.buscoruna.rest.time.Service;
import eu.ixroto.buscoruna.rest.time.Time;

import java.util.ArrayList;
import java.util.List;

public class TimetableFragment extends ListFragment {
    private Service service;
    private Line line;
    private List<Time[]> rows;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param service timetable to show.
     * @param line    line the timetable belongs to.
     * @return A new instance of fragment TimetableFragment.
     */
    public static TimetableFragment newInstance(Service service, Line line) {
        // The arguments carry the Service under "Service" and the Line under "linea", the keys
        // onCreate reads back.
        TimetableFragment fragment = new TimetableFragment();
        Bundle args = new Bundle();
        args.putSerializable("Service", service);
        args.putSerializable("linea", line);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BusDatabase database = new BusDatabase(getActivity());
        database.open();
        service = (Service) this.getArguments().getSerializable("Service");
        line = (Line) this.getArguments().getSerializable("linea");

        rows = new ArrayList<>();
        Time timeFrom = new Time(); // Header, From {Stop}
        timeFrom.setTime(line.getOrigin());
        Time timeTo = new Time(); // Header, To {Stop}
        timeTo.setTime(line.getDestination());
        rows.add(new Time[]{timeFrom, timeTo});
        Time timeIda;
        Time timeVuelta;
        // Pairs the i-th departure with the i-th return, filling the shorter side with "-".
        // Departures 08:00, 09:00, 10:00 and a single return 08:30 give (08:00, 08:30), (09:00, -)
        // and (10:00, -). At i = 3 both sides are null and the loop stops.
        for (int i = 0; ; i++) {
            if (i < service.getDepartureTime().size())
                timeIda = service.getDepartureTime().get(i);
            else
                timeIda = null;
            if (i < service.getReturnTime().size())
                timeVuelta = service.getReturnTime().get(i);
            else
                timeVuelta = null;

            // A row is added while either side still has a time. When both are missing, the loop
            // ends.
            if (timeIda != null || timeVuelta != null) {
                if (timeIda == null) {
                    timeIda = new Time();
                    timeIda.setTime("-");
                }
                if (timeVuelta == null) {
                    timeVuelta = new Time();
                    timeVuelta.setTime("-");
                }
                rows.add(new Time[]{timeIda, timeVuelta});
            } else {
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The rows are complete by now, because onCreate runs before onCreateView.
        setListAdapter(new TimeAdapter(getActivity(), R.layout.rowlist_time, rows));
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
