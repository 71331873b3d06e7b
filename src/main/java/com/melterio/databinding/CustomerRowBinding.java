package com.melterio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.melterio.R;

/**
 * A view binding class for the layout file R.layout.customer_row.
 * To use this class, call the {@link #inflate} or {@link #bind} methods.
 */
public final class CustomerRowBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgSynced;

  @NonNull
  public final TextView txtAddress;

  @NonNull
  public final TextView txtContact;

  @NonNull
  public final TextView txtName;

  private CustomerRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgSynced,
      @NonNull TextView txtAddress, @NonNull TextView txtContact, @NonNull TextView txtName) {
    this.rootView = rootView;
    this.imgSynced = imgSynced;
    this.txtAddress = txtAddress;
    this.txtContact = txtContact;
    this.txtName = txtName;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Only the three-argument form exists for this layout: CustomerAdapter inflates rows with their
   * RecyclerView as parent and attachToParent false, because the RecyclerView adds the row itself.
   */
  @NonNull
  public static CustomerRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.customer_row, parent, false);
    // parent must not be null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomerRowBinding bind(@NonNull View rootView) {
    // id holds the ID currently being looked up, so after a break it names the first missing view
    // in field order.
    int id;
    missingId: {
      id = R.id.img_synced;
      ImageView imgSynced = ViewBindings.findChildViewById(rootView, id);
      if (imgSynced == null) {
        break missingId;
      }

      id = R.id.txt_address;
      TextView txtAddress = ViewBindings.findChildViewById(rootView, id);
      if (txtAddress == null) {
        break missingId;
      }

      id = R.id.txt_contact;
      TextView txtContact = ViewBindings.findChildViewById(rootView, id);
      if (txtContact == null) {
        break missingId;
      }

      id = R.id.txt_name;
      TextView txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      // The cast throws if the layout root is not a LinearLayout.
      return new CustomerRowBinding((LinearLayout) rootView, imgSynced, txtAddress, txtContact,
          txtName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
