/*
 * Shows whether Wi-Fi is on and offers a download button that suits the connection, plus a skip
 * button. Views are looked up in onViewCreated. Click listeners and a connectivity receiver are
 * created in onActivityCreated. The receiver is registered in onResume and unregistered in
 * onPause, so it only reacts while the fragment is resumed. Every state change goes through
 * updateUi, which reads the Wi-Fi state and the host DownloadActivity's current city size. Both
 * download buttons pass control to the host's download fragment, and skip finishes the activity.
 */
package com.lorrodex.kgtalking.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.activities.DownloadActivity;

public class HomeConnectivityFragment extends Fragment implements View.OnClickListener {

  /**
   * Download button for the Wi-Fi case; it is visible only while Wi-Fi is connected or connecting.
   */
  private Button download_btn;
  
  /**
   * Download button for the mobile-data case; it is visible only while Wi-Fi is absent or
   * disconnected.
   */
  private RelativeLayout download_btn_mobile;
  
  /**
   * Shows the current city's size followed by a line break and "MB".
   */
  private TextView download_mobile_size;
  
  private TextView download_mobile_heading;
  
  private TextView download_mobile_subheading;
  
  private TextView skip_btn;
  
  private ImageView wifi_icon;
  
  private TextView connectivity_text;
  
  /**
   * Built once in onActivityCreated, then registered in onResume and unregistered in onPause.
   */
  private BroadcastReceiver networkStateReceiver;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Not retained, so a new instance is built with the activity and repeats the whole lookup and
    // registration sequence.
    setRetainInstance(false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.home_connectivity, container, false);
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    
    // Re-reads every string and drawable resource so the labels follow the new configuration.
    updateUi();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // The lookups go here because getView() returns the inflated layout only after onCreateView
    // has returned. Later callbacks use these fields without null checks.
    connectivity_text = (TextView) getView().findViewById(R.id.connectivity_text);
    download_btn = (Button) getView().findViewById(R.id.download_btn);
    download_btn_mobile = (RelativeLayout) getView().findViewById(R.id.download_btn_mobile);
    skip_btn = (TextView) getView().findViewById(R.id.skip_btn);
    wifi_icon = (ImageView) getView().findViewById(R.id.wifi_icon);
    download_mobile_size = (TextView) getView().findViewById(R.id.download_mobile_size);
    download_mobile_heading = (TextView) getView().findViewById(R.id.download_mobile_heading);
    download_mobile_subheading = (TextView) getView().findViewById(R.id.download_mobile_subheading);
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    // All three buttons share this fragment as listener, and onClick tells them apart by view id.
    download_btn.setOnClickListener(this);
    download_btn_mobile.setOnClickListener(this);
    skip_btn.setOnClickListener(this);
    
    // Calls updateUi on each connectivity broadcast. It is only created here; registration happens
    // in onResume.
    networkStateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        updateUi();
      }
    };
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    getActivity().registerReceiver(networkStateReceiver, filter);
    
    // Refreshes right away because changes that happened while paused were not received.
    updateUi();
  }
  
  /**
   * Requires an attached host that is a DownloadActivity. A null Wi-Fi NetworkInfo, for example on
   * a device without Wi-Fi, is treated like Wi-Fi off. Only the button that matches the current
   * connection is left visible.
   */
  private void updateUi() {
    ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
   
    // Without a current city the size text keeps whatever it showed before.
    if (((DownloadActivity)getActivity()).getCurrentCity() != null) {
      download_mobile_size.setText(((DownloadActivity)getActivity()).getCurrentCity().getSize() + "\nMB");
    }
    download_mobile_heading.setText(getResources().getString(R.string.download_mobile_heading));
    download_mobile_subheading.setText(getResources().getString(R.string.download_mobile_subheading));
    
    if (mWifi != null && mWifi.isConnectedOrConnecting()) {
      connectivity_text.setText(getResources().getString(R.string.home_wifi_on));
      download_btn.setText(getResources().getString(R.string.download_now));
      download_btn.setVisibility(View.VISIBLE);
      skip_btn.setText(getResources().getString(R.string.no_thanks));
      wifi_icon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_on));
      download_btn_mobile.setVisibility(View.GONE);
    } else {
      connectivity_text.setText(getResources().getString(R.string.home_wifi_off));
      download_btn_mobile.setVisibility(View.VISIBLE);
      download_btn.setText(getResources().getString(R.string.download_now));
      download_btn.setVisibility(View.GONE);
      skip_btn.setText(getResources().getString(R.string.no_thanks));
      wifi_icon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_off));
      download_btn_mobile.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  public void onPause() {
    super.onPause();
    
    // Guards the case where onActivityCreated has not yet created the receiver.
    if ( networkStateReceiver != null ) {
      getActivity().unregisterReceiver( networkStateReceiver );
    }
  }

  @Override
  public void onClick(View v) {
    // Both download variants lead to the same download fragment; only the label and layout differ.
    switch (v.getId()) {
      case R.id.download_btn:
        if (getActivity() instanceof DownloadActivity) {
          ((DownloadActivity)getActivity()).showDownloadFragment();
        }
        break;
      case R.id.download_btn_mobile:
        if (getActivity() instanceof DownloadActivity) {
          ((DownloadActivity)getActivity()).showDownloadFragment();
        }
        break;
      case R.id.skip_btn:
        // Finishes the whole host activity, not just this fragment.
        getActivity().finish();
        break;
    }
  }
}
