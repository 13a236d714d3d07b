/*
 * Shows the maintenance issues of one bike in a ListView, one row per issue, with a date, a
 * description and a coloured status dot. The adapter keeps its own list instead of ArrayAdapter's
 * storage: super receives no objects, while getCount and getItem read maintenanceDetails, so
 * setMaintenanceDetails is how the data gets replaced and the list refreshed. Every row is
 * inflated fresh.
 */
package com.quamerix.maintenance.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quamerix.maintenance.R;
import com.quamerix.maintenance.objects.MaintenanceIssue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BikeMaintenanceAdapter extends ArrayAdapter<MaintenanceIssue> {

    private List<MaintenanceIssue> maintenanceDetails;
    Context context;

    /**
     * Turns a click on a child view into an item click at position on parent, with id 0; parent
     * must be a ListView, otherwise the cast throws.
     */
    public View.OnClickListener createOnClickListener(final int position, final ViewGroup parent) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ListView) parent).performItemClick(view, position, 0);
            }
        };
    }

    public List<MaintenanceIssue> getMaintenanceDetails() {
        return this.maintenanceDetails;
    }

    /**
     * Keeps the given list itself; it must not be null, since getCount calls size on it, and later
     * edits to it show after notifyDataSetChanged.
     */
    public void setMaintenanceDetails(List<MaintenanceIssue> maintenanceDetails) {

        this.maintenanceDetails = maintenanceDetails;
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.maintenanceDetails.size();
    }

    public MaintenanceIssue getItem(int position) {
        return this.maintenanceDetails.get(position);
    }

    /**
     * convertView is ignored, so each call inflates a new row.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.list_bike_maintenance_item, parent, false);
        MaintenanceIssue maintenanceIssue = getItem(position);

        final TextView maintenanceTime = view.findViewById(R.id.maintenance_time);
        final TextView issueDesc = view.findViewById(R.id.issue_desc);
        final ImageView bikeStatusDot = view.findViewById(R.id.bike_status_dot);

        // Formats in the default locale and time zone, for example "03/07 at 14:05".
        final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd 'at' HH:mm");

        // A resolved issue shows its resolution time and an open one shows its report time;
        // reportedAt must be set when resolvedAt is null, or format fails.
        Date reportedAt = maintenanceIssue.resolvedAt == null ? maintenanceIssue.reportedAt : maintenanceIssue.resolvedAt;
        String reportedDate = dateFormat.format(reportedAt);

        // mutate gives this row its own drawable, so the colour set here does not change other
        // rows; the background must be a GradientDrawable, or the casts below throw.
        Drawable background = bikeStatusDot.getBackground().mutate();
        int activityStatus = maintenanceIssue.linka_activity_status;

        // Status 99 or 98 colours the dot red and 97 colours it green; any other status keeps the
        // layout's colour.
        if (activityStatus == 99 || activityStatus == 98) {
            ((GradientDrawable) background).setColor(Color.parseColor("#e22904"));
        } else if (activityStatus == 97) {
            ((GradientDrawable) background).setColor(Color.parseColor("#27c441"));
        }
        maintenanceTime.setText(reportedDate);
        issueDesc.setText(maintenanceIssue.msg_desc);

        return view;
    }

    /**
     * textViewResourceId only reaches super; getView uses its own layout, and the list comes in
     * through setMaintenanceDetails.
     */
    public BikeMaintenanceAdapter(Context context, int textViewResourceId, List<MaintenanceIssue> objects) {
        super(context, textViewResourceId);
        this.context = context;
        setMaintenanceDetails(objects);
    }
}
