/*
 * Backs the photo picker grid, where position 0 is a camera tile and the remaining tiles are
 * photos with a check icon. The checked list is shared with the activity and changed in place by
 * taps on a check icon. A tap removes the photo if it is already checked. Otherwise it adds the
 * photo while the list is below maxCount, or asks the activity to report that the limit is
 * reached. After each change the activity refreshes its picked-photo info. When the activity's
 * pick type is 1, check icons are hidden.
 */
package com.aldelin.photopicker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.aldelin.mobilelibrary.R;

import java.io.File;
import java.util.List;

/**
 * Photo grid adapter
 */
public class PhotoGridAdapter extends BaseItemAdapter<Photo> {

    private int maxCount;
    /**
     * Owned by the caller and changed here directly, with membership tested through Photo.equals,
     * i.e. by path.
     */
    private List<Photo> checkedList;

    public PhotoGridAdapter(PhotoGridActivity activity, List<Photo> items, List<Photo> checkedItems, int maxCount) {
        super(activity);
        this.activity = activity;
        this.maxCount = maxCount;
        setItems(items);
        // The null check comes after this assignment, so a null list makes the constructor throw
        // IllegalArgumentException.
        checkedList = checkedItems;
        if (checkedList == null) {
            throw new IllegalArgumentException("Checked photo list can not be null");
        }
    }

    @Override
    public void setItems(List<Photo> items) {
        // n photos yield n+1 items, because position 0 is a blank Photo that getView draws as the
        // camera tile.
        this.items.clear();
        this.items.add(0, new Photo()); // 添加一个拍照的item
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getView re-tags the icon on every bind, so even a recycled icon refers to the photo
            // it currently shows.
            Photo photo = (Photo) v.getTag();
            if (checkedList != null && checkedList.contains(photo)) {
                checkedList.remove(photo);
                ((ImageView) v).setImageResource(R.drawable.photo_unchecked);
                activity.updatePickedPhotoInfo();
            } else {
                int picked = checkedList.size();
                // An exact-equality test. With maxCount 9 and 9 already picked, the tap only
                // triggers the toast. With 8 picked, the photo is added as the ninth.
                if (maxCount == picked) {
                    activity.toastPickFull();
                } else {
                    checkedList.add(photo);
                    ((ImageView) v).setImageResource(R.drawable.photo_checked);
                    activity.updatePickedPhotoInfo();
                }
            }
        }
    };

    PhotoGridActivity activity;

    /**
     * Get the element view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridViewHolder holder = null;
        if (convertView == null) {
            convertView = inflateItem(R.layout.item_grid_photo);
            holder = new GridViewHolder();
            holder.thumbView = (ImageView) convertView.findViewById(R.id.iv);
            holder.checkView = (ImageView) convertView.findViewById(R.id.check);
            convertView.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }
        Photo photo = getItem(position);
        // The camera tile takes a fixed drawable instead of a Glide load, and it has no check
        // icon.
        if (position == 0) { // camera item
            holder.thumbView.setImageResource(R.drawable.camera);
            holder.checkView.setVisibility(View.INVISIBLE);
        } else {
            // Pick type 1 hides the check icon. Other types show it in the checked or unchecked
            // state according to checkedList.
            if(activity.getPickType() == 1){
                holder.checkView.setVisibility(View.INVISIBLE);
            }else{
                holder.checkView.setVisibility(View.VISIBLE);
                if (checkedList != null && checkedList.contains(photo)) {
                    holder.checkView.setImageResource(R.drawable.photo_checked);
                } else {
                    holder.checkView.setImageResource(R.drawable.photo_unchecked);
                }
            }

            // The tag and listener are reset on every bind so that a recycled icon acts on the
            // photo now shown.
            holder.checkView.setTag(photo);
            holder.checkView.setOnClickListener(clickListener);
            Glide.with(context)
                    .load(new File(photo.path))
                    .placeholder(R.drawable.bg_loading) //placeholder
                    .error(R.drawable.ic_default) //error
                    .into(holder.thumbView);
        }
        return convertView;
    }


    private class GridViewHolder {
        public ImageView thumbView;
        public ImageView checkView;
    }
}
