/*
 * Pairs a fresh LockStandIn through tryPreparePairingUp with a lock number. It then reads the
 * server's record to confirm the keys were registered and match the two keys the lock now holds,
 * and that a later pair-up by MAC succeeds with them. A lock that already holds two keys of its
 * own rejects the first key: the pair-up reports 607 and nothing is registered.
 */
package com.quamerix.linkaapikit.module.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.quamerix.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.maintenance.Fleet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.FleetServer;
import stubs.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class LockPairingControllerTest {

    static final String NEW_MAC = "C0:A1:00:00:00:77";
    FleetServer server;

    @Before
    public void setUp() throws Exception {
        server = Fleet.signedIn();
    }

    @Test
    public void unpairedLockGetsFreshKeysRegisteredAndThenAnswersToThem() {
        LockStandIn lock = new LockStandIn(NEW_MAC).attach();
        LockControllerTest.PairUp pairUp = new LockControllerTest.PairUp();
        LinkaMerchantAPIServiceImpl.tryPreparePairingUp(null, new BluetoothLEDevice(NEW_MAC, "Lock"), pairUp, "150");
        pairUp.await();
        assertNull(pairUp.error);
        pairUp.controller.deinitialize();

        // lockAnywhere returns the server's record for the MAC, with the fields the pairing wrote.
        JsonObject registered = server.lockAnywhere(NEW_MAC);
        assertTrue(registered.get("is_key_registered").getAsBoolean());
        // The lock number passed as the string "150" is stored by the server as the integer 150.
        assertEquals(150, registered.get("lock_number").getAsInt());
        // The lock's raw key bytes are turned into hex so they compare directly with the strings
        // the server stored.
        assertEquals(registered.get("access_key_master").getAsString(), hex(lock.keys[0]));
        assertEquals(registered.get("access_key_master_2").getAsString(), hex(lock.keys[1]));

        LockControllerTest.PairUp again = new LockControllerTest.PairUp();
        LinkaMerchantAPIServiceImpl.tryPreparePairingUpV2(NEW_MAC, again);
        // Succeeds only if the lock accepts the keys the server now holds for it.
        assertNull(again.await().error);
    }

    @Test
    public void lockRefusingTheFirstKeyReports607() {
        new LockStandIn(NEW_MAC, "000102030405060708090a0b0c0d0e0f", "0fcbe43a4a730a4ac6326f793beae681").attach();
        LockControllerTest.PairUp pairUp = new LockControllerTest.PairUp();
        LinkaMerchantAPIServiceImpl.tryPreparePairingUp(null, new BluetoothLEDevice(NEW_MAC, "Lock"), pairUp, "151");
        assertEquals(607, (int) pairUp.await().error);
        // After the 607 failure the server record still shows is_key_registered as false.
        assertFalse(server.lockAnywhere(NEW_MAC).get("is_key_registered").getAsBoolean());
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lower-case hex digits, sign ignored by the format. For example,
        // byte 10 gives "0a" and byte -1 gives "ff".
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
