/*
 * Lists photo folders for a picker. A synthetic first entry built from the cover path always comes
 * ahead of the supplied folders. Each row loads a thumbnail with Glide from the entry's path and
 * shows its name. Every row except the first also shows its photo count.
 */
package com.aldelin.photopicker;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.aldelin.mobilelibrary.R;

import java.io.File;
import java.util.List;

/**
 * Photo directory adapter
 */
public class PhotoDirAdapter extends BaseItemAdapter<PhotoDir> {

    /**
     * Read by setItems for the first entry's path.
     */
    private String coverPath;

    public PhotoDirAdapter(Context context, List<PhotoDir> items, String coverPath) {
        super(context);
        // This must come before setItems, which copies coverPath into the synthetic first entry.
        this.coverPath = coverPath;
        setItems(items);
    }

    @Override
    public void setItems(List<PhotoDir> items) {
        this.items.clear();
        // The synthetic entry always sits at position 0, and getView relies on that to hide its
        // count. For example, 3 folders give a count of 4.
        PhotoDir photoDir = new PhotoDir();
        photoDir.path = coverPath;
        photoDir.dirName = "所有图片";
        this.items.add(photoDir);
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();

    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // A new row looks up its child views once and stores them as its tag, while a recycled row
        // reads them back from the tag.
        DirViewHolder holder = null;
        if (convertView == null) {
            convertView = inflateItem(R.layout.item_photo_dir);
            holder = new DirViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.dir_image);
            holder.nameView = (TextView) convertView.findViewById(R.id.dir_name);
            holder.countView = (TextView) convertView.findViewById(R.id.photo_count);
            convertView.setTag(holder);
        } else {
            holder = (DirViewHolder) convertView.getTag();
        }
        PhotoDir photoDir = items.get(position);
        if (position == 0) {
            holder.nameView.setText(photoDir.dirName);
            // Visibility is set on both branches because a recycled row may arrive in either
            // state.
            holder.countView.setVisibility(View.GONE);

        } else {
            holder.nameView.setText(photoDir.dirName);
            holder.countView.setVisibility(View.VISIBLE);
            // The number is followed by a grey suffix parsed as HTML.
            holder.countView.setText(Html.fromHtml(photoDir.photoCount + "<font color=\"#999999\">张</font>"));
        }

        // Loads from a local File, showing a placeholder while loading and a fallback drawable on
        // error.
        Glide.with(context).load(new File(photoDir.path)).placeholder(R.drawable.bg_loading).error(R.drawable.ic_default).into(holder.imageView);
        return convertView;
    }

    private class DirViewHolder {
        public ImageView imageView;
        public TextView nameView;
        public TextView countView;
    }

}
