/*
 * Lists the main bus lines. They are read from the database once in onCreate and shown in a
 * divided RecyclerView through LineAdapter. On each resume the fragment registers itself with
 * MainActivity as the current fragment.
 */
package eu.ixroto.buscoruna.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.activity.MainActivity;
import eu.ixroto.buscoruna.adapter.DividerItemDecoration;
import eu.ixroto.buscoruna.adapter.LineAdapter;
import eu.ixroto.buscoruna.model.Line;

import java.util.List;

public class LinesFragment extends Fragment {

    private List<Line> lines;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Obtener listado de lineas
        BusDatabase db = BusDatabase.getInstance(getActivity());
        // Read synchronously in onCreate; onCreateView reuses this list, so recreating the view
        // does not query the database again.
        lines = db.getMainLines();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.main_lineas, container, false);

        RecyclerView linesView = rootView.findViewById(R.id.launcher_recycler);
        linesView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Uses the same rv_divider decoration as the launcher lists.
        linesView.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(getContext(), R.drawable.rv_divider)));

        // Set the adapter for the list view
        linesView.setAdapter(new LineAdapter(getContext(), lines));

        return rootView;
    }

    @Override
    public void onResume() {
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException here.
        super.onResume();
        ((MainActivity) getActivity()).setCurrentFragment(LinesFragment.this);
    }
}
