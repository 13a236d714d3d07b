/*
 * Receives the server's newly generated master keys and starts pairing with the lock to install
 * them. Four key strings are copied into a fresh access key, which travels with this callback
 * through PairingStateListener into the key-writing steps. A rejected reply is reported as 600,
 * and a network failure as -1.
 */
package com.quamerix.linkaapikit.module.model;

import android.content.Context;

import com.quamerix.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.linkaapikit.module.widget.LockPairingController;
import com.quamerix.linkaapikit.module.widget.LocksController;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class ResetMasterKeysCallback implements Callback<LinkaAPIServiceResponse.GenMasterKeyResponse> {
  final Context context;
  final Linka linka;
  final LinkaMerchantlock.KeyObtainCallback callback;

  ResetMasterKeysCallback(Context context, Linka linka,
                          LinkaMerchantlock.KeyObtainCallback callback) {
    this.context = context;
    this.linka = linka;
    this.callback = callback;
  }

  @Override
  public void onFailure(Call<LinkaAPIServiceResponse.GenMasterKeyResponse> call, Throwable t) {
    this.callback.onObtain(null, false, true, -1);
  }

  @Override
  public void onResponse(Call<LinkaAPIServiceResponse.GenMasterKeyResponse> call,
                         Response<LinkaAPIServiceResponse.GenMasterKeyResponse> response) {
    if (LinkaMerchantAPIServiceImpl.check(response, false, this.context)) {
      LinkaMerchantlock.LinkaMerchantlockAccessKey key =
          new LinkaMerchantlock.LinkaMerchantlockAccessKey();

      LinkaAPIServiceResponse.GenMasterKeyResponse.Data data = response.body().data;
      // accessMasterKey and masterKey form the pair whose write order sendEncryptionKey picks by
      // key index; it also applies the origin keys to the controller bundle.
      key.accessMasterKey = data.access_key_master;
      key.masterKey = data.access_key_master_2;
      key.originKey = data.access_key_origin;
      key.originKeyV2 = data.access_key_origin_v2;

      LockPairingController controller = new LockPairingController(
          context, linka, LocksController.getInstance().lockBLEServiceProxy,
          new PairingStateListener(this, key));
      // Nothing is reported here on success; the next step arrives through the listener's
      // onInitialized or onInitializeFailed.
      controller.initialize(true);
    } else {
      this.callback.onObtain(null, false, true, 600);
    }
  }
}
