package com.evvivo.architect;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import unnamed.CameraCompat;

/**
 * The AR world's web view, transparent over the camera and render views. architectsdk:// URLs
 * opened by the world go to the URL listeners instead of being loaded; scripts asked for while a
 * page loads run together once it has loaded.
 */
public class ArchitectWebView extends WebView {

	/**
	 * Matched case-sensitively at the start of the URL.
	 */
	static final String ARCHITECT_SCHEME = "architectsdk://";

	/**
	 * Told when a file the world asked for has been loaded into the cache.
	 */
	public interface AsyncFileLoaderListener {
		void onFileLoaded(long requestId, String filePath);
	}

	private final List<ArchitectView.ArchitectUrlListener> urlListeners = new ArrayList<ArchitectView.ArchitectUrlListener>();
	private final List<String> pendingScripts = new ArrayList<String>();
	private boolean pageLoaded = false;

	public ArchitectWebView(final Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		// The world may start media without a tap. The setting is named as a string because not
		// every API level has it.
		CameraCompat.invokeVoidMethod(getSettings(), "setMediaPlaybackRequiresUserGesture", false);
		// Transparent so the camera and render views show through.
		setBackgroundColor(Color.TRANSPARENT);
		setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				if (!url.startsWith(ARCHITECT_SCHEME)) {
					// false lets the WebView load every other URL itself.
					return false;
				}
				// Iterates over a copy, so a listener may add listeners while being called. Every
				// listener hears the URL and their results are ignored. The URL is consumed even
				// when no listener is registered.
				for (ArchitectView.ArchitectUrlListener listener : new ArrayList<ArchitectView.ArchitectUrlListener>(urlListeners)) {
					listener.urlWasInvoked(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
				pageLoaded = true;
				if (!pendingScripts.isEmpty()) {
					final StringBuilder scripts = new StringBuilder();
					for (String script : pendingScripts) {
						scripts.append(script).append('\n');
					}
					pendingScripts.clear();
					// Queued scripts run in the order they were asked for, as one evaluation.
					evaluateJavascript(scripts.toString(), null);
				}
			}
		});
	}

	void addUrlListener(final ArchitectView.ArchitectUrlListener listener) {
		urlListeners.add(listener);
	}

	/**
	 * @param baseUrl the page's own URL, against which its relative links resolve
	 */
	void loadWorld(final String baseUrl, final String html) {
		// Reset, so scripts asked for during the new load wait for it.
		pageLoaded = false;
		loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
	}

	/**
	 * evaluateJavascript must be called on the UI thread.
	 */
	void runScript(final String script) {
		if (pageLoaded) {
			evaluateJavascript(script, null);
		} else {
			pendingScripts.add(script);
		}
	}
}
