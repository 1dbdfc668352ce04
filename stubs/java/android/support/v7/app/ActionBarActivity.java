// Stand-in for appcompat-v7's android.support.v7.app.ActionBarActivity (the library is not served
// here). The action bar is the platform's own, so each call hands on to android.app.Activity.
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class ActionBarActivity extends FragmentActivity {

	/**
	 * Gives the platform ActionBar, unlike appcompat.
	 */
	public ActionBar getSupportActionBar() {
		return getActionBar();
	}

	/**
	 * The activity's theme must have no window action bar, as the platform's setActionBar requires.
	 */
	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	@Override
	public void supportInvalidateOptionsMenu() {
		invalidateOptionsMenu();
	}
}
