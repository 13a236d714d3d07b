/*
 * Turns a list of bicycles into rows for a search results list and narrows that list by a typed
 * query. Rows, items and the count all come from displayedBicycles, while ItemFilter always scans
 * allBicycles, so each query starts again from the full list rather than from the last result.
 * publishResults swaps the filtered list in and then tells the attached view to redraw or to
 * invalidate.
 */
package com.quamerix.maintenance.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.quamerix.linkaapikit.module.helpers.LogHelper;
import com.quamerix.maintenance.R;
import com.quamerix.maintenance.objects.Bicycle;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsAdapter extends ArrayAdapter<Bicycle> implements Filterable {

    Context context;
    private ItemFilter itemFilter = new ItemFilter();
    List<Bicycle> allBicycles;
    List<Bicycle> displayedBicycles;

    /**
     * Both fields start as the same list reference; filtering later replaces only
     * displayedBicycles, so allBicycles keeps the full set.
     */
    public SearchResultsAdapter(Context context, int resource, List<Bicycle> list) {
        super(context, resource, list);
        this.context = context;
        displayedBicycles = list;
        allBicycles = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is not reused.
        View rowView = inflater.inflate(R.layout.search_results_dialog_row, parent, false);

        TextView bikeId = rowView.findViewById(R.id.bike_number);
        TextView macAddress= rowView.findViewById(R.id.mac_address);
        if(allBicycles.size() <= position) {
            LogHelper.e("HELP ", "HELP");
        }
        Bicycle bicycle = displayedBicycles.get(position);

        // A lock number of 0 gives an empty label, while 12 gives "Bike 12".
        bikeId.setText(bicycle.lock_number == 0 ? "" : "Bike " + bicycle.lock_number);
        macAddress.setText(bicycle.lock_serial_no);

        return rowView;
    }

    @Override
    public Bicycle getItem(int position) {
        return displayedBicycles.get(position);
    }

    @Override
    public int getCount() {
        return displayedBicycles.size();
    }

    @Override
    public Filter getFilter() {
        return itemFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            int count = allBicycles.size();

            // A null query leaves values null and count 0, which publishResults treats as no match
            // and so shows an empty list.
            if (constraint != null) {
                final ArrayList<Bicycle> newValues = new ArrayList<>(count);

                for (Bicycle bicycle : allBicycles) {
                    // Case-insensitive substring match on the serial or on the decimal lock
                    // number, so the query "4" keeps lock 14 as well as any serial containing a 4.
                    if(bicycle.lock_serial_no.toLowerCase().contains(constraint.toString().toLowerCase())
                            || Integer.toString(bicycle.lock_number).toLowerCase().contains(constraint.toString().toLowerCase()))
                        newValues.add(bicycle);
                }

                results.values = newValues;
                results.count = newValues.size();
            }


            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Zero matches also lands in the else branch, giving an empty list and an invalidated
            // view.
            if (results != null && results.count > 0) {
                displayedBicycles = (ArrayList<Bicycle>) results.values;
                notifyDataSetChanged();
            } else {
                displayedBicycles = new ArrayList<>();
                notifyDataSetInvalidated();
            }
        }
    }
}
