// Stand-in for appcompat-v7's android.support.v7.widget.SearchView (the library is not served
// here): the platform SearchView, built by the menu inflater as a menu item's action view
// (android:actionViewClass). SearchView.OnQueryTextListener is the platform's, inherited.
package android.support.v7.widget;

import android.content.Context;

public class SearchView extends android.widget.SearchView {

	public SearchView(Context context) {
		super(context);
	}
}
