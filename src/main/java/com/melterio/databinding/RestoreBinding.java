/*
 * Binds the restore layout: five ids are resolved under a ConstraintLayout root, with the toolbar
 * view wrapped in its own AppBarBinding, and all results go to the private constructor at once, so
 * a binding exists only when every lookup succeeds.
 */
package com.melterio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.melterio.R;

/**
 * A view binding class for the layout file R.layout.restore.
 * To use this class, call the {@link #inflate} or {@link #bind} methods.
 */
public final class RestoreBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnBackup;

  @NonNull
  public final TextView dev;

  @NonNull
  public final ImageView imgBackup;

  @NonNull
  public final AppBarBinding toolbar;

  @NonNull
  public final TextView txtSecure;

  private RestoreBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnBackup,
      @NonNull TextView dev, @NonNull ImageView imgBackup, @NonNull AppBarBinding toolbar,
      @NonNull TextView txtSecure) {
    this.rootView = rootView;
    this.btnBackup = btnBackup;
    this.dev = dev;
    this.imgBackup = imgBackup;
    this.toolbar = toolbar;
    this.txtSecure = txtSecure;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RestoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RestoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.restore, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RestoreBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Ids here use underscores, so field names and resource names differ; lookups still run in
      // field-name order btnBackup, dev, imgBackup, toolbar, txtSecure, which decides which
      // missing id is reported first.
      id = R.id.btn_backup;
      Button btnBackup = ViewBindings.findChildViewById(rootView, id);
      if (btnBackup == null) {
        break missingId;
      }

      id = R.id.dev;
      TextView dev = ViewBindings.findChildViewById(rootView, id);
      if (dev == null) {
        break missingId;
      }

      id = R.id.img_backup;
      ImageView imgBackup = ViewBindings.findChildViewById(rootView, id);
      if (imgBackup == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Found as a plain View because only AppBarBinding.bind uses it; that call runs before
      // txt_secure is checked, so a failure inside it is raised even if txt_secure is also
      // missing.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      AppBarBinding binding_toolbar = AppBarBinding.bind(toolbar);

      id = R.id.txt_secure;
      TextView txtSecure = ViewBindings.findChildViewById(rootView, id);
      if (txtSecure == null) {
        break missingId;
      }

      return new RestoreBinding((ConstraintLayout) rootView, btnBackup, dev, imgBackup,
          binding_toolbar, txtSecure);
    }
    // The break path: id names the first failed lookup, and getResourceName turns it into a
    // package:id/entry string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
