package com.lorrodex.kgtalking.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.activities.DownloadActivity;

/**
 * First step of the setup flow: the language of the app and of the city content, English or
 * Srpski. A choice moves on to the connectivity step.
 */
public class HomeLanguageFragment extends Fragment implements View.OnClickListener {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.home_language, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    view.findViewById(R.id.lang_en).setOnClickListener(this);
    view.findViewById(R.id.lang_sr).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // Clicks do nothing unless the host is DownloadActivity.
    if (getActivity() instanceof DownloadActivity) {
      DownloadActivity activity = (DownloadActivity) getActivity();
      // Only lang_en and lang_sr have this listener, so one of the two cases always sets a
      // language.
      switch (v.getId()) {
        case R.id.lang_en:
          activity.setLanguage("en");
          break;
        case R.id.lang_sr:
          activity.setLanguage("sr");
          break;
      }
      // Both choices lead on to the connectivity step.
      activity.showConnectivityFragment();
    }
  }
}
