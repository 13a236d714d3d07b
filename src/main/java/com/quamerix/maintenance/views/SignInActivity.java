/*
 * Signs a user in. The sign-in button sends the trimmed user name and the password to the merchant
 * login service while a modal progress dialog is shown. A valid reply that carries data saves the
 * auth token, user id and email, then closes the screen. A rejected reply shows the server's
 * message when there is one, and a network failure shows a short "Error" toast. A static field
 * tracks the current screen, back leaves the whole task, and a link opens the password-reset page
 * in a browser.
 */
package com.quamerix.maintenance.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quamerix.linkaapikit.module.api.LinkaAPIServiceManager;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.linkaapikit.module.helpers.LogHelper;
import com.quamerix.maintenance.AppDelegate;
import com.quamerix.maintenance.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignInActivity extends AppCompatActivity {


    @BindView(R.id.user_name)
    EditText username;
    @BindView(R.id.password)
    EditText password;
    @BindView(R.id.sign_in)
    Button signIn;

    /**
     * Set in both onCreate and onResume, so it points at the sign-in screen most recently created
     * or resumed, and cleared when that screen is destroyed.
     */
    public static SignInActivity instance;

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and every one below it in the same task, so back
        // leaves the app instead of showing the screen beneath.
        finishAffinity();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        instance = this;
        setContentView(R.layout.sign_in_activity);
        ButterKnife.bind(this);

        // In API mode the fields get these hints; otherwise the hints from the layout stay.
        if (AppDelegate.getIsApi()) {
            username.setHint("Username / Email");
            password.setHint("Password");
        }


    }

    @OnClick(R.id.label_reset_password)
    public void onResetPassword() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.fleet.example/forgot_password")));
    }


    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so destroying an older screen does not drop a
        // newer one.
        if (instance == this)
            instance = null;
    }

    @OnClick(R.id.sign_in)
    public void onSignIn() {

        // The dialog cannot be cancelled, so no second sign-in starts while one is pending; both
        // callbacks dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Logging in...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        String userName = username.getText().toString().trim();
        // Unlike the user name, the password is not trimmed, so leading and trailing spaces are
        // sent.
        String passWord = password.getText().toString();

        LinkaMerchantAPIServiceImpl.login(this, userName, passWord, new Callback<LinkaAPIServiceResponse.LoginResponse>() {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.LoginResponse> call, Response<LinkaAPIServiceResponse.LoginResponse> response) {
                progressDialog.dismiss();
                // The error body is read before the check so its message can be shown when the
                // reply is rejected.
                LinkaAPIServiceResponse errorResponse = LinkaAPIServiceManager.extractErrorFromResponse(response);
                // On a rejected reply, a dialog appears only if the server sent a message; the
                // "Response invalid" log line is written either way and the screen stays open.
                if (!LinkaMerchantAPIServiceImpl.check(response, false, getApplicationContext())) {
                    if (errorResponse != null) {
                        if (errorResponse.message != null) {
                            LogHelper.e("Sign In ", errorResponse.message);
                            AlertDialog.Builder builder = new AlertDialog.Builder(SignInActivity.this);

                            builder.setTitle("Error")
                                    .setMessage(errorResponse.message)
                                    .setNegativeButton("OK", null)
                                    .show();

                        }
                    }
                    LogHelper.e("Sign In ", "Response invalid");
                    return;
                }
                LogHelper.e("Sign In ", "Response" + response.body().status);
                // A valid reply without data leaves the screen open, with only a log line to show
                // for it.
                if (response.body().data != null) {
                    LogHelper.e("Sign In ", "Auth token received");
                    // The screen closes only after the credentials are saved, returning to
                    // whatever started sign-in.
                    LinkaMerchantAPIServiceImpl.saveAuth(response.body().data.authToken, response.body().data.userId, response.body().data.userEmail);
                    finish();
                    return;
                }
                LogHelper.e("Sign In ", "Response is null");
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.LoginResponse> call, Throwable t) {
                progressDialog.dismiss();
                // Any transport failure shows the same generic toast and leaves the fields as
                // typed for another try.
                Toast.makeText(SignInActivity.this, "Error", Toast.LENGTH_LONG).show();
            }
        });
    }
}
