/*
 * Connects a SignInActivity to its layout through Butter Knife. The constructor finds the sign-in
 * button, the username and password fields and the reset-password view, and stores them in the
 * activity's fields. It also attaches debounced click listeners that call onSignIn and
 * onResetPassword. The two clickable views are kept here so unbind can later detach their
 * listeners. unbind clears all of this and works only once.
 */
package com.quamerix.maintenance.views;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quamerix.maintenance.R;

public class SignInActivity_ViewBinding implements Unbinder {
  private SignInActivity activity;

  private View signInButton;
  private View resetPasswordButton;

  public SignInActivity_ViewBinding(SignInActivity activity) {
    // The search starts at the window's decor view, so the activity's content view must already be
    // set when this constructor runs.
    this(activity, activity.getWindow().getDecorView());
  }

  public SignInActivity_ViewBinding(final SignInActivity activity, View source) {
    this.activity = activity;

    View view;
    // findRequiredView throws if the id is absent from the layout. The description string names
    // the field and method that the error message reports.
    view = Utils.findRequiredView(source, R.id.sign_in, "field 'signIn' and method 'onSignIn'");
    activity.signIn = Utils.castView(view, R.id.sign_in, "field 'signIn'", Button.class);
    signInButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.onSignIn();
      }
    });
    activity.username = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'username'", EditText.class);
    activity.password = Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", EditText.class);
    view = Utils.findRequiredView(source, R.id.reset_password, "method 'onResetPassword'");
    resetPasswordButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.onResetPassword();
      }
    });
  }

  @Override
  public void unbind() {
    SignInActivity activity = this.activity;
    // The activity reference is the only marker of a live binding, so a second unbind throws here
    // instead of touching nulled views.
    if (activity == null) throw new IllegalStateException("Bindings already cleared.");
    this.activity = null;

    activity.signIn = null;
    activity.username = null;
    activity.password = null;

    signInButton.setOnClickListener(null);
    signInButton = null;
    resetPasswordButton.setOnClickListener(null);
    resetPasswordButton = null;
  }
}
