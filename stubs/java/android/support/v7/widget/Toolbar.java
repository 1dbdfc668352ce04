// Stand-in for appcompat-v7's android.support.v7.widget.Toolbar (the library is not served here):
// the platform Toolbar, so it can be handed to Activity.setActionBar.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
