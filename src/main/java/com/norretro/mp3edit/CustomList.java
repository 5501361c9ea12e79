/*
 * Adapter that shows each CustomListItem as a row with its text and bitmap, using the
 * navigation_list_item layout. getView inflates a new row for each call and fills it from
 * getItem(position).
 */
package com.norretro.mp3edit;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomList extends ArrayAdapter<CustomListItem> {
    private final Activity context;
    Resources resources;
    public CustomList(Activity context,ArrayList<CustomListItem> customListItems) {
        super(context, R.layout.navigation_list_item,customListItems);
        this.context = context;
        resources=context.getResources();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.navigation_list_item, null, true);
        TextView txtTitle = rowView.findViewById(R.id.OptionName);
        ImageView imageView = rowView.findViewById(R.id.imageItemList);
        // Both values come from the item at this position. A null bitmap leaves the row's image
        // empty.
        txtTitle.setText(getItem(position).getText());
        imageView.setImageBitmap(getItem(position).getImage());
        return rowView;
    }
}
