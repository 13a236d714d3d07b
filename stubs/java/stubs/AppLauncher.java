package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quamerix.maintenance.MainActivity;
import com.quamerix.maintenance.R;
import com.quamerix.maintenance.views.ChooseServiceActivity;
import com.quamerix.maintenance.views.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.nio.file.Path;

/**
 * Starts the app as Android would, under Robolectric, with the fleet API stand-in on the port of
 * -Dlinka.api.url (default 8090), a lock stand-in for each of its locks and keyfobs, and prints what
 * each screen shows. With -Demail and -Dpassword it signs in; with -Dfleet it picks that fleet.
 * Not part of the test run: started by the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        URI url = URI.create(System.getProperty("linka.api.url", "http://127.0.0.1:8090"));
        FleetServer server = new FleetServer(Path.of("stubs/fleet-data.json"));
        server.listen(url.getPort());
        System.setProperty("linka.api.url", server.url());
        attachDevices(server);

        // A phone with Bluetooth LE, whose user allowed location as the app asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Host host = new Host();
        host.start(MainActivity.class);
        show(host);
        String email = System.getProperty("email"), password = System.getProperty("password"), fleet = System.getProperty("fleet");
        if (email != null && host.top() instanceof SignInActivity) {
            ((EditText) host.top().findViewById(R.id.user_name)).setText(email);
            ((EditText) host.top().findViewById(R.id.password)).setText(password);
            host.top().findViewById(R.id.sign_in).performClick();
            host.until(() -> !(host.top() instanceof SignInActivity) || host.screen().contains("[dialog]"));
            show(host);
        }
        if (fleet != null && host.top() instanceof ChooseServiceActivity) {
            ListView list = host.top().findViewById(R.id.bikeshare_list);
            host.until(() -> list.getAdapter() != null);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                host.settle();
                TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.bikeshare_name);
                if (name.getText().toString().equals(fleet)) list.performItemClick(null, i, i);
            }
            host.until(() -> host.top() instanceof MainActivity);
            show(host);
        }
        server.stop();
    }

    /**
     * A lock stand-in for every lock of the data: a paired one with its keys, an unpaired one with
     * none, advertising under its model's name as a new lock does ("LK-LEO2"); and a keyfob stand-in,
     * advertising as a "Smart Fob", for every keyfob.
     */
    static void attachDevices(FleetServer server) {
        for (JsonElement merchant : server.data.getAsJsonArray("merchants"))
            for (JsonElement element : merchant.getAsJsonObject().getAsJsonArray("locks")) {
                JsonObject lock = element.getAsJsonObject();
                String serial = lock.get("lock_serial_no").getAsString();
                if (lock.get("is_key_registered").getAsBoolean()) {
                    LockStandIn.of(server, serial).attach();
                    continue;
                }
                LockStandIn fresh = new LockStandIn(serial);
                fresh.name = "LK-" + lock.get("lock_type").getAsString().toUpperCase();
                fresh.attach();
            }
        for (JsonElement keyfob : server.data.getAsJsonArray("keyfobs")) {
            LockStandIn fob = new LockStandIn(keyfob.getAsJsonObject().get("mac_address").getAsString());
            fob.name = "Smart Fob";
            fob.attach();
        }
    }

    static void show(Host host) {
        host.settle();
        System.out.println(host.screen());
    }
}
