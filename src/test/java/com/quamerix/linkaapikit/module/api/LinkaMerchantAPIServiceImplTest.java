/*
 * Exercises the merchant API service's static session calls against the FleetServer that Fleet
 * points the kit at. Each call answers through an Await.Reply, which runs the main looper until
 * Retrofit delivers a response or a failure. The login test shows that a refused password saves
 * nothing, and that isLoggedIn turns true only once saveAuth stores the token, id and e-mail
 * returned by a good login. The second test goes from Fleet.signedIn through a token check and
 * logout, then shows merchant calls are refused. The last fetches a lock whose server record lacks
 * its setting configuration.
 */
package com.quamerix.linkaapikit.module.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quamerix.linkaapikit.module.model.LinkaMerchantlock;
import com.quamerix.maintenance.Await;
import com.quamerix.maintenance.Fleet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class LinkaMerchantAPIServiceImplTest {

    @Before
    public void setUp() throws Exception {
        Fleet.start();
    }

    @Test
    public void signInRefusesWrongPasswordWithServersMessageThenSavesLogin() {
        Await.Reply<LinkaAPIServiceResponse.LoginResponse> wrong = new Await.Reply<>();
        LinkaMerchantAPIServiceImpl.login(null, "tech@fleet.example", "guess", wrong);
        // A refused login makes check return false, and extractErrorFromResponse yields the
        // server's own message rather than a generic one.
        assertFalse(LinkaMerchantAPIServiceImpl.check(wrong.get(), false, null));
        assertEquals("Incorrect email or password", LinkaAPIServiceManager.extractErrorFromResponse(wrong.get()).message);
        assertFalse(LinkaMerchantAPIServiceImpl.isLoggedIn());

        Await.Reply<LinkaAPIServiceResponse.LoginResponse> right = new Await.Reply<>();
        LinkaMerchantAPIServiceImpl.login(null, "tech@fleet.example", "ride-safe-42", right);
        assertTrue(LinkaMerchantAPIServiceImpl.check(right.get(), false, null));
        LinkaAPIServiceResponse.LoginResponse.Data data = right.get().body().data;
        // Login alone stores nothing. saveAuth is what makes isLoggedIn and getUserEmail report
        // the signed-in user.
        LinkaMerchantAPIServiceImpl.saveAuth(data.authToken, data.userId, data.userEmail);
        assertTrue(LinkaMerchantAPIServiceImpl.isLoggedIn());
        assertEquals("tech@fleet.example", LinkaMerchantAPIServiceImpl.getUserEmail());
    }

    @Test
    public void merchantChosenFromListThenLogoutEndsSession() throws Exception {
        Fleet.signedIn();
        assertTrue(LinkaMerchantAPIServiceImpl.hasAccessToken());
        // Fleet.signedIn saves the first merchant the server lists, whose id is m1.
        assertEquals("m1", LinkaMerchantAPIServiceImpl.getMerchantId());

        Await.Reply<LinkaMerchantAPIServiceResponse> test = new Await.Reply<>();
        LinkaMerchantAPIServiceImpl.test_access_token(test);
        assertTrue(LinkaMerchantAPIServiceImpl.check(test.get(), false, null));
        assertEquals("2.0.4", test.get().body().data.firmware_version);

        Await.Reply<LinkaAPIServiceResponse> logout = new Await.Reply<>();
        LinkaMerchantAPIServiceImpl.logout(null, logout);
        logout.get();
        assertFalse(LinkaMerchantAPIServiceImpl.isLoggedIn());
        assertFalse(LinkaMerchantAPIServiceImpl.hasAccessToken());

        Await.Reply<LinkaAPIServiceResponse.MerchantListResponse> after = new Await.Reply<>();
        LinkaMerchantAPIServiceImpl.getMerchants(null, after);
        // Once logout has cleared the session, getMerchants fails before reaching the merchant
        // list, and its error is matched by substring.
        assertTrue(LinkaAPIServiceManager.extractErrorFromResponse(after.get()).message.contains("must be logged in to do this"));
    }

    @Test
    public void fetchLockWithoutSettingConfigurationStillReportsKey() throws Exception {
        FleetServer server = Fleet.signedIn();
        server.lockAnywhere("C0:A1:00:00:00:01").remove("setting_configuration");
        // A one-element array lets the callback lambda hand the key out. fetchLock answers only
        // through that callback, so the test polls with Await.until.
        LinkaMerchantlock.LinkaMerchantlockAccessKey[] key = {null};
        LinkaMerchantlock.fetchLock("C0:A1:00:00:00:01", (k, success, fromServer, code) -> key[0] = k);
        Await.until(() -> key[0] != null);
        assertEquals("leo2", key[0].lock_type);
        // Even with setting_configuration removed, the key carries a settingConfiguration, and its
        // audio field reads -1.
        assertEquals(-1, key[0].settingConfiguration.audio);
    }
}
