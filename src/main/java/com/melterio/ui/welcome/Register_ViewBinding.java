/*
 * Binds the views of a Register screen. The constructor looks up six views in source by resource
 * id, checks each one's type and stores it into a field of target. unbind clears those fields and
 * drops target, so a second call throws.
 */
package com.melterio.ui.welcome;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melterio.R;

public class Register_ViewBinding implements Unbinder {
  private Register target;

  public Register_ViewBinding(Register target, View source) {
    this.target = target;

    // Each lookup is required, so the constructor fails if source has no view with one of these
    // ids.
    target.txt_email = Utils.findRequiredViewAsType(source, R.id.txt_account_email, "field 'txt_email'", TextView.class);
    target.txt_password = Utils.findRequiredViewAsType(source, R.id.txt_password, "field 'txt_password'", TextView.class);
    target.btn_activate = Utils.findRequiredViewAsType(source, R.id.btn_activate, "field 'btn_activate'", Button.class);
    target.txt_sign_up = Utils.findRequiredViewAsType(source, R.id.txt_sign_up, "field 'txt_sign_up'", TextView.class);
    target.txt_forgot_password = Utils.findRequiredViewAsType(source, R.id.txt_forgot_password, "field 'txt_forgot_password'", TextView.class);
    target.dev = Utils.findRequiredViewAsType(source, R.id.dev, "field 'dev'", TextView.class);
  }

  @Override
  public void unbind() {
    Register target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so target being null marks this binding as already released.
    this.target = null;

    target.txt_email = null;
    target.txt_password = null;
    target.btn_activate = null;
    target.txt_sign_up = null;
    target.txt_forgot_password = null;
    target.dev = null;
  }
}
