/*
 * Shows a PlaceList as list rows with an id or row number, name, thumbnail and formatted distance.
 * setList swaps in a new list, and updateDistance recomputes distances from a location; both then
 * call notifyDataSetChanged so the list redraws. Thumbnails are loaded through an ImageDownloader
 * that the owner should release with closeImageDownloader when the list is no longer used.
 */
package com.lorrodex.kgtalking.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.helpers.ImageDownloader;
import com.lorrodex.kgtalking.models.PlaceList;

public class PlacesAdapter extends BaseAdapter{
	
	private LayoutInflater mInflater;
	private PlaceList list;
	private ImageDownloader imageDownloader;
	/**
	 * When true, each row shows its 1-based position instead of the place's own id.
	 */
	private boolean rbId;
	
	public PlacesAdapter (Context c, boolean rbId){
        mInflater = LayoutInflater.from(c);
        list = new PlaceList();
        imageDownloader = new ImageDownloader(c);
        this.rbId = rbId;
	}
	
	/**
	 * Same as the two-argument constructor with rbId false, so rows show place ids.
	 */
	public PlacesAdapter (Context c){
        mInflater = LayoutInflater.from(c);
        list = new PlaceList();
        imageDownloader = new ImageDownloader(c);
        rbId = false;
	}
	
	/**
	 * Replaces the list reference rather than copying items, so later changes the caller makes to
	 * this list appear on the next redraw.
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
		// Derives the row id from the item's hashCode, so two equal-hash items get the same id.
		return list.getItem(position).hashCode();
	}
	
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        
        ViewHolder holder;
        
        
        if(convertView==null){
        	holder = new ViewHolder();
        	
            // Inflating with a null root means layout params from the row's XML root are not
            // applied against the list.
            vi = mInflater.inflate(R.layout.place_list_item, null);
            
            holder.place_id = (TextView) vi.findViewById(R.id.place_id);
            holder.place_title = (TextView) vi.findViewById(R.id.place_title);
            holder.place_thumb = (ImageView) vi.findViewById(R.id.place_thumb);
            holder.place_distance = (TextView) vi.findViewById(R.id.place_distance);
            
            vi.setTag(holder);
        } else {
        	holder = (ViewHolder) vi.getTag();
        }
        
        if(rbId){
            // Position 0 shows "1", position 4 shows "5".
            holder.place_id.setText(""+(position+1));	
        } else {
            holder.place_id.setText(list.getItem(position).getId());
        }
        
        holder.place_title.setText(list.getItem(position).getName());

        // A recycled row may still hold an earlier place's image, so an empty image id clears the
        // thumbnail instead of leaving it.
        if(!list.getItem(position).getImage_id().equalsIgnoreCase("")){
    	    imageDownloader.download(list.getItem(position).getImage_id(), holder.place_thumb, true);
        } else {
    	    holder.place_thumb.setImageBitmap(null);
        }
        
       
        holder.place_distance.setText(list.getItem(position).getDistanceFormated());
        

        return vi;
    }
    
    /**
     * Recomputes every place's distance from loc and redraws, so the next getView shows the new
     * getDistanceFormated text.
     */
    public void updateDistance(Location loc){
    	list.updateDistances(loc);
    	notifyDataSetChanged();
    }
    
    // Provider of views
    private class ViewHolder {
    	
    	public TextView place_id;
    	public TextView place_title;
    	public ImageView place_thumb;
    	public TextView place_distance;

    }
    
    /**
     * The null check lets this be called even if the downloader is absent.
     */
    public void closeImageDownloader(){
		if(imageDownloader!=null){
			imageDownloader.close();
		}
	}
    

}
