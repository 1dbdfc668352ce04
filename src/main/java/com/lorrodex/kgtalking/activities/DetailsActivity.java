/*
 * Shows the details of one place, read from the local database by the id passed in the launching
 * intent: its title, HTML description, optional distance, a photo pager with a full-screen
 * gallery, a trivia list and an optional audio narration. onCreate wires up the views and starts
 * LoadPlacesTask. Only after that task finds the place does its onPostExecute start the image and
 * trivia loads and set up the audio controls. The narration is written to a temporary cache file
 * and played through one MediaPlayer, and the flags audio_loaded, audio_on, audio_stoped and
 * audio_buffering decide what a play request does. Scrolling fades in the toolbar background
 * across the photo header and slides the audio controls; onStop stops playback and onDestroy
 * cancels pending loads and releases the player, temp file and database.
 */
package com.lorrodex.kgtalking.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.helpers.DataBaseHelper;
import com.lorrodex.kgtalking.helpers.ImageDownloader;
import com.lorrodex.kgtalking.models.Place;
import com.lorrodex.kgtalking.models.Trivia;
import com.lorrodex.kgtalking.ui.ObservableScrollView;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered with the ObservableScrollView in onCreate, so onScrollChanged receives every scroll
 * offset of the details page.
 */
public class DetailsActivity extends BaseActivity implements
		ObservableScrollView.ScrollViewListener{

	private Toolbar toolbar;
	private ObservableScrollView scroll_view;
	private TextView poi_title, poi_text, poi_distance;
	private Place placeItem;
	/**
	 * Image strings from column 0 of getPoiImages, shared by both pager adapters; null until
	 * ImagesTask fills it, and the adapters are only created once it holds at least one entry
	 * because their getCount reads its length.
	 */
	private String[] imageArr;

	private ViewPager poi_photos, poi_gallery;
	private CirclePageIndicator poi_photo_title, poi_gallery_title;
	private View audioControls;
	private DetailPhotosAdapter photoAdapter;
	private DetailGalleryAdapter galleryAdapter;
	private ImageButton playPauseBtn, stopBtn;
	private MediaPlayer mediaPlayer;
	private View poiGallery;
	private ImageView gallery_close_btn;

	/**
	 * audio_loaded becomes true once the narration has been prepared, audio_stoped makes the next
	 * play re-prepare from the start, and audio_buffering blocks play requests while AudioTask is
	 * writing the file.
	 */
	private boolean autoplay, audio_enabled, audio_on, audio_stoped = false,
			gallery_on = false, audio_loaded, images_loaded = false, audio_buffering;
	/**
	 * photosHeight is the scroll distance over which the toolbar becomes fully opaque;
	 * audio_height is the scroll distance after which the audio controls count as off screen.
	 */
	private int orientation, photosHeight, audio_height;
	private SharedPreferences prefs;
	private String audioId, placeId, distance;
	private ImageDownloader imageDownloader;
	private Cursor placesCursor;
	/**
	 * The narration's temp file and the open stream whose file descriptor the MediaPlayer reads;
	 * both are closed or deleted in releaseAudio.
	 */
	private File tempMp3;
	private FileInputStream fis;
	private Drawable abDrawable;
	private AudioTask audioTask;
	private LoadPlacesTask loadPlacesTask;
	
	/**
	 * States of the audio-control slide driven by onScrollChanged: resting, scrolled away, and
	 * sliding back in.
	 */
	private static final int STATE_ONSCREEN = 0;
	private static final int STATE_OFFSCREEN = 1;
	private static final int STATE_RETURNING = 2;

	private int mState = STATE_ONSCREEN;
	/**
	 * Scroll position that the sliding-back offset is measured from; updated as the state changes.
	 */
	private int mMinRawY = 0;
	private int mScrollY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the extras are missing the activity is finished, but execution still continues
		// through the setup below.
		try {
			Bundle extras = getIntent().getExtras();
			placeId = extras.getString("POI_ID");
			distance = extras.getString("POI_DISTANCE");
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Read once; initAudioControlos uses it to start the narration as soon as the place has
		// loaded.
		autoplay = prefs.getBoolean("settings_autoplay_key", false);
		setContentView(R.layout.activity_details);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Pixel sizes so they can be compared directly with the scroll offsets passed to
		// onScrollChanged.
		photosHeight = getResources().getDimensionPixelSize(
				R.dimen.photos_height);
		audio_height = getResources().getDimensionPixelSize(
				R.dimen.audio_height);
		abDrawable = getResources().getDrawable(R.drawable.ab_bg);
		
		// On API level 16 and below, invalidations of the toolbar drawable (such as those caused
		// by setAlpha) go through this callback, which hands the drawable to the action bar again
		// so the alpha changes from onScrollChanged are drawn.
		if (Build.VERSION.SDK_INT <= 16) {
			Drawable.Callback mDrawableCallback = new Drawable.Callback() {
			    @Override
			    public void invalidateDrawable(Drawable who) {
			        DetailsActivity.this.getSupportActionBar().setBackgroundDrawable(who);
			    }

			    @Override
			    public void scheduleDrawable(Drawable who, Runnable what, long when) {

			    }

			    @Override
			    public void unscheduleDrawable(Drawable who, Runnable what) {

			    }
			};
		
			abDrawable.setCallback(mDrawableCallback);
		}
		
		// Starts fully transparent; onScrollChanged raises the alpha as the photo header scrolls
		// away.
		abDrawable.setAlpha(0);
		getSupportActionBar().setBackgroundDrawable(abDrawable);

		scroll_view = (ObservableScrollView) findViewById(R.id.scroll_view);
		scroll_view.setScrollViewListener(this);	
		poiGallery = findViewById(R.id.poi_gallery_holder);
		imageDownloader = new ImageDownloader(this);
		poi_title = (TextView) findViewById(R.id.poi_title);
		poi_text = (TextView) findViewById(R.id.poi_text);

		poi_distance = (TextView) findViewById(R.id.poi_distance);
		poi_distance.setVisibility(View.GONE);
		poi_photos = (ViewPager) findViewById(R.id.poi_photos);
		poi_photo_title = (CirclePageIndicator) findViewById(R.id.poi_photo_title);

		poi_gallery = (ViewPager) findViewById(R.id.poi_gallery);
		poi_gallery_title = (CirclePageIndicator) findViewById(R.id.poi_gallery_title);

		gallery_close_btn = (ImageView) findViewById(R.id.gallery_close_btn);
		gallery_close_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGallery(false);
			}
		});
		
		// One player serves the whole activity: openAudio resets it before each new data source,
		// and onDestroy releases it.
		mediaPlayer = new MediaPlayer();
		audioControls = findViewById(R.id.audio_controls);
		playPauseBtn = (ImageButton) findViewById(R.id.playPauseBtn);
		// Toggles on audio_on, which onPrepared and resumeAudio set and pauseAudio and stopAudio
		// clear.
		playPauseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(audio_on){
					pauseAudio();
				}else{
					playAudio();
				}
			}
		});

		stopBtn = (ImageButton) findViewById(R.id.stopBtn);
		stopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopAudio();
			}
		});
		LoadPlace();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A non-zero display rotation means the device is turned away from its natural
		// orientation; if photos exist and the gallery is closed, the gallery is opened full
		// screen.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		orientation = getWindow().getWindowManager().getDefaultDisplay()
				.getOrientation();
		if (orientation != 0 && images_loaded && !gallery_on) {
			showGallery(true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();	
		// Stopping here means the next play re-prepares the narration from its beginning instead
		// of resuming.
		stopAudio();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A place or narration still loading is cancelled so it never opens the player released
		// below.
		if (loadPlacesTask != null) {
			loadPlacesTask.cancel(false);
		}
		if (audioTask != null) {
			audioTask.cancel(false);
		}
		releaseAudio();	
		// The database helper is a shared instance, closed once this screen goes away.
		DataBaseHelper.getInstance(this).close();
		if(imageDownloader != null){
			imageDownloader.close();
		}
	}

	@Override
	public void onScrollChanged(int x, int y) {
		// Example: with photosHeight 300, y 150 gives ratio 0.5 and alpha 127; a negative y clamps
		// to 0, and any y of 300 or more gives 255.
		float ratio = (float) Math.min(Math.max(y, 0), photosHeight)
				/ photosHeight;
		int newAlpha = (int) (ratio * 255);
		abDrawable.setAlpha(newAlpha);
		if (audio_enabled) {
			// Audio controls scroll away and slide back in when scrolling up
			mScrollY = y;
			int translationY;		
			final int rawY = mScrollY;        
			// Example with audio_height 100: scrolling to 150 switches to OFFSCREEN with mMinRawY
			// 150, and further scrolling to 400 raises mMinRawY to 400. Scrolling back to 380
			// switches to RETURNING; at 370 the translation is (370-400)+100=70, and at 290 it
			// would be -10, so it clamps to 0 and mMinRawY becomes 390. Scrolling down again to
			// 450 gives 160 > 100, which switches back to OFFSCREEN. Reaching y 0 always resets to
			// ONSCREEN.
			switch (mState) {
			case STATE_OFFSCREEN:
				if (rawY >= mMinRawY) {
					mMinRawY = rawY;
				} else {
					mState = STATE_RETURNING;
				}
				translationY = rawY;
				break;

			case STATE_ONSCREEN:
				if (rawY > audio_height) {
					mState = STATE_OFFSCREEN;
					mMinRawY = rawY;
				}
				translationY = rawY;
				break;

			case STATE_RETURNING:
				translationY = (rawY - mMinRawY) + audio_height;
				System.out.println(translationY);
				if (translationY < 0) {
					translationY = 0;
					mMinRawY = rawY + audio_height;
				}
				if(rawY == 0){
					mState = STATE_ONSCREEN;
					translationY = 0;
				}
				if (translationY > audio_height) {
					mState = STATE_OFFSCREEN;
					mMinRawY = rawY;
				} 
				break;
			default:
				translationY = 0;
				break;
			}
			audioControls.setTranslationY(translationY);
		}
	}

	private void LoadPlace() {
		loadPlacesTask = new LoadPlacesTask();
		loadPlacesTask.execute();
	}

	/**
	 * Called only from LoadPlacesTask.onPostExecute, after the place was found, because the query
	 * uses placeId.
	 */
	private void loadPoiImages() {
		new ImagesTask().execute();
	}
	
	private void loadTrivia() {
		new TriviaTask().execute();
	}

	/**
	 * Builds the Place from fixed column positions of the getPlace result, so any change to that
	 * query's column order must be mirrored here. Any exception leaves placeItem null, and then
	 * nothing is shown.
	 */
	private class LoadPlacesTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				try {
					placesCursor = DataBaseHelper.getInstance(DetailsActivity.this).getPlace(placeId);
					if (placesCursor != null){
						placeItem = new Place(placesCursor.getString(0),
								placesCursor.getString(3), placesCursor.getString(4),
								placesCursor.getFloat(1), placesCursor.getFloat(2),
								placesCursor.getDouble(5), placesCursor.getString(6));
						placesCursor.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isCancelled() && placeItem != null) {
				poi_title.setText(placeItem.getName());
				poi_text.setText(Html.fromHtml(placeItem.getDescription()));
				// The place's image id is used as the key for the narration bytes in
				// getAudioArray; an empty value hides the audio controls.
				audioId = placeItem.getImage_id();
				if (distance != null && !distance.equals("")) {
					poi_distance.setText(distance);
					poi_distance.setVisibility(View.VISIBLE);
				}
				loadPoiImages();
				initAudioControlos();
				loadTrivia();
			}
		}
	}

	private class ImagesTask extends AsyncTask<Void, Void, Void> {
		private Cursor imageCursor;
		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				try {					
					imageCursor = DataBaseHelper.getInstance(DetailsActivity.this)
							.getPoiImages(placeId);
					if (imageCursor != null) {
						int i = 0;
						// The array is sized to the row count and filled with one string per row
						// from column 0.
						imageArr = new String[imageCursor.getCount()];
						while (!imageCursor.isAfterLast()) {
							imageArr[i] = imageCursor.getString(0);
							imageCursor.moveToNext();
							i++;
						}
						imageCursor.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				// With no images, or a failed query, the whole photo block is hidden and
				// images_loaded stays false, so rotation never opens the empty gallery.
				if (imageArr != null && imageArr.length > 0) {
					photoAdapter = new DetailPhotosAdapter(getApplicationContext());
					galleryAdapter = new DetailGalleryAdapter(getApplicationContext());
					poi_photos.setAdapter(photoAdapter);
					poi_photo_title.setViewPager(poi_photos);
					poi_gallery.setAdapter(galleryAdapter);
					poi_gallery_title.setViewPager(poi_gallery);
					photoAdapter.notifyDataSetChanged();
					galleryAdapter.notifyDataSetChanged();
					// A single photo needs no page indicator.
					if (imageArr.length == 1) {
						poi_photo_title.setVisibility(View.GONE);
					}
					images_loaded = true;
				} else {
					findViewById(R.id.photos_wrapper).setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Pages for the inline photo strip. A tap on any photo opens the full-screen gallery at the
	 * same page.
	 */
	private class DetailPhotosAdapter extends PagerAdapter {

		private LayoutInflater mInflater;

		public DetailPhotosAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return imageArr.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View detail_thumbnail = mInflater.inflate(
					R.layout.detail_thumbnail, null, false);
			ImageView photo = (ImageView) detail_thumbnail
					.findViewById(R.id.photo);
			
			photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showGallery(true);
				}
			});
			imageDownloader.download(imageArr[position], photo, true);
			// instantiateItem returns the page view itself, which is why isViewFromObject compares
			// the view and the object directly.
			container.addView(detail_thumbnail, 0);

			return detail_thumbnail;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

	}

	/**
	 * Same pages as the photo strip but without a click handler; the gallery is closed with its
	 * close button or the back key.
	 */
	private class DetailGalleryAdapter extends PagerAdapter {

		private LayoutInflater mInflater;

		public DetailGalleryAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return imageArr.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View detail_thumbnail = mInflater.inflate(
					R.layout.detail_thumbnail, null, false);
			ImageView photo = (ImageView) detail_thumbnail
					.findViewById(R.id.photo);
			imageDownloader.download(imageArr[position], photo, true);
			container.addView(detail_thumbnail, 0);

			return detail_thumbnail;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

	}
	
	private void showGallery(boolean show){
		showGallery(show, true);
	}

	/**
	 * Opening hides the action bar and moves the gallery to the photo strip's current page;
	 * closing copies the gallery's page back to the strip. Both pagers are then refreshed.
	 */
	private void showGallery(boolean show, boolean animate) {
		if (show) {
			getSupportActionBar().hide();
			if (animate) {
				poiGallery.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			}
			poiGallery.setVisibility(View.VISIBLE);
			poi_gallery.setCurrentItem(poi_photos.getCurrentItem(), false);
			gallery_on = true;
		} else {
			if (animate) {
				poiGallery.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			}
			poiGallery.setVisibility(View.GONE);
			poi_photos.setCurrentItem(poi_gallery.getCurrentItem(), false);
			getSupportActionBar().show();
			gallery_on = false;	
		}
		supportInvalidateOptionsMenu();
		if(photoAdapter != null){
			photoAdapter.notifyDataSetChanged();
		}
		if(galleryAdapter != null){
			galleryAdapter.notifyDataSetChanged();
		}
		
	}

	/**
	 * The controls are shown and the screen kept awake only when the place has a non-empty
	 * audioId; audio_enabled also gates the control sliding in onScrollChanged.
	 */
	private void initAudioControlos() {
		if (audioId != null && audioId.length() > 0) {
			audioControls.setVisibility(View.VISIBLE);
			audioControls.setKeepScreenOn(true);
			if (autoplay) {
				playAudio();
			}
			audio_enabled = true;
		} else {
			audioControls.setVisibility(View.GONE);
			audioControls.setKeepScreenOn(false);
			audio_enabled = false;
		}
	}
	
	/**
	 * reset returns the player to its idle state so setDataSource is allowed again, both on the
	 * first load and after a stop. prepare runs synchronously, and the listener starts playback
	 * and sets the flags. On an IOException the flags keep their previous values.
	 */
	private void openAudio() {
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(fis.getFD());
			mediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mediaPlayer.start();
							audio_loaded = true;		
							audio_on = true;
							audio_stoped = false;
							playPauseBtn.setImageResource(R.drawable.av_pause);
						}
					});
			mediaPlayer.prepare();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Disables both buttons and sets audio_buffering for the whole load, so playAudio ignores taps
	 * until onPostExecute or onCancelled re-enables them.
	 */
	private class AudioTask extends AsyncTask<Void, Void, Void>{
		boolean error = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			audio_buffering = true;
			playPauseBtn.setEnabled(false);
			stopBtn.setEnabled(false);
		}
		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				try {
					byte[] audioByte = DataBaseHelper.getInstance(getApplicationContext())
							.getAudioArray(audioId);
					// Writes the narration bytes from the database into a temp file in the cache
					// directory, then opens the stream that openAudio hands to the player. Only an
					// IOException sets error and skips playback.
					tempMp3 = File.createTempFile("naration", "mp3", getCacheDir());
					tempMp3.deleteOnExit();
					FileOutputStream fos = new FileOutputStream(tempMp3);
					try {
						fos.write(audioByte);
					} finally {
						fos.close();
					}
					fis = new FileInputStream(tempMp3);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					error = true;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				audio_buffering = false;
				playPauseBtn.setEnabled(true);
				stopBtn.setEnabled(true);
				if(!error){
					openAudio();
				}	
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			audio_buffering = false;
			playPauseBtn.setEnabled(true);
			stopBtn.setEnabled(true);
		}	
	}

	/**
	 * Decision order: while buffering, the request is ignored; before the first load, AudioTask
	 * runs and the player starts itself when prepared; after a stop, openAudio re-prepares from
	 * the start; otherwise a paused narration resumes.
	 */
	private void playAudio() {
		if (mediaPlayer != null && !audio_buffering) {
			if (audio_loaded) {
				if(audio_stoped){
					openAudio();
				}else{
					resumeAudio();
				}
			} else {
				audioTask = new AudioTask();
				audioTask.execute();
			}
		}
	}

	private void resumeAudio() {
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			audio_on = true;
			playPauseBtn.setImageResource(R.drawable.av_pause);
		}
	}

	private void pauseAudio() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			audio_on = false;
			playPauseBtn.setImageResource(R.drawable.av_play);
		}
	}

	private void stopAudio() {
		try {
			// A paused narration is stopped too, so the next play starts from the beginning.
			if (mediaPlayer != null && audio_loaded && !audio_stoped) {
				mediaPlayer.stop();
				audio_stoped = true;
				audio_on = false;
				playPauseBtn.setImageResource(R.drawable.av_play);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called only from onDestroy; after release the player cannot be used again, so audio_loaded
	 * is cleared.
	 */
	private void releaseAudio() {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				audio_loaded = false;
			}
			if(fis != null){
				fis.close();
			}
			if(tempMp3 != null){
				tempMp3.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each row becomes a Trivia built from column 0, the current placeId and column 1, kept in
	 * cursor order.
	 */
	private class TriviaTask extends AsyncTask<Void, Void, Void> {
		private List<Trivia> triviaList;
		private Cursor triviaCursor;
		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				try {					
					triviaCursor = DataBaseHelper.getInstance(DetailsActivity.this)
							.getTrivia(placeId);
					if (triviaCursor != null) {
						triviaCursor.moveToFirst();
						triviaList = new ArrayList<Trivia>();
						while (!triviaCursor.isAfterLast()) {
							triviaList.add(new Trivia(triviaCursor.getString(0), placeId, triviaCursor.getString(1)));
							triviaCursor.moveToNext();
						}
						triviaCursor.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				// The list is null when the query failed or returned no cursor; an empty list
				// simply adds nothing.
				if (triviaList != null) {
					populateTrivia(triviaList);
				}
			}
		}
	}		
	/**
	 * Alternates two layouts by position: items 0, 2 and 4 use trivia_info, and items 1 and 3 use
	 * trivia_info_alt. Items are appended after any views already in the holder.
	 */
	private void populateTrivia(List<Trivia> triviaList){
		LinearLayout triviaHolder = (LinearLayout)findViewById(R.id.trivia_holder);
		int cont = 0;
		for(Trivia item : triviaList){
			View triviaItem;
			if(cont % 2 == 0){
				triviaItem = getLayoutInflater().inflate(R.layout.trivia_info, null);
			}else{
				triviaItem = getLayoutInflater().inflate(R.layout.trivia_info_alt, null);
			}
			TextView triviaText = (TextView)triviaItem.findViewById(R.id.poi_trivia);
			triviaText.setText(item.getText());
			triviaHolder.addView(triviaItem);
			cont++;
		}	
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the gallery is open, back closes the gallery instead of leaving the screen.
		if(keyCode ==KeyEvent.KEYCODE_BACK && gallery_on){
			showGallery(false);
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

}
