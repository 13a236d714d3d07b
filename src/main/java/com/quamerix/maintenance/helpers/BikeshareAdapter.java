/*
 * Shows a list of Bikeshares in a ListView, one row per entry with its friendly_name. Like the
 * other adapters here, it keeps its own list, which getCount and getItem read, and inflates a new
 * row for every call.
 */
package com.quamerix.maintenance.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quamerix.maintenance.R;
import com.quamerix.maintenance.objects.Bikeshares;

import java.util.List;

public class BikeshareAdapter extends ArrayAdapter<Bikeshares> {

    private List<Bikeshares> bikeshareDetails;

    Context context;

    /**
     * Forwards a click on a child view as an item click at position, with id 0; parent must be a
     * ListView.
     */
    public View.OnClickListener createOnClickListener(final int position, final ViewGroup parent) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ListView) parent).performItemClick(view, position, 0);
            }
        };
    }

    public List<Bikeshares> getBikeshareDetails() {
        return this.bikeshareDetails;
    }

    /**
     * The list must not be null, since getCount calls size on it; the refresh shows the new
     * entries.
     */
    public void setBikeshareDetails(List<Bikeshares> bikeshareDetails) {

        this.bikeshareDetails = bikeshareDetails;
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.bikeshareDetails.size();
    }

    public Bikeshares getItem(int position) {
        return this.bikeshareDetails.get(position);
    }

    /**
     * convertView is ignored; each row is built from activity_bikeshare_item.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.activity_bikeshare_item, parent, false);
        Bikeshares bikeshare = getItem(position);

        final TextView bikeshareName = view.findViewById(R.id.bikeshare_name);

        // A null entry leaves the name field with the layout's default text.
        if (bikeshare != null)
            bikeshareName.setText(bikeshare.friendly_name);

        return view;
    }

    /**
     * Only the context and layout id go to super; the data lives in bikeshareDetails.
     */
    public BikeshareAdapter(Context context, int textViewResourceId, List<Bikeshares> objects) {
        super(context, textViewResourceId);
        this.context = context;
        setBikeshareDetails(objects);
    }
}
