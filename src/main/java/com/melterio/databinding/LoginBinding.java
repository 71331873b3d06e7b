/*
 * Gives typed access to the login layout. bind looks up each required view under a given root by
 * id and fails on the first one absent. inflate builds the layout first and then hands its root to
 * bind. The fields are final and set once in the private constructor, so a binding that exists
 * holds all fourteen child views as well as the root.
 */
package com.melterio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.melterio.R;

/**
 * Holds the views of R.layout.login: the PIN field, the keypad and the build text.
 */
public final class LoginBinding {
  /**
   * Kept private and reached through getRoot, which gives the caller the view to put on screen.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnOK;

  @NonNull
  public final TextView dev;

  @NonNull
  public final Button n0;

  @NonNull
  public final Button n1;

  @NonNull
  public final Button n2;

  @NonNull
  public final Button n3;

  @NonNull
  public final Button n4;

  @NonNull
  public final Button n5;

  @NonNull
  public final Button n6;

  @NonNull
  public final Button n7;

  @NonNull
  public final Button n8;

  @NonNull
  public final Button n9;

  @NonNull
  public final TextView txtPassword;

  /**
   * Private, so bind is the only way in, and it passes views it has already checked for null.
   */
  private LoginBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnOK, @NonNull TextView dev, @NonNull Button n0, @NonNull Button n1,
      @NonNull Button n2, @NonNull Button n3, @NonNull Button n4, @NonNull Button n5,
      @NonNull Button n6, @NonNull Button n7, @NonNull Button n8, @NonNull Button n9,
      @NonNull TextView txtPassword) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnOK = btnOK;
    this.dev = dev;
    this.n0 = n0;
    this.n1 = n1;
    this.n2 = n2;
    this.n3 = n3;
    this.n4 = n4;
    this.n5 = n5;
    this.n6 = n6;
    this.n7 = n7;
    this.n8 = n8;
    this.n9 = n9;
    this.txtPassword = txtPassword;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and attachToParent false, so the root comes back detached and the
   * caller must add getRoot() to a window or view group itself.
   */
  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.login, null, false));
  }

  /**
   * Accepts any root whose descendants carry these ids, such as one inflated elsewhere. Each
   * assignment to id comes before its lookup, so the value is current wherever the block exits.
   */
  @NonNull
  public static LoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnOK;
      Button btnOK = ViewBindings.findChildViewById(rootView, id);
      if (btnOK == null) {
        break missingId;
      }

      id = R.id.dev;
      TextView dev = ViewBindings.findChildViewById(rootView, id);
      if (dev == null) {
        break missingId;
      }

      id = R.id.n0;
      Button n0 = ViewBindings.findChildViewById(rootView, id);
      if (n0 == null) {
        break missingId;
      }

      id = R.id.n1;
      Button n1 = ViewBindings.findChildViewById(rootView, id);
      if (n1 == null) {
        break missingId;
      }

      id = R.id.n2;
      Button n2 = ViewBindings.findChildViewById(rootView, id);
      if (n2 == null) {
        break missingId;
      }

      id = R.id.n3;
      Button n3 = ViewBindings.findChildViewById(rootView, id);
      if (n3 == null) {
        break missingId;
      }

      id = R.id.n4;
      Button n4 = ViewBindings.findChildViewById(rootView, id);
      if (n4 == null) {
        break missingId;
      }

      id = R.id.n5;
      Button n5 = ViewBindings.findChildViewById(rootView, id);
      if (n5 == null) {
        break missingId;
      }

      id = R.id.n6;
      Button n6 = ViewBindings.findChildViewById(rootView, id);
      if (n6 == null) {
        break missingId;
      }

      id = R.id.n7;
      Button n7 = ViewBindings.findChildViewById(rootView, id);
      if (n7 == null) {
        break missingId;
      }

      id = R.id.n8;
      Button n8 = ViewBindings.findChildViewById(rootView, id);
      if (n8 == null) {
        break missingId;
      }

      id = R.id.n9;
      Button n9 = ViewBindings.findChildViewById(rootView, id);
      if (n9 == null) {
        break missingId;
      }

      // This is the last lookup. Getting past it means every view was found, and only then is the
      // root cast and the binding built.
      id = R.id.txt_password;
      TextView txtPassword = ViewBindings.findChildViewById(rootView, id);
      if (txtPassword == null) {
        break missingId;
      }

      // The cast throws if the layout root is not a LinearLayout.
      return new LoginBinding((LinearLayout) rootView, btnCancel, btnOK, dev, n0, n1, n2, n3, n4,
          n5, n6, n7, n8, n9, txtPassword);
    }
    // For example, if the layout lacked n5, the lookups for btnCancel through n4 succeed, id is
    // left at R.id.n5, and getResourceName turns it into the resource's full name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
