/*
 * Binds ModelInfo entries to list rows and tracks two independent row selections, one for deleting
 * and one for viewing. getView reuses or inflates a row, keeps its child views in a ModelHolder
 * tag, fills them through setupItem and then colors the background from the selection state. Both
 * selections are SparseBooleanArrays keyed by list position that hold only true entries, and every
 * change calls notifyDataSetChanged so visible rows are redrawn. The three size-indicator bitmaps
 * live in the shared ActionSafe.bitmapCache, which the constructor fills before any row is drawn.
 */
package de.norrenor.cardboard.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norrenor.cardboard.R;
import de.norrenor.cardboard.data.ModelInfo;
import de.norrenor.cardboard.utils.ActionSafe;

import java.util.List;

public class ModelListAdapter extends ArrayAdapter<ModelInfo> {

    // as we know that those Drawables will be always used in the progress, lets cache them already loaded as Bitmap
    private static int drawIDs[] = { R.drawable.ic_action_data_usage_green, R.drawable.ic_action_data_usage_red,
            R.drawable.ic_action_data_usage_yellow };

    /**
     * Positions marked for deletion; while this is non-empty it alone decides row highlighting and
     * the view selection is ignored.
     */
    private SparseBooleanArray mSelectedItemsIdsDelete = new SparseBooleanArray();
    private SparseBooleanArray mSelectedItemsIdsView = new SparseBooleanArray();

    private int resource;
    private List<ModelInfo> items;
    private Context context;

    public ModelListAdapter(Context context, int resource, List<ModelInfo> items) {
        super(context, resource, items);
        this.resource = resource;
        this.context = context;
        this.items = items;
        // Decodes each indicator only if the shared cache lacks it, so later adapters reuse the
        // bitmaps the first one loaded.
        for (int id : drawIDs) {
            if (ActionSafe.bitmapCache.get(id) == null) {
                ActionSafe.bitmapCache.put(id, BitmapFactory.decodeResource(context.getResources(), id));
            }
        }
    }

    /**
     * @see android.widget.ArrayAdapter#getItem(int)
     */
    @Override
    public ModelInfo getItem(int position) {
        return items.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View newView = convertView;
        ModelHolder holder = null;

        // if there is nothing to reuse
        if (newView == null) {
            // inflate the layout
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            newView = inflater.inflate(resource, parent, false);
            holder = new ModelHolder();
            holder.name = (TextView) newView.findViewById(R.id.modelName);
            holder.subname1 = (TextView) newView.findViewById(R.id.modelNameSub1);
            holder.subname2 = (TextView) newView.findViewById(R.id.modelNameSub2);
            holder.modelImg = (ImageView) newView.findViewById(R.id.modelImageview);
            holder.modelWeight = (ImageView) newView.findViewById(R.id.modelImageViewModelWeight);

            // and create and assign the holder containing the created data
            newView.setTag(holder);
        } else {
            // A recycled row already carries the holder set when it was inflated, so no lookups by
            // ID are repeated.
            holder = (ModelHolder) newView.getTag();
        }
        ModelInfo mi = getItem(position);
        setupItem(holder, mi);

        // Change of background if the user has clicked on a list item for delete or view
        if (getSelectedCountForDelete() != 0) {
            newView.setBackgroundColor(mSelectedItemsIdsDelete.get(position) ? context.getResources().getColor(
                    R.color.ms_grey_light) : Color.TRANSPARENT);
        }
        else {
            newView.setBackgroundColor(mSelectedItemsIdsView.get(position) ? context.getResources().getColor(
                    R.color.ms_grey_select) : Color.TRANSPARENT);
        }
        return (newView);

    }

    private void setupItem(ModelHolder holder, ModelInfo mi) {
        holder.name.setText(mi.getName());
        holder.subname1.setText(mi.getSubname1());
        holder.subname2.setText(mi.getSubname2());
        if (mi.getImg() != null) {
            holder.modelImg.setImageBitmap(mi.getImg());
        } else {
            holder.modelImg.setImageResource(R.drawable.no_thumbnail);
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The thumbnail is a square one third of the screen width; a 1080 px wide screen gives 360
        // by 360.
        int sizeImageviewWidth = displayMetrics.widthPixels / 3;
        holder.modelImg.getLayoutParams().width = sizeImageviewWidth;
        holder.modelImg.getLayoutParams().height = sizeImageviewWidth;

        // MID shows yellow, HIGH shows red, and any other size shows green.
        switch (mi.getSizemodel()) {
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

    /**
     * Toggles the mark: an unmarked position becomes marked and a marked one is removed.
     */
    public void selectForDelete(int position) {
        selectViewDelete(position, !mSelectedItemsIdsDelete.get(position));
    }

    public void clearSelectionForDelete() {
        mSelectedItemsIdsDelete = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * False values are deleted rather than stored, so size() equals the number of marked rows and
     * getSelectedCountForDelete can test it against zero.
     */
    public void selectViewDelete(int position, boolean value) {
        if (value)
            mSelectedItemsIdsDelete.put(position, value);
        else
            mSelectedItemsIdsDelete.delete(position);
        notifyDataSetChanged();
    }

    public int getSelectedCountForDelete() {
        return mSelectedItemsIdsDelete.size();
    }

    /**
     * Returns the live array; clearSelectionForDelete swaps in a new one, so a reference taken
     * earlier no longer tracks later changes.
     */
    public SparseBooleanArray getSelectedIdsForDelete() {
        return mSelectedItemsIdsDelete;
    }

    public void selectForView(int position) {
        selectViewView(position, !mSelectedItemsIdsView.get(position));
    }

    public void clearSelectionForView() {
        mSelectedItemsIdsView = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Same rule as selectViewDelete: only true values are kept, so the count stays the number of
     * marked rows.
     */
    public void selectViewView(int position, boolean value) {
        if (value)
            mSelectedItemsIdsView.put(position, value);
        else
            mSelectedItemsIdsView.delete(position);
        notifyDataSetChanged();
    }

    public int getSelectedCountForView() {
        return mSelectedItemsIdsView.size();
    }

    public SparseBooleanArray getSelectedIdsForView() {
        return mSelectedItemsIdsView;
    }

    /**
     * Child views of one row, stored as the row's tag so getView does not look them up again.
     */
    public static class ModelHolder {
        TextView name;
        TextView subname1;
        TextView subname2;
        ImageView modelImg;
        ImageView modelWeight;
    }
}
