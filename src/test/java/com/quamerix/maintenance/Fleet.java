package com.quamerix.maintenance;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quamerix.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;

import com.quamerix.maintenance.views.ChooseServiceActivity;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import stubs.FleetServer;
import stubs.Host;

/** The fleet stand-in, fresh, with the API kit pointed at it; and the app driven as a user does. */
public class Fleet {

    /** Also grants location, as the user does when the app asks, on a phone with Bluetooth LE. */
    public static FleetServer start() throws Exception {
        FleetServer server = FleetServer.shared();
        System.setProperty("linka.api.url", server.url());
        LinkaAPIServiceConfig.initialize(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return server;
    }

    /** Types the seed user's e-mail and this password on the sign-in screen and taps sign in. */
    public static void signIn(Host host, String password) {
        ((EditText) host.top().findViewById(R.id.user_name)).setText("tech@fleet.example");
        ((EditText) host.top().findViewById(R.id.password)).setText(password);
        host.top().findViewById(R.id.sign_in).performClick();
    }

    /** Starts the app, signs in and picks the fleet: the main screen. */
    public static MainActivity mainScreen(Host host, String fleet) {
        host.start(MainActivity.class);
        signIn(host, "ride-safe-42");
        host.until(() -> host.top() instanceof ChooseServiceActivity);
        ListView list = host.top().findViewById(R.id.bikeshare_list);
        host.until(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.bikeshare_name);
            if (name.getText().toString().equals(fleet)) list.performItemClick(null, i, i);
        }
        host.until(() -> host.top() instanceof MainActivity);
        host.settle();
        return (MainActivity) host.top();
    }

    /** Signed in as the seed user, with the first merchant (Harbor Bikes) chosen. */
    public static FleetServer signedIn() throws Exception {
        FleetServer server = start();
        Await.Reply<LinkaAPIServiceResponse.LoginResponse> login = new Await.Reply<>();
        LinkaMerchantAPIServiceImpl.login(null, "tech@fleet.example", "ride-safe-42", login);
        LinkaAPIServiceResponse.LoginResponse.Data user = login.get().body().data;
        LinkaMerchantAPIServiceImpl.saveAuth(user.authToken, user.userId, user.userEmail);
        Await.Reply<LinkaAPIServiceResponse.MerchantListResponse> list = new Await.Reply<>();
        LinkaMerchantAPIServiceImpl.getMerchants(null, list);
        LinkaAPIServiceResponse.MerchantListResponse.Data merchant = list.get().body().data.get(0);
        LinkaMerchantAPIServiceImpl.saveAccessToken(merchant.access_token, merchant.user_access_token);
        LinkaMerchantAPIServiceImpl.saveMerchantId(merchant._id);
        return server;
    }
}
