/*
 * Attaches the widgets of a closed-order layout to fields of a ClosedOrder object, and later
 * detaches them. The constructor looks up each widget by resource id under a given root view,
 * casts it to the expected type and writes it into the matching field of the target. The unbind
 * method sets those same fields back to null. The binder's only state is its reference to the
 * target, which the constructor sets and unbind clears, so unbind works once after construction
 * and fails on a second call.
 */
package com.melterio.ui.orders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melterio.R;

public class ClosedOrder_ViewBinding implements Unbinder {
  /**
   * Held only so unbind can reach the fields it must clear; null after unbind, which marks the
   * bindings as released.
   */
  private ClosedOrder target;

  /**
   * Every lookup searches under source, so it must be the inflated root that contains all these
   * ids. A lookup with the wrong type fails with an exception rather than storing a mismatched
   * widget.
   */
  public ClosedOrder_ViewBinding(ClosedOrder target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // The table, people and name text views use the optional lookup, so a layout without them
    // leaves these fields null. Code that reads them must check for null first.
    target.txt_table = Utils.findOptionalViewAsType(source, R.id.txt_table, "field 'txt_table'", TextView.class);
    target.txt_people = Utils.findOptionalViewAsType(source, R.id.txt_people, "field 'txt_people'", TextView.class);
    target.txt_name = Utils.findOptionalViewAsType(source, R.id.txt_name, "field 'txt_name'", TextView.class);
    // From here on every lookup is required. A layout missing any of these ids makes the
    // constructor throw IllegalStateException, naming the field in the quoted description.
    target.txt_sub_total = Utils.findRequiredViewAsType(source, R.id.txt_sub_total, "field 'txt_sub_total'", TextView.class);
    target.txt_discount = Utils.findRequiredViewAsType(source, R.id.txt_discount, "field 'txt_discount'", TextView.class);
    target.lbl_discount = Utils.findRequiredViewAsType(source, R.id.lbl_discount, "field 'lbl_discount'", TextView.class);
    target.txt_tax = Utils.findRequiredViewAsType(source, R.id.txt_tax, "field 'txt_tax'", TextView.class);
    target.txt_service = Utils.findRequiredViewAsType(source, R.id.txt_service, "field 'txt_service'", TextView.class);
    target.txt_total = Utils.findRequiredViewAsType(source, R.id.txt_total, "field 'txt_total'", TextView.class);
    target.txt_cash = Utils.findRequiredViewAsType(source, R.id.txt_cash, "field 'txt_cash'", TextView.class);
    target.txt_card = Utils.findRequiredViewAsType(source, R.id.txt_card, "field 'txt_card'", TextView.class);
    target.txt_cheque = Utils.findRequiredViewAsType(source, R.id.txt_cheque, "field 'txt_cheque'", TextView.class);
    target.txt_tips = Utils.findRequiredViewAsType(source, R.id.txt_tips, "field 'txt_tips'", TextView.class);
    target.row_tips = Utils.findRequiredViewAsType(source, R.id.row_tips, "field 'row_tips'", TableRow.class);
    target.row_service = Utils.findRequiredViewAsType(source, R.id.row_service, "field 'row_service'", TableRow.class);
    target.txt_created_date = Utils.findRequiredViewAsType(source, R.id.txt_created_date, "field 'txt_created_date'", TextView.class);
    target.txt_completed_date = Utils.findRequiredViewAsType(source, R.id.txt_completed_date, "field 'txt_completed_date'", TextView.class);
    target.txt_items = Utils.findRequiredViewAsType(source, R.id.txt_items, "field 'txt_items'", TextView.class);
    target.txt_lines = Utils.findRequiredViewAsType(source, R.id.txt_lines, "field 'txt_lines'", TextView.class);
    target.txt_completed_by = Utils.findRequiredViewAsType(source, R.id.txt_completed_by, "field 'txt_completed_by'", TextView.class);
    target.txt_created_by = Utils.findRequiredViewAsType(source, R.id.txt_created_by, "field 'txt_created_by'", TextView.class);
    target.row_sumup = Utils.findRequiredViewAsType(source, R.id.row_sumup, "field 'row_sumup'", TableRow.class);
    target.img_sumup_details = Utils.findRequiredViewAsType(source, R.id.img_sumup_details, "field 'img_sumup_details'", ImageView.class);
    target.txt_sumup = Utils.findRequiredViewAsType(source, R.id.txt_sumup, "field 'txt_sumup'", TextView.class);
    target.row_card = Utils.findRequiredViewAsType(source, R.id.row_card, "field 'row_card'", TableRow.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local before the field is cleared, so the nulling below still has
    // an object to work on.
    ClosedOrder target = this.target;
    // A second unbind call reaches this check with a null target and throws instead of silently
    // doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each field set in the constructor is cleared here, including the optional ones. After this
    // point the target holds no references to the views.
    target.toolbar = null;
    target.txt_table = null;
    target.txt_people = null;
    target.txt_name = null;
    target.txt_sub_total = null;
    target.txt_discount = null;
    target.lbl_discount = null;
    target.txt_tax = null;
    target.txt_service = null;
    target.txt_total = null;
    target.txt_cash = null;
    target.txt_card = null;
    target.txt_cheque = null;
    target.txt_tips = null;
    target.row_tips = null;
    target.row_service = null;
    target.txt_created_date = null;
    target.txt_completed_date = null;
    target.txt_items = null;
    target.txt_lines = null;
    target.txt_completed_by = null;
    target.txt_created_by = null;
    target.row_sumup = null;
    target.img_sumup_details = null;
    target.txt_sumup = null;
    target.row_card = null;
  }
}
