/*
 * Shows a PlaceList as plain text rows with id, name and formatted distance, with no thumbnails.
 * Bold and light Roboto fonts are loaded from the assets once in the constructor and applied to
 * each newly inflated row. setList and updateDistance change the data and then call
 * notifyDataSetChanged so the list redraws.
 */
package com.lorrodex.kgtalking.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.models.PlaceList;

public class PlacesSimpleAdapter extends BaseAdapter{
	
	private LayoutInflater mInflater;
	private PlaceList list;
	/**
	 * Created once here rather than in getView, so each new row reuses the same Typeface objects
	 * instead of reading the font file again.
	 */
	private Typeface RobotoLight;
	private Typeface RobotoBold;
	
	public PlacesSimpleAdapter (Context c){
        mInflater = LayoutInflater.from(c);
        list = new PlaceList();
        
        RobotoLight = Typeface.createFromAsset(c.getAssets(), "fonts/Roboto-Light.ttf");
        RobotoBold = Typeface.createFromAsset(c.getAssets(), "fonts/Roboto-Bold.ttf");
	}
	
	/**
	 * Stores the given list by reference and redraws; getCount and getItem read from it from then
	 * on.
	 */
	public void setList(PlaceList list){
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.getItemCount();
	}

	@Override
	public Object getItem(int position) {
		return list.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from the item's hashCode, so items with equal hashes share an id.
		return list.getItem(position).hashCode();
	}
	
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        
        ViewHolder holder;
        
        
        if(convertView==null){
        	holder = new ViewHolder();
        	
            vi = mInflater.inflate(R.layout.place_list_item_simple, null);
            
            holder.place_id = (TextView) vi.findViewById(R.id.place_id);
            holder.place_title = (TextView) vi.findViewById(R.id.place_title);
            // Fonts are set only when a row is inflated; recycled rows keep the typefaces they
            // were given here.
            holder.place_title.setTypeface(RobotoBold);
            holder.place_distance = (TextView) vi.findViewById(R.id.place_distance);
            holder.place_distance.setTypeface(RobotoLight);
            
            vi.setTag(holder);
        } else {
        	holder = (ViewHolder) vi.getTag();
        }
        
        // Unlike PlacesAdapter there is no row-number mode; the place id is always shown.
        holder.place_id.setText(list.getItem(position).getId());
        holder.place_title.setText(list.getItem(position).getName());
        holder.place_distance.setText(list.getItem(position).getDistanceFormated());
        

        return vi;
    }
    
    /**
     * Distances are recomputed in place on the current list, then the rows are redrawn with the
     * new formatted values.
     */
    public void updateDistance(Location loc){
    	list.updateDistances(loc);
    	notifyDataSetChanged();
    }
    
    // Provider of views
    private class ViewHolder {
    	
    	public TextView place_id;
    	public TextView place_title;
    	public TextView place_distance;

    }

}
