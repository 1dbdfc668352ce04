/*
 * Downloads a city's database file to external storage on a background thread, imports it, and
 * reports progress while a pager shows the city's info entries. A local broadcast carrying a
 * DOWNLOAD_EXTRA string drives it. The receiver loads the current city's info list from the host
 * DownloadActivity, fills the pager, then starts or cancels the download. DownloaderThread and
 * ImportThread post integer-coded messages to DownloadHandler. The handler updates the progress
 * bar, texts and cancel button, or sends the user back to the connectivity fragment on error or
 * cancel. Cancelling interrupts the downloader, whose read loop checks the interrupt flag and then
 * deletes the partial file.
 */
package com.lorrodex.kgtalking.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.activities.DownloadActivity;
import com.lorrodex.kgtalking.helpers.DataBaseHelper;
import com.lorrodex.kgtalking.helpers.StringHelper;
import com.lorrodex.kgtalking.models.CityInfo;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class HomeDownloadFragment extends Fragment implements View.OnClickListener {
  
  /**
   * Taken from the activity in onCreate, and used by the pager adapter to inflate each page.
   */
  private LayoutInflater mInflater;
  
  /**
   * Action code for DownloaderThread, and the only case its post-download switch handles.
   */
  private static final int DOWNLOAD_DATABASE = 1;
  
  /**
   * The MESSAGE_ constants are the msg.what codes the worker threads post and DownloadHandler
   * dispatches on.
   */
  public static final int MESSAGE_DOWNLOAD_STARTED = 1000;
  
  public static final int MESSAGE_DOWNLOAD_COMPLETE = 1001;
  
  public static final int MESSAGE_UPDATE_PROGRESS_BAR = 1002;
  
  public static final int MESSAGE_DOWNLOAD_CANCELED = 1003;
  
  public static final int MESSAGE_CONNECTING_STARTED = 1004;
  
  public static final int MESSAGE_ENCOUNTERED_ERROR = 1005;
  
  public static final int MESSAGE_IMPORT_STARTED = 1006;
  
  private ViewPager info_pager;
  
  /**
   * Set by the import step, which runs on the downloader thread, after createDataBase succeeds;
   * checkImportState reads it on that same thread.
   */
  private boolean DB_DOWNLOADED = false;
  
  private InfoPagerAdapter infoPagerAdapter;
  
  private CirclePageIndicator info_pager_title;

  /**
   * Replaced on every download broadcast from the host's current city. The pager adapter reads it
   * directly, so the adapter is only attached once this is non-null.
   */
  private List<CityInfo> cityInfoList;
  
  /**
   * The most recent worker. startDbDownload will not start another while this one is alive, and a
   * cancel interrupts it.
   */
  private Thread downloaderThread;
  
  private DownloadHandler downloadHandler;
  
  private StartDownloadReceiver startDownloadReceiver;

  private ProgressBar downloadProgress;
  
  private ImageButton cancel_download_btn;
  
  private TextView progress_percent;
  
  private TextView progress_detail;
  
  /**
   * Created in onCreate without a looper argument, so it runs on the thread that created it, and
   * UI calls here happen on that thread. Each case null-checks the views it touches, so it does
   * nothing to views that onViewCreated has not looked up yet.
   */
  private class DownloadHandler extends Handler {
    
    @Override
    public void handleMessage(Message msg) {
      String err;
      switch(msg.what) {
        case MESSAGE_DOWNLOAD_STARTED:
          // msg.obj carries the file name and only acts as a guard. arg1 is the size in KB, so max
          // and later progress values are both in KB.
          if (msg.obj != null && msg.obj instanceof String) {
            int maxValue = msg.arg1;
            if ( (downloadProgress != null) && (progress_percent != null) && (progress_detail != null )) {
              downloadProgress.setIndeterminate(false);
              downloadProgress.setProgress(0);
              downloadProgress.setMax(maxValue);
              progress_detail.setVisibility(View.VISIBLE);
            }
          }
        break;
        
        case MESSAGE_DOWNLOAD_COMPLETE:
          // Completion hides the cancel button because nothing remains to cancel.
          if ( (downloadProgress != null) && (progress_percent != null) && (progress_detail != null ) && (cancel_download_btn != null) ) {
            downloadProgress.setIndeterminate(true);
            progress_percent.setText(getResources().getString(R.string.download_complete));
            progress_detail.setText("");
            progress_detail.setVisibility(View.GONE);
            cancel_download_btn.setVisibility(View.GONE);
          }
        break;
        
        case MESSAGE_ENCOUNTERED_ERROR:
          if (msg.obj != null && msg.obj instanceof String) {
            err = (String)msg.obj;
            if (progress_percent != null) {
              progress_percent.setText(err);
            }
            // After showing the error text, the toast and the switch back to the connectivity
            // fragment need an attached activity.
            Toast.makeText(getActivity(), getResources().getString(R.string.download_error), Toast.LENGTH_LONG).show();
            if (getActivity() instanceof DownloadActivity) {
              ((DownloadActivity)getActivity()).showConnectivityFragment();
            }
          }
        break;
        
        case MESSAGE_DOWNLOAD_CANCELED:
          // The interrupt only sets a flag. The download loop sees it at its next condition check,
          // after the current read returns.
          if (downloaderThread != null) {
            downloaderThread.interrupt();
          }
          if ( (downloadProgress != null) && (progress_percent != null) && (progress_detail != null ) ) {
            downloadProgress.setProgress(0);
            progress_percent.setText(getResources().getString(R.string.download_canceled));
            progress_detail.setText("");
            progress_detail.setVisibility(View.GONE);
          }
          if (getActivity() instanceof DownloadActivity) {
            ((DownloadActivity)getActivity()).showConnectivityFragment();
          }
        break;
        
        case MESSAGE_UPDATE_PROGRESS_BAR:
          if ( (downloadProgress != null) && (progress_percent != null) && (progress_detail != null ) ) {
            // arg1 is KB read so far. For example, 2560 against a max of 5120 fills half the bar.
            int currentProgress = msg.arg1;
            int maxVal = downloadProgress.getMax();
            downloadProgress.setProgress(currentProgress);
            progress_percent.setText(StringHelper.percentage(currentProgress, maxVal));
            progress_detail.setText(StringHelper.byte2mb(currentProgress) + "/" + StringHelper.byte2mb(maxVal));
          }
        break;
        
        case MESSAGE_CONNECTING_STARTED:
  
          // The posted URL only serves as a non-null check; the bar becomes indeterminate until
          // the size is known.
          if (msg.obj != null && msg.obj instanceof String) {
            if ( (downloadProgress != null) && (progress_percent != null) && (progress_detail != null ) ) {
              progress_percent.setText(getResources().getString(R.string.connecting_dbb));
              progress_detail.setText("");
              progress_detail.setVisibility(View.GONE);
              downloadProgress.setIndeterminate(true);
            }
          }
        break;
        
        case MESSAGE_IMPORT_STARTED:
          // Import has no measurable progress, so the bar is indeterminate and cancel is hidden.
          if ( (downloadProgress != null) && (progress_percent != null) && (progress_detail != null ) && (cancel_download_btn != null) ) {
            downloadProgress.setIndeterminate(true);
            progress_percent.setText(getResources().getString(R.string.download_importing));
            progress_detail.setText("");
            progress_detail.setVisibility(View.GONE);
            cancel_download_btn.setVisibility(View.GONE);
          }
        break;
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(false);
    mInflater = getActivity().getLayoutInflater();
    // Created before any thread can post to it, because startDbDownload only runs after the
    // receiver is registered later in onActivityCreated.
    downloadHandler = new DownloadHandler();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.home_download, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    
    info_pager = (ViewPager) getView().findViewById(R.id.info_pager);
    info_pager_title = (CirclePageIndicator) getView().findViewById(R.id.info_pager_title);
    downloadProgress = (ProgressBar) getView().findViewById(R.id.downloadProgress);
    // Starts determinate; the handler later switches between determinate and indeterminate for
    // each phase.
    downloadProgress.setIndeterminate(false);
    cancel_download_btn = (ImageButton) getView().findViewById(R.id.cancel_download_btn); 
    cancel_download_btn.setOnClickListener(this);
    progress_detail = (TextView) getView().findViewById(R.id.progress_detail);
    progress_percent = (TextView) getView().findViewById(R.id.progress_percent);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    startDownloadReceiver = new StartDownloadReceiver();
    // Registered with the local broadcast manager, so only broadcasts sent through it inside this
    // app arrive. It is removed in onDestroy.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(startDownloadReceiver, new IntentFilter("com.lorrodex.kgtalking.start.wodnoad"));
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(startDownloadReceiver);
  }

  /**
   * Page count and contents come from cityInfoList at call time. Each page view is itself the key
   * object, which is why isViewFromObject compares by identity.
   */
  private class InfoPagerAdapter extends PagerAdapter {
    @Override
    public int getCount() {
      return cityInfoList.size();
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Inflated without a parent, then added to the pager at index 0 before it is returned as the
      // page key.
      View city_info_view = mInflater.inflate(R.layout.city_info_item, null);
      TextView city_info_title = (TextView) city_info_view.findViewById(R.id.city_info_title);
      
      city_info_title.setText(cityInfoList.get(position).getTitle());
      
      TextView city_info_description = (TextView) city_info_view.findViewById(R.id.city_info_description);
      city_info_description.setText(cityInfoList.get(position).getDescription());
      
      container.addView(city_info_view, 0);
      
      return city_info_view;
    }
    
    /**
     * Removes the page view that instantiateItem returned as the key.
     */
    @Override
    public void destroyItem(View view, int position, Object object) {
      ((ViewPager) view).removeView((View) object);
    }
  }
  
  private class StartDownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      
      // Any non-null DOWNLOAD_EXTRA reloads the info list and rebuilds the pager. Only
      // "start_download" and "cancel_download" then act, and other values just refresh the pager.
      if (intent.getExtras() != null) {
        
        String extra = intent.getStringExtra("DOWNLOAD_EXTRA");
        if (extra != null) {
         
          // Requires the host to be a DownloadActivity with a current city, otherwise this throws.
          cityInfoList = ((DownloadActivity)getActivity()).getCurrentCity().getInfo();
          setInfoData();
          
          if (intent.getStringExtra("DOWNLOAD_EXTRA").equals("start_download")) {
            startDbDownload();
          }
          
          if (intent.getStringExtra("DOWNLOAD_EXTRA").equals("cancel_download")) {
            cancelDownload();
          }
        }
      }
    }
  }
  
  private void setLastUpdate() {
    if (getActivity() instanceof DownloadActivity) {
      ((DownloadActivity)getActivity()).setLastUpdate();
    }
  }
  
  /**
   * Builds a fresh adapter on each call and rebinds the indicator to the pager. A null list leaves
   * the pager as it was.
   */
  private void setInfoData() {
    if (cityInfoList != null) {
      infoPagerAdapter = new InfoPagerAdapter();
      info_pager.setAdapter(infoPagerAdapter);
      info_pager_title.setViewPager(info_pager);
      infoPagerAdapter.notifyDataSetChanged();
    }
  }
  
  /**
   * Starts a worker only when none exists or the last one has finished, so repeated start
   * broadcasts during a download are ignored.
   */
  public void startDbDownload() {
    if ( (downloaderThread == null) || ((downloaderThread != null) && !downloaderThread.isAlive()) ) {
      downloaderThread = new DownloaderThread(DOWNLOAD_DATABASE, ((DownloadActivity)getActivity()).getCurrentCity().getUrl(), DataBaseHelper.DB_TEMP);
      downloaderThread.start();
    }
  }
  
  /**
   * Only after a successful import does the host record its last update.
   */
  private void checkImportState() {
    if (DB_DOWNLOADED) {
      setLastUpdate();
    }
  }
  
  /**
   * The downloader calls run() directly, so this code executes on the downloader thread rather
   * than a new one.
   */
  private class ImportThread extends Thread {
    
    private Message msg;
    
    private File importFile;
    
    public ImportThread(File _importFile) {
      importFile = _importFile;
    }
    
    @Override
    public void run() {
      msg = Message.obtain(downloadHandler, MESSAGE_IMPORT_STARTED);
      downloadHandler.sendMessage(msg);
      try {
        // An IOException from creating the database skips completion and posts the generic
        // download error.
        DataBaseHelper.getInstance(getActivity().getApplicationContext()).createDataBase(); 
        msg = Message.obtain(downloadHandler, MESSAGE_DOWNLOAD_COMPLETE);
        downloadHandler.sendMessage(msg);
        DataBaseHelper.getInstance(getActivity().getApplicationContext()).close();
        // Set only after the helper is closed, so checkImportState acts on a database that was
        // created and closed.
        DB_DOWNLOADED = true;
        checkImportState();
      } catch(IOException ioe) {
        ioe.printStackTrace();
        msg = Message.obtain(downloadHandler, MESSAGE_ENCOUNTERED_ERROR, 0, 0, getResources().getString(R.string.download_error));
        downloadHandler.sendMessage(msg);
      }
    }
  }
  
  /**
   * Posts connecting, then started with the size in KB, then one progress message per chunk. When
   * the download completes uninterrupted it runs the import in-thread. Every failure is reported
   * as an error message rather than thrown.
   */
  public class DownloaderThread extends Thread {
    
    private final int downloadAction;
    private String downloadUrl, fileName;
    private static final int DOWNLOAD_BUFFER_SIZE = 4096;
    
    public DownloaderThread(int _downloadAction, String _downloadUrl, String _fileName) {
      downloadAction = _downloadAction;
      downloadUrl = _downloadUrl;
      fileName = _fileName;
    }
    
    @Override
    public void run() {
      
      Message msg = Message.obtain(downloadHandler, MESSAGE_CONNECTING_STARTED, 0, 0, downloadUrl);
      downloadHandler.sendMessage(msg);
     
      try {
        //MalformedURLException
        URL url = new URL(downloadUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        
        // Each timeout is 10 seconds. Exceeding one throws an exception that the final catch turns
        // into the generic error.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);
        // An unknown length gives -1, and integer division gives 0 KB. For example, 5,242,880
        // bytes gives a max of 5120.
        int fileSize = conn.getContentLength();
        int fileSizeInKB = fileSize / 1024;
        
        msg = Message.obtain(downloadHandler, MESSAGE_DOWNLOAD_STARTED, fileSizeInKB, 0, fileName );
        downloadHandler.sendMessage(msg);
        
        //FileNotFoundException
        BufferedInputStream inStream = new BufferedInputStream(conn.getInputStream());
        // The path is the external storage root, then a directory named after the package, then
        // DB_TEMP. Any old file is deleted and the directories are created before writing.
        File outFile = new File(Environment.getExternalStorageDirectory() + "/" + getActivity().getPackageName() + "/" + DataBaseHelper.DB_TEMP);
        outFile.delete();
        outFile.getParentFile().mkdirs();
        
        //FileNotFoundException
        FileOutputStream fileStream = new FileOutputStream(outFile);
        BufferedOutputStream outStream = new BufferedOutputStream(fileStream, DOWNLOAD_BUFFER_SIZE);
        
        byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
        int bytesRead = 0, totalRead = 0;
        // Ends at end of stream (-1) or when interrupted. Each chunk is at most 4096 bytes and is
        // reported in whole KB, so 6000 bytes read so far reports 5.
        while( ! isInterrupted() && (bytesRead = inStream.read(data, 0, data.length)) >= 0) {
          outStream.write(data, 0, bytesRead);
          totalRead += bytesRead;
          int totalReadInKB = totalRead / 1024;

          msg = Message.obtain(downloadHandler, MESSAGE_UPDATE_PROGRESS_BAR, totalReadInKB, 0);
          downloadHandler.sendMessage(msg);
        }
        
        // Closing the buffered stream first flushes its last chunk into the file.
        outStream.close();
        fileStream.close();
        inStream.close();
        conn.disconnect();
        
        // A cancelled download deletes the partial file and posts nothing, because the cancel
        // handler has already reset the UI.
        if(isInterrupted()) {
          outFile.delete();
          return;
        } else {
          switch (downloadAction) {        
            case DOWNLOAD_DATABASE: {
              ImportThread importThread = new ImportThread(outFile);
              importThread.run();
            }
            break;
          }
        }
      } catch (MalformedURLException e) {
        
        // This literal text is shown in the progress label and is followed by the generic toast.
        String errMsg = "Bad url";
        msg = Message.obtain(downloadHandler, MESSAGE_ENCOUNTERED_ERROR, 0, 0, errMsg);
        downloadHandler.sendMessage(msg);
      } catch (FileNotFoundException e) {
        // Reached when getInputStream reports an HTTP not-found status, or when the output file
        // cannot be opened.
        String errMsg = "file not found";
        msg = Message.obtain(downloadHandler, MESSAGE_ENCOUNTERED_ERROR, 0, 0, errMsg);
        downloadHandler.sendMessage(msg);
      } catch (Exception e) {
        // Covers everything else, including timeouts and other I/O errors.
        msg = Message.obtain(downloadHandler, MESSAGE_ENCOUNTERED_ERROR, 0, 0, getResources().getString(R.string.download_error));
        downloadHandler.sendMessage(msg);
      }
    }
  }
  
  /**
   * Goes through the handler so the interrupt and the UI reset happen on the handler's thread.
   * With no worker running, it still resets the UI and returns to the connectivity fragment.
   */
  public void cancelDownload() {
    Message msg = Message.obtain(downloadHandler, MESSAGE_DOWNLOAD_CANCELED);
    downloadHandler.sendMessage(msg);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.cancel_download_btn:
        cancelDownload();
      break;
    }
  }
}
