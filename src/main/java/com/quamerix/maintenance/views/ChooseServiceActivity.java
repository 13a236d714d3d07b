/*
 * Lists merchants fetched from the API and stores the one the user picks before opening
 * MainActivity. onCreate binds the views with ButterKnife. Each onResume calls fetchBikeshares,
 * whose callback rebuilds the shared bikeshares list, sorts it, and attaches a new adapter and
 * click listener. A click saves the entry's tokens, id, friendly name and linka_go flag, then
 * opens MainActivity and closes this screen. A login error clears auth and closes the screen;
 * other failures only show a toast.
 */
package com.quamerix.maintenance.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quamerix.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceManager;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.maintenance.MainActivity;
import com.quamerix.maintenance.R;
import com.quamerix.maintenance.helpers.BikeshareAdapter;
import com.quamerix.maintenance.objects.Bikeshares;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChooseServiceActivity extends Activity  {

    /**
     * These fields are set by ButterKnife.bind in onCreate and stay null before it, so
     * fetchBikeshares must not run before onCreate, which the onResume call ensures.
     */
    @BindView(R.id.bikeshare_list) ListView bikeshareList;
    @BindView(R.id.no_bikeshares) TextView noBikeshares;
    @BindView(R.id.loading_service_text) RelativeLayout loadingServiceText;
    @BindView(R.id.loading_bikeshare_status) TextView loadingBikeshareStatus;

    /**
     * Stays null until the first non-empty response and is replaced by a new adapter on every
     * later non-empty fetch.
     */
    BikeshareAdapter adapter;
    /**
     * Shared by the response callback and the click listener; the adapter is built over this same
     * list, so a clicked position indexes it directly.
     */
    List<Bikeshares> bikeshares = new ArrayList<>();

    /**
     * The request is asynchronous and its result is handled only in the callback; Retrofit on
     * Android runs that callback on the main thread, so the views can be changed there directly.
     */
    public void fetchBikeshares() {
        LinkaMerchantAPIServiceImpl.getMerchants(this, new Callback<LinkaAPIServiceResponse.MerchantListResponse>() {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.MerchantListResponse> call, Response<LinkaAPIServiceResponse.MerchantListResponse> response) {
                // The error is read before the check so that the else-if branch can inspect the
                // server's message.
                LinkaAPIServiceResponse error = LinkaAPIServiceManager.extractErrorFromResponse(response);
                if (LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    // Clearing first stops repeated onResume fetches from adding duplicate
                    // entries.
                    bikeshares.clear();
                    if (response.body().data.size() == 0 ) {
                        // A list shown before is emptied and hidden.
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        bikeshareList.setVisibility(View.GONE);
                        noBikeshares.setVisibility(View.VISIBLE);
                        loadingServiceText.setVisibility(View.GONE);
                    } else {
                        bikeshareList.setVisibility(View.VISIBLE);
                        loadingServiceText.setVisibility(View.GONE);
                        for (int i = 0; i < response.body().data.size(); i++) {
                            Bikeshares bikeshare = new Bikeshares();
                            // Entries without a name are skipped, so the list can be shorter than
                            // the response data.
                            if (response.body().data.get(i).name != null) {
                                bikeshare.name = response.body().data.get(i).name;
                                bikeshare.access_token = response.body().data.get(i).access_token;
                                bikeshare.user_access_token = response.body().data.get(i).user_access_token != null ? response.body().data.get(i).user_access_token : "";
                                // Falling back to name means friendly_name is never null for the
                                // sort; for example, name "abc" with no friendly name is shown and
                                // sorted as "abc".
                                bikeshare.friendly_name = response.body().data.get(i).friendly_name != null ? response.body().data.get(i).friendly_name : bikeshare.name;
                                bikeshare._id = response.body().data.get(i)._id;
                                bikeshare.linka_go = response.body().data.get(i).linka_go;
                                bikeshares.add(bikeshare);
                            }
                        }

                        // Compares upper-cased friendly names, so "bravo" and "Alpha" sort as
                        // Alpha, bravo. Sorting happens before the adapter is built, so click
                        // positions follow the sorted order.
                        Collections.sort(bikeshares, new Comparator<Bikeshares>() {
                            @Override
                            public int compare(Bikeshares first, Bikeshares second) {
                                return first.friendly_name.toUpperCase().compareTo(second.friendly_name.toUpperCase());
                            }
                        });

                        adapter = new BikeshareAdapter(getApplicationContext(), R.layout.activity_bikeshare_item, bikeshares);
                        bikeshareList.setAdapter(adapter);
                        bikeshareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                                String accessToken = bikeshares.get(i).access_token;
                                String userAccessToken = bikeshares.get(i).user_access_token;
                                String merchantId = bikeshares.get(i)._id;
                                LinkaMerchantAPIServiceImpl.saveAccessToken(accessToken, userAccessToken);
                                LinkaMerchantAPIServiceImpl.saveMerchantId(merchantId);
                                // commit writes the merchant name to the "LinkaAPIKit" preferences
                                // synchronously, so it is stored before MainActivity starts.
                                SharedPreferences.Editor editor = LinkaAPIServiceConfig.applicationContext.getSharedPreferences("LinkaAPIKit", Context.MODE_PRIVATE).edit();
                                editor.putString("merchantName", bikeshares.get(i).friendly_name);
                                editor.commit();
                                LinkaMerchantAPIServiceImpl.saveIsQuameRix(bikeshares.get(i).linka_go);

                                Intent intent = new Intent(ChooseServiceActivity.this, MainActivity.class);
                                // CLEAR_TOP removes any activities above an existing MainActivity
                                // in the task, and finish removes this screen, so back does not
                                // return here.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();

                            }
                        });
                    }
                } else if (error != null && error.message.contains("must be logged in to do this")) {
                    LinkaMerchantAPIServiceImpl.clearAuth();
                    ChooseServiceActivity.this.finish();
                } else {
                    Toast.makeText(ChooseServiceActivity.this,"Failed getting bikeshares", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.MerchantListResponse> call, Throwable t) {
                // Transport failures leave the list and the loading views as they are.
                Toast.makeText(ChooseServiceActivity.this, "Please check network", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back only closes this screen, without other navigation.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_service);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ButterKnife.bind(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume refreshes the list each time the user returns to this screen.
        fetchBikeshares();

    }

}
