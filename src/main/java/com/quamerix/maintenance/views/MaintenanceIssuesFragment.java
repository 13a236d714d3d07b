/*
 * Fetches maintenance history from the merchant API, merges its events into shared storage by
 * maintenance record, and builds a sorted per-bike list for display. getData is the entry point:
 * its success callback rebuilds DataObjectsStorage.maintenanceIssues, then calls
 * filterMaintenanceIssues with the current isShowingAllIssues flag. Filtering reads the shared
 * bicycle and issue lists, fills mIssues, fills in missing lock numbers, sorts by lock number and
 * ends by calling the onIssuesSorted hook. Failures are reported only as toasts, and the stored
 * and filtered data stay as they were.
 */
package com.quamerix.maintenance.views;

import android.content.Context;
import android.widget.Toast;

import com.quamerix.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.maintenance.objects.Bicycle;
import com.quamerix.maintenance.objects.DataObjectsStorage;
import com.quamerix.maintenance.objects.MaintenanceIssue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MaintenanceIssuesFragment {

    /**
     * Rebuilt from scratch by each filter call. In show-all mode it keeps the newest issue per
     * lock serial number plus placeholders; otherwise it holds every unresolved issue of a listed
     * bike.
     */
    List<MaintenanceIssue> mIssues = new ArrayList<>();
    /**
     * Mode used when getData's callback reruns the filter; starts in show-all mode.
     */
    public boolean isShowingAllIssues = true;

    /**
     * Hook called after mIssues is sorted; its body is empty here.
     */
    void onIssuesSorted() {

    }

    public void backTomap() {
 
    }

    public void bikeNumbersHasReturned() {
    }

    /**
     * Issues whose serial matches no bike in bicycleList are never listed, and the nested loops
     * make the cost grow with bikes times stored issues.
     */
    public void filterMaintenanceIssues(boolean showAll) {
        mIssues.clear();

        for (Bicycle bike : DataObjectsStorage.bicycleList) {
            boolean addedIssue = false;

            for (MaintenanceIssue issue : DataObjectsStorage.maintenanceIssues) {
                if (bike.lock_serial_no.equals(issue.lock_serial_no)) {

                    // A newer issue replaces the older one and is appended at the end, because the
                    // later sort fixes the order. Example: kept created at 1000 ms and incoming at
                    // 2000 ms, so incoming replaces it; with the times reversed, the kept one
                    // stays.
                    if (showAll) {
                        // All resolved and unresolved events are present.
                        // Group them by lock serial number and keep the most recent one.
                        boolean existingIssueRemoved = false;
                        for (int ix = 0; ix < mIssues.size(); ix ++) {
                            MaintenanceIssue kept = mIssues.get(ix);
                            if (kept.lock_serial_no.equals(issue.lock_serial_no)) {
                                existingIssueRemoved = true;
                                if (kept.createdAt.getTime() < issue.createdAt.getTime()) {
                                    mIssues.remove(ix);
                                    mIssues.add(issue);
                                }
                            }
                        }
                        // existingIssueRemoved is set on any serial match, even when the kept
                        // issue was newer, so this only adds the first issue seen for a serial.
                        if (!existingIssueRemoved) {
                            mIssues.add(issue);
                        }
                    } else {
                        // Resolved issues are dropped in this mode, but they still count as a
                        // match through addedIssue, so no placeholder is made for that bike.
                        if (!issue.isResolved) {
                            mIssues.add(issue);
                        }
                    }

                    // Set for any matching issue, whether or not it was added.
                    addedIssue = true;
                }
            }

            // if we are showing all issues, also add in all bicycles as a maintenance issue
            // so that all bikes can be queried in maintenance mode
            if (!addedIssue && showAll) {
                // Placeholder entry: status 97 and isResolved match a resolved event from getData.
                // The serial doubles as maintenance_uuid so the entry has a key.
                MaintenanceIssue issue = new MaintenanceIssue();
                issue.lock_number = Integer.toString(bike.lock_number);
                issue.lock_serial_no = bike.lock_serial_no;
                issue.msg_desc = "No issue";
                issue.linka_activity_status = 97;
                issue.isResolved = true;
                issue.maintenance_uuid = bike.lock_serial_no;
                issue.createdAt = bike.createdAt;
                mIssues.add(issue);
            }
        }
        // Runs before the sort because the comparator parses lock_number.
        assignMissingLockNumbers();

        // Numeric order when both lock numbers parse, otherwise string order. Example: "3" vs "12"
        // gives 3 - 12 = -9, so 3 comes first. "A1" vs "3" fails to parse and falls back to
        // compareTo, which puts "3" first because '3' sorts below 'A'.
        Collections.sort(mIssues, new Comparator<MaintenanceIssue>() {
            public int compare(MaintenanceIssue o1, MaintenanceIssue o2) {
                try {
                    int num1 = Integer.parseInt(o1.lock_number);
                    int num2 = Integer.parseInt(o2.lock_number);
                    return (num1 - num2);
                } catch (Exception e) {
                    return o1.lock_number.compareTo(o2.lock_number);
                }
            }
        });

        onIssuesSorted();
    }
    /**
     * Asks storage to repair lock numbers first. It then fills any still-null lock_number from
     * getBikeIdFromMac on the serial, and returns true when at least one entry was filled.
     */
    boolean assignMissingLockNumbers() {
        DataObjectsStorage.fixMissingLockNumbers();
        boolean assigned = false;

        for (int ix = 0; ix < mIssues.size(); ix++) {
            MaintenanceIssue issue = mIssues.get(ix);
            if (issue.lock_number == null) {
                // mIssues.get(ix) is the same object as issue.
                mIssues.get(ix).lock_number =
                        Integer.toString(DataObjectsStorage.getBikeIdFromMac(issue.lock_serial_no));
                assigned = true;
            }
        }
        return assigned;
    }

    /**
     * Asynchronous; the callback runs later, and ctx is used only for toasts.
     */
    public void getData(Context ctx) {
        LinkaMerchantAPIServiceImpl.getMaintenanceHistory(new Callback<LinkaAPIServiceResponse.MaintenanceIssueResponse>() {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.MaintenanceIssueResponse> call, Response<LinkaAPIServiceResponse.MaintenanceIssueResponse> response) {
                // On a failed check the storage is not cleared, so the previous list stays.
                if (!LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    Toast.makeText(ctx, "Failed getting maintenance", Toast.LENGTH_LONG).show();
                    return;
                }
                // Storage is cleared before merging, and the filter runs on whatever the response
                // held, so an empty history leaves only the bike placeholders.
                DataObjectsStorage.clearMaintenanceIssues();
                if (response.body().data.size() != 0) {
                    MaintenanceIssue issue = null;

                    for (int i = 0; i < response.body().data.size(); i++) {

                        // Copies each response field into a fresh issue. Status 97 marks a
                        // resolution event and 99 a report event; any other status leaves the
                        // resolution fields untouched.
                        issue = new MaintenanceIssue();
                        issue.lock_serial_no = response.body().data.get(i).lock_serial_no;
                        issue.maintenance_uuid = response.body().data.get(i).maintenance_uuid;
                        issue.uuid = response.body().data.get(i).uuid;
                        issue.msg_desc = response.body().data.get(i).msg_desc;
                        issue.createdAt = response.body().data.get(i).createdAt;
                        issue.linka_activity_status = response.body().data.get(i).linka_activity_status;
                        issue.lock_number = response.body().data.get(i).lock_number;
                        if (response.body().data.get(i).linka_activity_status == 97) {
                            issue.resolvedAt = issue.createdAt;
                            issue.isResolved = true;
                        } else if (response.body().data.get(i).linka_activity_status == 99) {
                            issue.reportedAt = issue.createdAt;
                            issue.isResolved = false;
                        }

                        // merge events that belong to the same maintenance record
                        boolean insert = true;
                        // Events that share a maintenance_uuid collapse into the first stored one.
                        // Taking the minimum status means a record with both events ends at 97:
                        // min(97, 99) = 97, and isResolved ends true whichever event came first.
                        for (MaintenanceIssue storedIssue : DataObjectsStorage.maintenanceIssues) {
                            if (storedIssue.maintenance_uuid.equals(issue.maintenance_uuid)) {
                                insert = false;

                                if (issue.linka_activity_status == 97) {
                                    storedIssue.resolvedAt = issue.resolvedAt;
                                    storedIssue.isResolved = true;
                                } else if (issue.linka_activity_status == 99) {
                                    storedIssue.reportedAt = issue.reportedAt;
                                }
                                storedIssue.linka_activity_status = Math.min(issue.linka_activity_status, storedIssue.linka_activity_status);
                            }
                        }

                        if (insert) {
                            DataObjectsStorage.maintenanceIssues.add(issue);
                        }
                    }
                }
                // Runs after every successful response, including empty ones.
                filterMaintenanceIssues(isShowingAllIssues);
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.MaintenanceIssueResponse> call, Throwable t) {
                // A network failure leaves storage and mIssues unchanged.
                Toast.makeText(ctx, "Please check network", Toast.LENGTH_LONG).show();
            }
        });
    }
}
