/*
 * Binds the order_row layout: bind looks up seven descendant views by id in a fixed order and
 * passes them, with the root cast to ConstraintLayout, to the private constructor, while inflate
 * creates the tree and then calls bind.
 */
package com.melterio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.melterio.R;

/**
 * A view binding class for the layout file R.layout.order_row.
 * To use this class, call the {@link #inflate} or {@link #bind} methods.
 */
public final class OrderRowBinding {
  /**
   * Exposed through getRoot; the cast in bind makes a root that is not a ConstraintLayout fail
   * with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View seperator;

  @NonNull
  public final TextView txtDiscountValue;

  @NonNull
  public final TextView txtExtraTotal;

  @NonNull
  public final TextView txtExtras;

  @NonNull
  public final TextView txtItem;

  @NonNull
  public final TextView txtLineTotal;

  @NonNull
  public final TextView txtQty;

  private OrderRowBinding(@NonNull ConstraintLayout rootView, @NonNull View seperator,
      @NonNull TextView txtDiscountValue, @NonNull TextView txtExtraTotal,
      @NonNull TextView txtExtras, @NonNull TextView txtItem, @NonNull TextView txtLineTotal,
      @NonNull TextView txtQty) {
    this.rootView = rootView;
    this.seperator = seperator;
    this.txtDiscountValue = txtDiscountValue;
    this.txtExtraTotal = txtExtraTotal;
    this.txtExtras = txtExtras;
    this.txtItem = txtItem;
    this.txtLineTotal = txtLineTotal;
    this.txtQty = txtQty;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * There is no single-argument inflate for this layout, so every caller passes a parent, which
   * may be null, and the attach flag; a true flag with a null parent fails at addView.
   */
  @NonNull
  public static OrderRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the parent only supplies layout params; the root is added by
    // addView below only when asked.
    View root = inflater.inflate(R.layout.order_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderRowBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first missing id in this order; for example, with both txtExtras and
    // txtQty absent, the message names txtExtras.
    missingId: {
      id = R.id.seperator;
      View seperator = ViewBindings.findChildViewById(rootView, id);
      if (seperator == null) {
        break missingId;
      }

      id = R.id.txtDiscountValue;
      TextView txtDiscountValue = ViewBindings.findChildViewById(rootView, id);
      if (txtDiscountValue == null) {
        break missingId;
      }

      id = R.id.txtExtraTotal;
      TextView txtExtraTotal = ViewBindings.findChildViewById(rootView, id);
      if (txtExtraTotal == null) {
        break missingId;
      }

      id = R.id.txtExtras;
      TextView txtExtras = ViewBindings.findChildViewById(rootView, id);
      if (txtExtras == null) {
        break missingId;
      }

      id = R.id.txtItem;
      TextView txtItem = ViewBindings.findChildViewById(rootView, id);
      if (txtItem == null) {
        break missingId;
      }

      id = R.id.txtLineTotal;
      TextView txtLineTotal = ViewBindings.findChildViewById(rootView, id);
      if (txtLineTotal == null) {
        break missingId;
      }

      id = R.id.txtQty;
      TextView txtQty = ViewBindings.findChildViewById(rootView, id);
      if (txtQty == null) {
        break missingId;
      }

      return new OrderRowBinding((ConstraintLayout) rootView, seperator, txtDiscountValue,
          txtExtraTotal, txtExtras, txtItem, txtLineTotal, txtQty);
    }
    // Only reached after a break; id still holds the failed lookup's id, so the message carries
    // its full package:id/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
