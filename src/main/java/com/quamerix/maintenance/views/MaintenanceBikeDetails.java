/*
 * Shows the maintenance issues of one lock, chosen by the lock_serial_no intent extra, and lets
 * the user report a new issue or resolve the lock's issues. loadIssues filters and sorts the
 * shared DataObjectsStorage.maintenanceIssues into issues. showIssueList binds that list and opens
 * a detail popup for a tapped row. Reporting and resolving call the merchant API asynchronously;
 * when a response passes check, the callback edits the shared bike and issue lists in place and
 * reloads without fetching again. onCreate must set lockSerialNo before the toolbar is built.
 */
package com.quamerix.maintenance.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quamerix.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.maintenance.R;
import com.quamerix.maintenance.helpers.AppLocationService;
import com.quamerix.maintenance.helpers.BikeMaintenanceAdapter;
import com.quamerix.maintenance.objects.DataObjectsStorage;
import com.quamerix.maintenance.objects.MaintenanceIssue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MaintenanceBikeDetails extends AppCompatActivity  {


    /**
     * Filled by ButterKnife.bind in onCreate. A tap on reportIssueButton reaches reportIssue
     * through the binding class.
     */
    @BindView(R.id.bike_maintenance_list)
    ListView maintenanceList;
    @BindView(R.id.report_issue)
    Button reportIssueButton;

    /**
     * The subset of the shared issues that belong to this lock, newest first. Popup rows are
     * looked up by their position in this list, so it must keep the order the adapter was given.
     */
    List<MaintenanceIssue> issues = new ArrayList<>();
    /**
     * The serial from the intent extra, or "" when the key is absent. It is used for filtering,
     * the toolbar title and both API calls.
     */
    String lockSerialNo;
    BikeMaintenanceAdapter adapter;
    /**
     * Set only by showModal, so hideModal depends on showModal having run first.
     */
    ProgressDialog progressDialog;
    /**
     * Guards onResume so the list is built once per activity instance. loadIssues itself ignores
     * this flag, so the API callbacks can still refresh the list.
     */
    boolean issuesLoaded = false;

    public void addToolbarView(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = findViewById(R.id.toolbar_title);
        // A bike id of 0, or -1 for a bike not in the list, is treated as "no id": the title then
        // shows the raw serial. For example, id 12 gives "Bike 12".
        int bikeId = DataObjectsStorage.getBikeIdFromMac(lockSerialNo);
        title.setText(bikeId == 0 || bikeId == -1 ? lockSerialNo : "Bike " + bikeId);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.back_white);
        setSupportActionBar(toolbar);
        // The back arrow closes this screen with finish rather than going through action-bar up
        // navigation.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void hideModal() {
        progressDialog.hide();
    }



    /**
     * Clears and refills issues on every call, so repeated reloads after a submit or resolve never
     * duplicate rows.
     */
    void loadIssues() {
        this.issues.clear();
        for(MaintenanceIssue bkIssue : DataObjectsStorage.maintenanceIssues) {
            // Issues with no serial are skipped, and only an exact, case-sensitive serial match is
            // kept.
            if(bkIssue.lock_serial_no!=null){
                if(bkIssue.lock_serial_no.equals(lockSerialNo)) {
                    this.issues.add(bkIssue);
                }
            }
        }
        // Compares o2 against o1 to reverse the natural order of createdAt, so the newest issue
        // comes first. For example, an issue created a minute ago sorts above one created an hour
        // ago.
        Collections.sort(this.issues, new Comparator<MaintenanceIssue>() {
            @Override
            public int compare(MaintenanceIssue o1, MaintenanceIssue o2) {
                return o2.createdAt.compareTo(o1.createdAt);
            }
        });
        showIssueList();
    }

    /**
     * Asynchronous. Local data changes only after the response passes check, and the new issue is
     * then built locally rather than read back from the server.
     */
    void submitIssue(final String message) {
        LinkaMerchantAPIServiceImpl.reportMaintenance(lockSerialNo, message, new Callback<LinkaAPIServiceResponse>() {
            @Override
            public void onFailure(Call<LinkaAPIServiceResponse> call, Throwable t) {
                Toast.makeText(MaintenanceBikeDetails.this, "Please check network", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call<LinkaAPIServiceResponse> call, Response<LinkaAPIServiceResponse> response) {
                // A failed check is reported as the bike already being in maintenance. This is the
                // only message shown for a rejected request.
                if(LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    // Every bike entry with this serial is flagged, not just the first one.
                    for(int i = 0; i < DataObjectsStorage.bicycleList.size(); i++) {
                        if(DataObjectsStorage.bicycleList.get(i).lock_serial_no.equals(lockSerialNo)) {
                            DataObjectsStorage.bicycleList.get(i).maintenance_required = true;
                        }
                    }

                    MaintenanceIssue bkIssue = new MaintenanceIssue();
                    bkIssue.lock_serial_no = lockSerialNo;
                    // Uses the same lookup as the toolbar title, so a bike missing from the list
                    // gets "-1".
                    bkIssue.lock_number = Integer.toString(DataObjectsStorage.getBikeIdFromMac(bkIssue.lock_serial_no));
                    bkIssue.createdAt = new Date();
                    // The detail popup shows status 99 as Submitted. uuid holds the reporter's
                    // email, which the popup prints after "Reported by".
                    bkIssue.linka_activity_status = 99;
                    bkIssue.isResolved = false;
                    bkIssue.msg_desc = message;
                    bkIssue.maintenance_uuid = lockSerialNo;
                    bkIssue.uuid = LinkaMerchantAPIServiceImpl.getUserEmail();
                    bkIssue.reportedAt = new Date();
                    DataObjectsStorage.maintenanceIssues.add(bkIssue);

                    // Reloading re-sorts the list, and the new issue has the latest createdAt, so
                    // it appears at the top.
                    loadIssues();
                } else {
                    Toast.makeText(MaintenanceBikeDetails.this, "Bike already in maintenance", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance_bike_details);
        ButterKnife.bind(this);
        AppLocationService.getInstance().getLocation();

        // Assumes the launching intent carries extras. lockSerialNo must be set before
        // addToolbarView, which reads it for the title.
        this.lockSerialNo = getIntent().getExtras().getString("lock_serial_no", "");

        addToolbarView();
        // Reset so that the first onResume after creation builds the list.
        issuesLoaded = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!issuesLoaded) {
            loadIssues();
        }
    }
    @OnClick(R.id.report_issue)
    public void reportIssue() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View promptsView = inflater.inflate(R.layout.dialog_layout, null);
        final AppCompatEditText userInput = promptsView
                .findViewById(R.id.editText);
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("What's the issue?");
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The text is sent as typed, even when empty. The dialog closes by itself
                        // after OK.
                        submitIssue(userInput.getText().toString());
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    void showIssueList() {
        issuesLoaded = true;
        // Each reload creates a new adapter over the same issues list and replaces the item
        // listener.
        adapter = new BikeMaintenanceAdapter(this,R.layout.list_maintenance_item,issues);
        maintenanceList.setAdapter(adapter);
        maintenanceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View v, int position, long id) {
                // position indexes the sorted issues list that the adapter displays.
                final MaintenanceIssue bkIssue = issues.get(position);
                final Dialog dialog = new Dialog(MaintenanceBikeDetails.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.maintenance_issue_detail_popup);
                View btnOk = dialog.findViewById(R.id.btn_ok);
                View btnResolved = dialog.findViewById(R.id.btn_resolved);
                TextView reporter = dialog.findViewById(R.id.maintenance_reporter);
                TextView reportTime = dialog.findViewById(R.id.maintenance_report_time);
                TextView resolvedTime = dialog.findViewById(R.id.maintenance_resolve_time);
                TextView message = dialog.findViewById(R.id.maintenance_message);
                TextView status = dialog.findViewById(R.id.maintenance_status);
                // Prints year/month/day - hours:minutes on a 24-hour clock, using the device's
                // default locale and time zone.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd - HH:mm");

                // The resolve time shows only when the issue is marked resolved and also has a
                // timestamp. Otherwise the line is removed from the layout.
                if(bkIssue.resolvedAt!=null && bkIssue.isResolved) {
                    resolvedTime.setText("Resolved at: " + simpleDateFormat.format(bkIssue.resolvedAt));
                }
                else {
                    resolvedTime.setVisibility(View.GONE);
                }

                message.setText("Issue: " + bkIssue.msg_desc);
                reportTime.setText("Reported at: " + simpleDateFormat.format(bkIssue.reportedAt));
                // Any other status leaves the status view with its layout text. Only status 97
                // hides the resolve button.
                switch(bkIssue.linka_activity_status) {
                    // 97 - Resolved , 98 - In Progress, 99 - Submitted
                    case 99: status.setText("Status: Submitted");break;
                    case 98: status.setText("Status: In Progress");break;
                    case 97: status.setText("Status: Resolved");
                        btnResolved.setVisibility(View.GONE);
                        break;
                }
                reporter.setText("Reported by: " + bkIssue.uuid);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                btnResolved.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // resolveIssues acts on the whole lock, so every open issue for this bike
                        // is resolved, not just the one tapped.
                        resolveIssues();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    void resolveIssues() {
        // The server is sent "2", while local issues are set to 97; both values mean resolved.
        LinkaMerchantAPIServiceImpl.updateMaintenance(lockSerialNo, "2"  /* Resolved */, new Callback<LinkaAPIServiceResponse>() {
            @Override
            public void onFailure(Call<LinkaAPIServiceResponse> call, Throwable t) {
                Toast.makeText(MaintenanceBikeDetails.this, "Please check network", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call<LinkaAPIServiceResponse> call, Response<LinkaAPIServiceResponse> response) {
                // When the check fails, nothing is shown and local data stays unchanged.
                if(LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    Toast.makeText(MaintenanceBikeDetails.this, "Maintenance Issue Resolved", Toast.LENGTH_LONG).show();
                    for(int i = 0; i < DataObjectsStorage.bicycleList.size(); i++) {
                        if(DataObjectsStorage.bicycleList.get(i).lock_serial_no.equals(lockSerialNo)) {
                            DataObjectsStorage.bicycleList.get(i).maintenance_required = false;
                        }
                    }
                    // Only unresolved issues for this lock are touched, so issues resolved earlier
                    // keep their original resolvedAt.
                    for(MaintenanceIssue bkIssue : DataObjectsStorage.maintenanceIssues) {
                        if(!bkIssue.isResolved && lockSerialNo.equals(bkIssue.lock_serial_no)) {
                            bkIssue.isResolved = true;
                            bkIssue.linka_activity_status = 97;
                            bkIssue.resolvedAt = new Date();
                        }
                    }
                    loadIssues();
                }
            }
        });
    }

    public void showModal(String message) {
        // Creates a new non-cancelable dialog on each call. The field keeps only the newest one,
        // and that is the dialog hideModal hides.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
}
