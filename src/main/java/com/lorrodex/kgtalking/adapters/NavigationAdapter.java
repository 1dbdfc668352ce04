/*
 * Supplies the rows of a navigation list: the constructor builds a fixed list of three sections
 * (landmarks, routes, settings), each with a localized title and an icon. getView fills a recycled
 * or newly inflated row with that title and icon.
 */
package com.lorrodex.kgtalking.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.models.NavigationItem;

import java.util.ArrayList;
import java.util.List;

public class NavigationAdapter extends BaseAdapter{
	
	private Context mContext;
    private LayoutInflater mInflater;
	/**
	 * Filled once in the constructor and never changed afterwards, so getCount always returns 3.
	 */
	private List<NavigationItem> navigationItemList;
	
	public NavigationAdapter(Context c)
	{
		mContext = c;
        mInflater = LayoutInflater.from(mContext);
		
		// The order of the add calls fixes each section's position, so position 0 is landmarks, 1
		// is routes and 2 is settings.
		navigationItemList = new ArrayList<NavigationItem>();
		
		navigationItemList.add(new NavigationItem(NavigationItem.TYPE_NORMAL, mContext.getString(R.string.landmarks), R.drawable.section_landmarks_drawable));
		navigationItemList.add(new NavigationItem(NavigationItem.TYPE_NORMAL, mContext.getString(R.string.routes), R.drawable.section_routes_drawable));
		navigationItemList.add(new NavigationItem(NavigationItem.TYPE_NORMAL, mContext.getString(R.string.action_settings), R.drawable.section_settings_drawable));
		
	}
	
	@Override
	public int getCount() {
		return navigationItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return navigationItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns 0 for every position, so rows can be told apart by position only, not by id.
		return 0;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v = convertView;

        // Holder pattern
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so one is inflated and its TextView
        // is looked up once and cached in the tag.
        if (v == null) {
            holder = new ViewHolder();

            // Passing parent with attachToRoot false applies the parent's layout params without
            // adding the row to it, which the list does itself.
            v = mInflater.inflate(R.layout.navigation_item, parent, false);

            // Initialize elements
            holder.section_title = (TextView) v.findViewById(R.id.section_title);
            

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        
        // We now create the cell renderers 
        holder.section_title.setText(navigationItemList.get(position).text);
        // The icon goes on the left; each 0 means no drawable for the top, right and bottom.
        holder.section_title.setCompoundDrawablesWithIntrinsicBounds( navigationItemList.get(position).drawable, 0, 0, 0);

        return v;
    }
    
    
    // Provider of views
    private static class ViewHolder {
    	
    	public TextView section_title;
    }

}
