/*
 * Grid adapter whose cells show a progress bar until their bitmap arrives. A caller first creates
 * empty slots with SetImagesCount, then fills them one at a time with SetImageAtIndex, which marks
 * each slot loaded; Clear empties the list. Item ids are the positions.
 */
package com.norretro.mp3edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import java.util.LinkedList;

public class ImageAdapter extends BaseAdapter {
    private Context mContext;
    private LinkedList<ImageContainer> images;

    public ImageAdapter(Context c) {
        mContext = c;
        images = new LinkedList<>();
    }

    public int getCount() {
        return images.size();
    }

    public Object getItem(int position) {
        return images.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    // shows the item's image once loaded, otherwise a progress bar
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Recycled cells are reused as given, so every branch below sets the visibility of both
        // child views again.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.grid_view_item, parent,false);
        }
        GridViewImage gridViewImage = convertView.findViewById(R.id.grid_view_image);
        ProgressBar prg = convertView.findViewById(R.id.grid_view_progress_bar);

        ImageContainer imageContainer = images.get(position);
        if (imageContainer.isLoaded) {
            prg.setVisibility(View.INVISIBLE);
            gridViewImage.setVisibility(View.VISIBLE);
            gridViewImage.setImageBitmap(imageContainer.bmp);
        } else {
            prg.setVisibility(View.VISIBLE);
            gridViewImage.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }


    public void SetImageAtIndex(Bitmap bitmap, int index) {
        // An index with no slot is ignored: with 5 slots, index 5 does nothing.
        if (index >= images.size())
            return;
        images.get(index).bmp = bitmap;
        images.get(index).isLoaded = true;
        notifyDataSetInvalidated();
    }
    public void SetImagesCount(int count) {
        int currentCount = images.size();
        // Only ever adds slots: after a count of 5, a call with 3 still leaves 5 slots.
        if (currentCount < count) {
            for (int i = currentCount; i < count; i++) {
                images.add(new ImageContainer());
            }
        }
        notifyDataSetInvalidated();

    }

    public void Clear() {
        images.clear();
        notifyDataSetChanged();

    }

    /**
     * Inner class, so the adapter can set its private bmp field directly while other code reads it
     * through getBmp.
     */
    class ImageContainer {
        public boolean isLoaded = false;
        private Bitmap bmp = null;

        public ImageContainer() {

        }

        public Bitmap getBmp() {
            return bmp;
        }
    }
}
