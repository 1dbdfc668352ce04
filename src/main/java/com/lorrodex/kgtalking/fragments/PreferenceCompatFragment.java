package com.lorrodex.kgtalking.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support-library Fragment that shows a preference screen, as the platform's PreferenceFragment
 * does for platform fragments. The platform keeps PreferenceManager's constructor and its
 * inflateFromResource and dispatchActivityDestroy out of the public API, so they are reached by
 * reflection, as the compat preference fragments of the support-v4 era did. The rest is public API:
 * PreferenceScreen.bind shows the screen in a ListView and hands row clicks to the preferences,
 * which then call their click and change listeners.
 */
public class PreferenceCompatFragment extends Fragment {

    /**
     * Passed to the manager as the first request code it hands out to preferences that start
     * activities.
     */
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The constructor is hidden, so it is looked up by its exact parameter types. Any
            // failure is rethrown unchecked, so the fragment fails here rather than later.
            Constructor<PreferenceManager> constructor = PreferenceManager.class
                    .getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            // Preferences made by this manager use the default shared preferences.
            preferenceManager = constructor.newInstance(getActivity(), FIRST_REQUEST_CODE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new ListView is made each time. If no resource was added before this runs, the list
        // stays empty, which is why addPreferencesFromResource belongs in onCreate.
        ListView list = new ListView(getActivity());
        if (preferenceScreen != null)
            preferenceScreen.bind(list);
        return list;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any open preference dialog, such as a list's choices.
        invokeManager("dispatchActivityDestroy", new Class<?>[0]);
    }

    /**
     * Inflates the preference XML into the screen; call it from onCreate.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        // The current screen is passed as the root, so later calls add to it. The first call
        // passes null and gets a new screen.
        preferenceScreen = (PreferenceScreen) invokeManager("inflateFromResource",
                new Class<?>[]{Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, preferenceScreen);
    }

    public Preference findPreference(CharSequence key) {
        // Null before any preference resource has been added.
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }

    private Object invokeManager(String name, Class<?>[] types, Object... args) {
        try {
            // Finds only methods declared on PreferenceManager itself with exactly these parameter
            // types.
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(preferenceManager, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
