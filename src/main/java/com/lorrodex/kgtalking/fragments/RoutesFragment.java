/*
 * Shows the list of routes stored in the local database and opens a route's detail screen when a
 * row is tapped. When the view is created, the list is hidden behind a progress bar. Once the
 * activity exists, the adapter and click listener are attached and an AsyncTask reads the routes
 * cursor into routeList off the UI thread. When the task finishes, it hands that same list to the
 * adapter and fades the list in. The click handler later reads routeList by position, so the list
 * and the adapter must stay in the same order.
 */
package com.lorrodex.kgtalking.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.activities.HomeActivity;
import com.lorrodex.kgtalking.activities.RouteSingleActivity;
import com.lorrodex.kgtalking.adapters.RouteSimpleAdapter;
import com.lorrodex.kgtalking.helpers.DataBaseHelper;
import com.lorrodex.kgtalking.models.Route;

import java.util.ArrayList;
import java.util.List;

public class RoutesFragment extends Fragment {
    private ListView list;
    /**
     * Written by LoadTask on a background thread and read on the UI thread by the click listener;
     * the adapter is given this same list instance rather than a separate one.
     */
    private List<Route> routeList;
    private RouteSimpleAdapter routesAdapter;
    private ProgressBar progress;

    public static RoutesFragment newInstance(Bundle args) {
        RoutesFragment f = new RoutesFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The load task clears this list before it appends, so a view created again (and loading
        // again) does not duplicate rows.
        routeList = new ArrayList<>();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_routes, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up here and the list is hidden without animation, so only the progress
        // bar shows until the first load completes.
        list = (ListView) getView().findViewById(R.id.list);
        progress = (ProgressBar) getView().findViewById(R.id.progress);
        showList(false, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before loadRoutes runs, because LoadTask's onPostExecute pushes
        // the loaded list into routesAdapter.
        routesAdapter = new RouteSimpleAdapter(getActivity());
        list.setAdapter(routesAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count header views, so they are shifted back into list indexes: with
                // one header, tapping position 1 opens routeList element 0.
                startSingleActivity(routeList.get(position - list.getHeaderViewsCount()).getId());
            }
        });
        loadRoutes();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a HomeActivity host is told the section title; any other host gets nothing.
        if(getActivity() instanceof HomeActivity)
            ((HomeActivity) getActivity()).onSectionAttached(getString(R.string.routes));
    }

    //show or hide list
    private void showList(boolean show, boolean animate) {
        // With animate set, the progress bar and list fade in opposite directions before their
        // visibility is switched; without it, visibility changes at once.
        if(show) {
            if (animate) {
                progress.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                list.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }
            progress.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);

        } else {
            if (animate) {
               progress.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
               list.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            }
            progress.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
    }

    /**
     * Always animates; used when loading finishes, so the list fades in over the progress bar.
     */
    private void showList(boolean show) {
        showList(show, true);
    }

    private void loadRoutes() {
        new LoadTask().execute();
    }

    private class LoadTask extends AsyncTask<Void, Void, Void> {
        private Cursor routesCursor;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(!isCancelled()) {
                try {
                    routesCursor = DataBaseHelper.getInstance(getActivity()).getRoutes();
                    if(routesCursor != null) {
                        // Cleared only once a cursor was obtained, so a failed or null query
                        // leaves the previous rows in place.
                        routeList.clear();
                        // On an empty cursor, moveToFirst leaves it after the last row, so the
                        // loop adds nothing and an empty list is shown.
                        routesCursor.moveToFirst();
                        while (!routesCursor.isAfterLast()) {
                            routeList.add(new Route(routesCursor.getString(0), routesCursor.getString(1), routesCursor.getString(2)));
                            routesCursor.moveToNext();
                        }
                        routesCursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Skipped if the task was cancelled or the fragment has been detached, since the
            // adapter update and getActivity() in showList need an attached fragment.
            if(!isCancelled() && isAdded()) {
                routesAdapter.setList(routeList);
                routesAdapter.notifyDataSetChanged();
                showList(true);
            }
        }
    }

    private void startSingleActivity(String id) {
        Intent intent = new Intent(getActivity(), RouteSingleActivity.class);
        // The detail activity receives the route id under the ROUTE_ID extra.
        intent.putExtra("ROUTE_ID", id);
        startActivity(intent);
    }

}
