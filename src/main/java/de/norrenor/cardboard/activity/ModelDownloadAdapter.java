/*
 * Binds a list of ModelDownload entries to row views. getView inflates a row or reuses a recycled
 * one, keeping the row's child views in a ModelDownloadHolder stored as the view's tag. setupItem
 * then fills that holder: texts, a cached thumbnail, a size-class icon and the progress bar, read
 * from shared maps in ActionSafe. Whether a model's folder already exists in the simulations
 * directory is checked off the UI thread by ModelExistsTask, which shows or hides the availability
 * icon when done. A SparseBooleanArray of selected positions drives row highlighting, and every
 * change to it calls notifyDataSetChanged so visible rows redraw.
 */
package de.norrenor.cardboard.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.norrenor.cardboard.R;
import de.norrenor.cardboard.data.ModelDownload;
import de.norrenor.cardboard.utils.ActionSafe;
import de.norrenor.cardboard.utils.FileDirHelper;

import java.io.File;
import java.util.List;

public class ModelDownloadAdapter extends ArrayAdapter<ModelDownload>{
	
	protected Context context;
	protected int resource;
    /**
     * Keys are adapter positions; only true values are ever stored because selectView deletes on
     * false, so size() equals the number of selected rows.
     */
    protected SparseBooleanArray mSelectedItemsIds;
    
    private int width;
    /**
     * Read twice: at inflation to look up modelWeight, and in setupItem to set it. Rows inflated
     * while this was false have no modelWeight in their holder, so the flag should be set before
     * the list first draws.
     */
    private boolean useModelWeightImage = true;
    
	public ModelDownloadAdapter(Context context, int textViewResourceId, List<ModelDownload> items) {
		super(context, textViewResourceId, items);
		resource = textViewResourceId;
		this.context = context;
		// Kept as this class's own reference to the passed list; getItem reads from it.
		this.items = items;
		mSelectedItemsIds = new SparseBooleanArray();
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// One third of the screen width in pixels, e.g. 1080 px wide gives 360. It is used as both
		// width and height of a cached thumbnail.
		width = metrics.widthPixels/3;
	}
	
	@Override
	public ModelDownload getItem(int i)
	{
		// Past the end this returns null instead of throwing, and setupItem returns early on null.
		return ( i<items.size() ? items.get(i) : null );
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ModelDownloadHolder holder; 

        if (convertView == null) {
            // Casts the context to Activity, so the adapter must be built with an Activity
            // context.
            final LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
            view = layoutInflater.inflate(resource, parent, false);

            holder = new ModelDownloadHolder();
            holder.name = (TextView) view.findViewById(R.id.downloadName);
            holder.subname1 = (TextView) view.findViewById(R.id.downloadNameSub1);
            holder.subname2 = (TextView) view.findViewById(R.id.downloadNameSub2);
            holder.sizeMB = (TextView) view.findViewById(R.id.downloadSize);
            holder.modelImg = (ImageView) view.findViewById(R.id.downloadImageview);
            holder.modelAvailable = (ImageView) view.findViewById(R.id.downloadImageviewAvailable);
            view.setTag(holder);
            holder.progress = (ProgressBar) view.findViewById(R.id.downloadProgressBar);
            
        	if (isUseModelWeightImage()) {
        		
        		holder.modelWeight = (ImageView) view.findViewById(R.id.imageViewModelWeight);
        	}
            
        } else  {
            view = convertView;
            holder = (ModelDownloadHolder) view.getTag();
        }

        // getItem may return null here; setupItem skips binding in that case.
        final ModelDownload md = getItem(position);

        setupItem(holder, md);
        
        // Transparent clears a highlight that a recycled row may still carry.
        view.setBackgroundColor( (mSelectedItemsIds.get(position) ? context.getResources().getColor(R.color.ms_grey_select) : Color.TRANSPARENT )) ;
        
        return view;
    }
    
