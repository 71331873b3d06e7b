/*
 * Connects the discount dialog's fields to views found under a given root view, and releases them
 * again. The constructor looks up each view by its R.id, checks its type and assigns it to the
 * matching field on the dialog. unbind then sets every one of those fields back to null. Butter
 * Knife's Unbinder contract makes unbind a one-time call.
 */
package com.melterio.ui.orders;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melterio.R;

/**
 * Holds the dialog until unbind. A null value marks the bindings as already cleared.
 */
public class NewOrder$DiscountDialog_ViewBinding implements Unbinder {
  private NewOrder.DiscountDialog target;

  /**
   * Every lookup here is required. Butter Knife throws if an id is missing from source or the view
   * is not of the requested class, and the quoted field name in the message identifies which
   * binding failed.
   */
  public NewOrder$DiscountDialog_ViewBinding(NewOrder.DiscountDialog target, View source) {
    this.target = target;

    target.btn_5 = Utils.findRequiredViewAsType(source, R.id.btn_5, "field 'btn_5'", Button.class);
    target.btn_10 = Utils.findRequiredViewAsType(source, R.id.btn_10, "field 'btn_10'", Button.class);
    target.btn_15 = Utils.findRequiredViewAsType(source, R.id.btn_15, "field 'btn_15'", Button.class);
    target.btn_20 = Utils.findRequiredViewAsType(source, R.id.btn_20, "field 'btn_20'", Button.class);
    target.btn_25 = Utils.findRequiredViewAsType(source, R.id.btn_25, "field 'btn_25'", Button.class);
    target.btn_30 = Utils.findRequiredViewAsType(source, R.id.btn_30, "field 'btn_30'", Button.class);
    target.btn_50 = Utils.findRequiredViewAsType(source, R.id.btn_50, "field 'btn_50'", Button.class);
    target.btn_100 = Utils.findRequiredViewAsType(source, R.id.btn_100, "field 'btn_100'", Button.class);
    target.txt_discount = Utils.findRequiredViewAsType(source, R.id.txt_discount, "field 'txt_discount'", TextView.class);
    target.txt_discount_value = Utils.findRequiredViewAsType(source, R.id.txt_discount_value, "field 'txt_discount_value'", TextView.class);
    target.spn_named_discount = Utils.findRequiredViewAsType(source, R.id.spn_named_discount, "field 'spn_named_discount'", Spinner.class);
    target.img_edit_discount_value = Utils.findRequiredViewAsType(source, R.id.img_edit_discount_value, "field 'img_edit_discount_value'", ImageView.class);
    target.img_edit_discount_percentage = Utils.findRequiredViewAsType(source, R.id.img_edit_discount_percentage, "field 'img_edit_discount_percentage'", ImageView.class);
    target.btn_reset = Utils.findRequiredViewAsType(source, R.id.btn_reset, "field 'btn_reset'", Button.class);
    target.btn_cancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'btn_cancel'", Button.class);
    target.btn_save = Utils.findRequiredViewAsType(source, R.id.btn_save, "field 'btn_save'", Button.class);
    target.row_discount_value = Utils.findRequiredViewAsType(source, R.id.row_discount_value, "field 'row_discount_value'", TableRow.class);
    target.row_named_discount = Utils.findRequiredViewAsType(source, R.id.row_named_discount, "field 'row_named_discount'", TableRow.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local and this.target is cleared before the fields are nulled, so
    // a second unbind call hits the check below.
    NewOrder.DiscountDialog target = this.target;
    // A repeated unbind fails loudly instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the dialog's references to its views.
    target.btn_5 = null;
    target.btn_10 = null;
    target.btn_15 = null;
    target.btn_20 = null;
    target.btn_25 = null;
    target.btn_30 = null;
    target.btn_50 = null;
    target.btn_100 = null;
    target.txt_discount = null;
    target.txt_discount_value = null;
    target.spn_named_discount = null;
    target.img_edit_discount_value = null;
    target.img_edit_discount_percentage = null;
    target.btn_reset = null;
    target.btn_cancel = null;
    target.btn_save = null;
    target.row_discount_value = null;
    target.row_named_discount = null;
  }
}
