package com.quamerix.maintenance.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quamerix.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.quamerix.maintenance.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one row per tracking session; rows come only from the list passed to setList.
 */
public class TrackingHistoryAdapter
        extends RecyclerView.Adapter<TrackingHistoryAdapter.ViewHolder>
{
    public Context context;
    public List<LinkaAPIServiceResponse.Tracking> mItems = new ArrayList<>();
    public OnClickDeviceItemListener onClickDeviceItemListener;

    public interface OnClickDeviceItemListener
    {
        void onClickDeviceItem(LinkaAPIServiceResponse.Tracking tracking, int position);
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.layout)
        View layout;

        @BindView(R.id.tracking_start_date)
        TextView startDate;
        @BindView(R.id.tracking_fixes)
        TextView fixes;

        LinkaAPIServiceResponse.Tracking tracking;
        int position;

        OnClickDeviceItemListener listener;

        boolean clickDisabled = false;

        public ViewHolder(View v) {
            super(v);

            ButterKnife.bind(this, v);
        }

        @OnClick(R.id.layout)
        void onClickItemCell() {
            // The listener and flag are set only in onBindViewHolder, so a click before the first
            // bind does nothing.
            if (null != listener && ! clickDisabled) {
                listener.onClickDeviceItem(tracking, position);
            }
        }
    }

    public TrackingHistoryAdapter(Context context) {
        this.context = context;
        mItems = new ArrayList<>();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_tracking_history, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        LinkaAPIServiceResponse.Tracking tracking = mItems.get(position);
        // Holders are recycled, so every per-row field is reset on each bind; otherwise a row
        // disabled earlier would stay disabled.
        holder.clickDisabled = false;
        // For example, gps_fixes of 12 shows "12 fixes".
        holder.fixes.setText(tracking.gps_fixes + " fixes");

        // This uses the device's default locale and time zone. The start date is formatted even
        // for active sessions, so it must be present.
        String dateString = new SimpleDateFormat("MM/dd/yyyy \u2013 hh:mm a")
                .format(tracking.tracking_start_date);

        if (tracking.tracking_end_date != null) {
            String endDate = new SimpleDateFormat("hh:mm a").format(tracking.tracking_end_date);
            dateString = dateString + " - " + endDate;
        } else {
            // A missing end date means the session is still running, and the formatted start text
            // is replaced.
            dateString = "Active";
        }

        holder.startDate.setText(dateString);

        holder.tracking = tracking;
        holder.position = position;
        // The listener is captured at bind time, so a listener set later reaches only rows bound
        // after that.
        holder.listener = onClickDeviceItemListener;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * The elements are copied, so later changes to the caller's list are not seen, and a null list
     * throws. Nothing is redrawn here, so the caller must notify the adapter.
     */
    public void setList(List<LinkaAPIServiceResponse.Tracking> list) {
        mItems.clear();
        for (LinkaAPIServiceResponse.Tracking tracking: list) {
            mItems.add(tracking);
        }
    }

    public void setOnClickDeviceItemListener(OnClickDeviceItemListener listener) {
        this.onClickDeviceItemListener = listener;
    }
}
