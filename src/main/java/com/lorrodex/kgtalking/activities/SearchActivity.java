/*
 * Reads the SEARCH_TERM extra and loads matching places from the database on a background task.
 * The results are shown in a list under a header with the result count and the term. Without a
 * term, or on any error while starting the search, the activity finishes with an error toast. When
 * a last known location exists, distances are updated and the list is sorted nearest first.
 * Tapping a row opens the details screen with the place's id and formatted distance.
 */
package com.lorrodex.kgtalking.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrodex.kgtalking.KragujevacTalking;
import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.adapters.PlacesSimpleAdapter;
import com.lorrodex.kgtalking.helpers.DataBaseHelper;
import com.lorrodex.kgtalking.helpers.DistanceComparator;
import com.lorrodex.kgtalking.models.Place;
import com.lorrodex.kgtalking.models.PlaceList;

import java.util.Collections;

//Search results screen
public class SearchActivity  extends BaseActivity {
	private ListView list;
	private PlacesSimpleAdapter placesAdapter;
	private Location currLocation; 
	/**
	 * Created only when a term is present; both the task and the click listener read it.
	 */
	private PlaceList placeList;
	private String searchTerm; 
	private View search_header;
	private TextView search_result;
	private TextView search_term;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				// Positions count the header row, so the header count is subtracted: with one
				// header, position 1 is item 0.
				startDetailActivity(placeList.getItem(position - list.getHeaderViewsCount()).getId(),
						placeList.getItem(position - list.getHeaderViewsCount()).getDistanceFormated());
			}
		});
		
		search_header = getLayoutInflater().inflate(R.layout.search_header, null);
		search_result = (TextView) search_header.findViewById(R.id.search_result);
		search_term   = (TextView) search_header.findViewById(R.id.search_term);
		// Added as not selectable, so taps on the header do not reach the item listener.
		list.addHeaderView(search_header, null, false);
		
		// Progress shown and list hidden until the task finishes.
		showListNoAnimate(false);
		
		try {
			searchTerm = getIntent().getStringExtra("SEARCH_TERM");
			// An empty term is handled like a missing one.
			if (searchTerm != null && !searchTerm.equalsIgnoreCase("")) {
				currLocation = KragujevacTalking.getLastKnownLocation();
				placeList = new PlaceList();
				new LoadPlacesTask().execute(searchTerm);
			} else {
				finish();
				Toast.makeText(this, getResources().getString(R.string.common_error), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			// Any exception while reading the extra or starting the task ends the screen with the
			// same error toast.
			e.printStackTrace();
			finish();
			Toast.makeText(this, getResources().getString(R.string.common_error), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the shared database helper when leaving.
		DataBaseHelper.getInstance(this).close();
	}
	
	private void startDetailActivity(String placeID, String distance) {
		Intent intent = new Intent(this, DetailsActivity.class);
		intent.putExtra("POI_ID", placeID);
		// The formatted distance travels with the id so the details screen receives both.
		intent.putExtra("POI_DISTANCE", distance);
		startActivity(intent);
	}
	
	private class LoadPlacesTask extends AsyncTask<String, Void, Void> {
		
		private Cursor placesCursor;
		private boolean error = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Empties the list on the UI thread before the background fill starts.
			placeList.getList().clear();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			if (!isCancelled()) {
				try {
					// Any database or cursor error is printed and leaves the list partly filled or
					// empty; onPostExecute still shows it, together with the error toast.
					placesCursor = DataBaseHelper.getInstance(SearchActivity.this).searchPlaces(params[0]);
					if (placesCursor != null) {
						// Reads without moving to the first row, so this relies on searchPlaces
						// returning a cursor already positioned there.
						while (!placesCursor.isAfterLast()) { 
								placeList.addItem(new Place(
													placesCursor.getString(0),
													placesCursor.getString(3),
													placesCursor.getString(4),
													placesCursor.getFloat(1), 
													placesCursor.getFloat(2), 
													placesCursor.getDouble(5)));
							placesCursor.moveToNext();
						}
						placesCursor.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Read in onPostExecute, which shows the toast after the list is displayed.
					error = true;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (!isCancelled()) {
				// A new adapter over placeList each time the task finishes.
				placesAdapter = new PlacesSimpleAdapter(SearchActivity.this);
				placesAdapter.setList(placeList);
				list.setAdapter(placesAdapter);
				placesAdapter.notifyDataSetChanged();
				// With a known location, distances are refreshed through the adapter and placeList
				// is sorted nearest first.
				if (currLocation != null) {
					placesAdapter.updateDistance(currLocation);
					Collections.sort(placeList.getList(), new DistanceComparator());
				}
				
				// Header text is the count, a space and the suffix string; three results give "3 "
				// followed by search_sufix.
				search_result.setText(placeList.getItemCount() + " " + getResources().getString(R.string.search_sufix));
				search_term.setText(searchTerm);
				
				showList(true);
				if (error) {
					Toast.makeText(SearchActivity.this, getResources().getString(R.string.common_error), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	
	private void showList(final boolean showList, final boolean animate){
		
		final View progressContainer = findViewById(R.id.listProgressContainer);

		// With showList true, the list becomes visible and, when animating, fades in while the
		// progress container fades. With false, the progress container becomes visible and the
		// reverse animation set is built.
		if (showList) {
			list.setVisibility(View.VISIBLE);
			if (animate) {
				ObjectAnimator inAnimator = ObjectAnimator.ofFloat(list, "alpha", new float[]{ 0f, 1f, 1f });
				ObjectAnimator outAnimator = ObjectAnimator.ofFloat(progressContainer, "alpha", new float[]{ 1f, 0f, 1f });
				outAnimator.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {
					
					}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						// The progress container is set GONE only after its fade ends.
						progressContainer.setVisibility(View.GONE);
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
						
					}
				});
				final AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.playTogether(inAnimator, outAnimator);
				animatorSet.start();
			}

		} else {
			progressContainer.setVisibility(View.VISIBLE);
			if (animate) {
				ObjectAnimator inAnimator = ObjectAnimator.ofFloat(progressContainer, "alpha", new float[]{ 0f, 1f, 1f });
				ObjectAnimator outAnimator = ObjectAnimator.ofFloat(list, "alpha", new float[]{ 1f, 0f, 1f });
				outAnimator.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {
					
					}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						// The list is set GONE only after its fade ends.
						list.setVisibility(View.GONE);
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
						
					}
				});
				final AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.playTogether(inAnimator, outAnimator);
			}
		}
	}
	
	private void showList (final boolean show) {
		showList (show, true);
	}
	
	private void showListNoAnimate (final boolean show) {
		showList (show, false);
	}
}
