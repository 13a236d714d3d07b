package com.quamerix.maintenance;

import com.quamerix.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;

import org.robolectric.RuntimeEnvironment;

import stubs.FleetServer;

/** The fleet stand-in, fresh, with the API kit pointed at it. */
public class Fleet {

    public static FleetServer start() throws Exception {
        FleetServer server = FleetServer.shared();
        System.setProperty("linka.api.url", server.url());
        LinkaAPIServiceConfig.initialize(RuntimeEnvironment.getApplication());
        return server;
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
