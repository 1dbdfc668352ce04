/*
 * Backs a ListView of routes. setList swaps in the caller's list and tells the view to redraw.
 * getView inflates a row only when no recycled view is given, and keeps its title TextView in a
 * holder stored as the view's tag. The Roboto Bold typeface is read from assets once per adapter
 * and shared by every row.
 */
package com.lorrodex.kgtalking.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.models.Route;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes list: one row per route with its name in bold Roboto.
 */
public class RouteSimpleAdapter extends BaseAdapter{
	
	private LayoutInflater mInflater;
	private List<Route> list;
	private Typeface RobotoBold;
	
	public RouteSimpleAdapter (Context c){
        mInflater = LayoutInflater.from(c);
        list = new ArrayList<Route>();
        RobotoBold = Typeface.createFromAsset(c.getAssets(), "fonts/Roboto-Bold.ttf");
	}
	
	public void setList(List<Route> list){
		// The list is kept by reference rather than copied, and must be non-null because getCount
		// calls size on it.
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return list.get(position).hashCode();
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        
        ViewHolder holder;
        
        if(convertView==null){
        	holder = new ViewHolder();
        	
            // Only new rows get the bold typeface; recycled rows keep the one they were given
            // here.
            vi = mInflater.inflate(R.layout.route_list_item, null);
            
            holder.route_title = (TextView) vi.findViewById(R.id.route_title);
            holder.route_title.setTypeface(RobotoBold);
            
            vi.setTag(holder);
        } else {
        	holder = (ViewHolder) vi.getTag();
        }
        
        // Set on every call, because a recycled row still shows the name of the route it last
        // held.
        holder.route_title.setText(list.get(position).getName());

        return vi;
    }
    
    // Provider of views
    private class ViewHolder {
    	
    	public TextView route_title;

    }

}