	public void setupItem(final ModelDownloadHolder holder, final ModelDownload md) {
		
		if (md==null || holder==null) {
			return;
		}
		
        holder.name.setText(md.getName());
        holder.subname1.setText(md.getSubname1());
        holder.subname2.setText(md.getSubname2());
        holder.sizeMB.setText(md.getSizeMBString());
        
        //Check if picture is already cached
	    if(ActionSafe.mapImgUrl2Bitmap.get(md.getImgUrl()) != null){
	    	
            holder.modelImg.setImageBitmap(ActionSafe.mapImgUrl2Bitmap.get(md.getImgUrl()));
        
            holder.modelImg.getLayoutParams().width = width;
    		holder.modelImg.getLayoutParams().height = width;
	    } else {
	    	holder.modelImg.setImageResource(R.drawable.no_thumbnail);
	    }
	    
	    if (isUseModelWeightImage()) {
	    	
	    	// MID gets the yellow icon, HIGH the red one, and any other size class the green one.
	    	// All three bitmaps come from ActionSafe.bitmapCache keyed by drawable id.
	    	switch (md.getSizemodel()) {
	    	
	    	case MID:
	    		holder.modelWeight.setImageBitmap(ActionSafe.bitmapCache.get(R.drawable.ic_action_data_usage_yellow));
	    		break;
	    	case HIGH:
	    		holder.modelWeight.setImageBitmap(ActionSafe.bitmapCache.get(R.drawable.ic_action_data_usage_red));
	    		break;
	    	default:
	    		holder.modelWeight.setImageBitmap(ActionSafe.bitmapCache.get(R.drawable.ic_action_data_usage_green));
	    	}
	    }
	    
	    // Each bind starts a new task that runs checkExistence off the UI thread and sets the
	    // availability icon's visibility when it finishes.
	    new ModelExistsTask(holder.modelAvailable).execute(md);
	    
	    //Download in progress for this model?
	    if (ActionSafe.mapDownloadID2Model.containsValue(md)) {
	    
		    holder.progress.setVisibility(View.VISIBLE);
	    }
	    else {
		    holder.progress.setVisibility(View.INVISIBLE);
	    }
	}

	public void toggleSelection(int position) {
		
		// A position with no entry reads as false, so the first toggle selects it and the second
		// removes it.
		selectView(position, !mSelectedItemsIds.get(position));
	}
	
	public void removeSelection() {
		
		// Replaces the array instead of clearing it, so a reference obtained earlier from
		// getSelectedIds keeps its old contents.
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}
	
	public void selectView(int position, boolean value) {
		
		if (value) {
			mSelectedItemsIds.put(position, value);
		}
		else {
			mSelectedItemsIds.delete(position);
		}

		notifyDataSetChanged();
	}
	
	public int getSelectedCount() {
		
		return mSelectedItemsIds.size();
	}
	
	public SparseBooleanArray getSelectedIds() {
		
		// Returns the live array, not a copy; changes made through it skip notifyDataSetChanged.
		return mSelectedItemsIds;
    }
	
	private class ModelExistsTask extends AsyncTask<ModelDownload, Void, Boolean> {

	    ImageView bmImage;

	    public ModelExistsTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }

	    @Override
	    protected Boolean doInBackground(ModelDownload... models) {
	        return checkExistence(models[0]);
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	    	// The Boolean from doInBackground is unboxed here; true shows the icon, false hides it
	    	// but keeps its space.
	    	if (result) {
	    		bmImage.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		bmImage.setVisibility(View.INVISIBLE);
	    	}
	    }
	    
	}

	public boolean isUseModelWeightImage() {
		return useModelWeightImage;
	}

	public void setUseModelWeightImage(boolean useModelWeightImage) {
		this.useModelWeightImage = useModelWeightImage;
	}
	
	protected boolean checkExistence(ModelDownload model) {
		
	    File mypath = FileDirHelper.getDirSimulations(getContext());
	    
	    // Builds the path as the simulations directory, a separator and the model's folder name,
	    // and reports whether anything exists there.
	    File checkExist = new File(mypath.getAbsolutePath()+File.separator+model.getFolderName());
	    return checkExist.exists();
	}

	static public class ModelDownloadHolder {
		TextView name;
		TextView subname1;
		TextView subname2;
		TextView sizeMB;
		
		ImageView modelAvailable;
		
		ImageView modelImg;
		ImageView modelWeight;

		ProgressBar progress;
	}
	
	private List<ModelDownload> items;

}
