/*
 * Connects a ZReport's view fields and its click handler to the views of an inflated layout, and
 * undoes that on request. The constructor looks up each required view by id in source, casts it
 * and stores it on the target. It then gives four action buttons debounced click listeners that
 * all call target.actionOnClick, and keeps those buttons so their listeners can be removed later.
 * unbind clears every field and listener and may be called only once per binding.
 */
package com.melterio.ui.intelligence;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.melterio.R;

public class ZReport_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; a null value marks the binding as already
   * released.
   */
  private ZReport target;

  /**
   * One of the four action buttons wired to actionOnClick, kept only so that unbind can remove its
   * listener.
   */
  private View view7f0a0040;

  private View view7f0a0048;

  private View view7f0a003e;

  private View view7f0a0034;

  /**
   * source must contain every id looked up here; findRequiredViewAsType throws
   * IllegalStateException, with the quoted description in its message, when a view is missing or
   * has the wrong type.
   */
  public ZReport_ViewBinding(final ZReport target, View source) {
    this.target = target;

    View view;
    target.txt_device = Utils.findRequiredViewAsType(source, R.id.txt_device, "field 'txt_device'", TextView.class);
    target.txt_date = Utils.findRequiredViewAsType(source, R.id.txt_date, "field 'txt_date'", EditText.class);
    target.spn_employee = Utils.findRequiredViewAsType(source, R.id.spn_employee, "field 'spn_employee'", Spinner.class);
    target.txt_start = Utils.findRequiredViewAsType(source, R.id.txt_start, "field 'txt_start'", TextView.class);
    target.txt_end = Utils.findRequiredViewAsType(source, R.id.txt_end, "field 'txt_end'", TextView.class);
    target.txt_transactions = Utils.findRequiredViewAsType(source, R.id.txt_transactions, "field 'txt_transactions'", TextView.class);
    target.txt_average = Utils.findRequiredViewAsType(source, R.id.txt_average, "field 'txt_average'", TextView.class);
    target.txt_total = Utils.findRequiredViewAsType(source, R.id.txt_total, "field 'txt_total'", TextView.class);
    target.txt_sold = Utils.findRequiredViewAsType(source, R.id.txt_sold, "field 'txt_sold'", TextView.class);
    target.txt_cash = Utils.findRequiredViewAsType(source, R.id.txt_cash, "field 'txt_cash'", TextView.class);
    target.txt_card = Utils.findRequiredViewAsType(source, R.id.txt_card, "field 'txt_card'", TextView.class);
    target.txt_cheque = Utils.findRequiredViewAsType(source, R.id.txt_cheque, "field 'txt_cheque'", TextView.class);
    target.txt_tax1 = Utils.findRequiredViewAsType(source, R.id.txt_tax1, "field 'txt_tax1'", TextView.class);
    target.txt_tax2 = Utils.findRequiredViewAsType(source, R.id.txt_tax2, "field 'txt_tax2'", TextView.class);
    target.txt_tax3 = Utils.findRequiredViewAsType(source, R.id.txt_tax3, "field 'txt_tax3'", TextView.class);
    target.txt_tax4 = Utils.findRequiredViewAsType(source, R.id.txt_tax4, "field 'txt_tax4'", TextView.class);
    target.lbl_tax1 = Utils.findRequiredViewAsType(source, R.id.lbl_tax1, "field 'lbl_tax1'", TextView.class);
    target.lbl_tax2 = Utils.findRequiredViewAsType(source, R.id.lbl_tax2, "field 'lbl_tax2'", TextView.class);
    target.lbl_tax3 = Utils.findRequiredViewAsType(source, R.id.lbl_tax3, "field 'lbl_tax3'", TextView.class);
    target.lbl_tax4 = Utils.findRequiredViewAsType(source, R.id.lbl_tax4, "field 'lbl_tax4'", TextView.class);
    target.txt_tips = Utils.findRequiredViewAsType(source, R.id.txt_tips, "field 'txt_tips'", TextView.class);
    target.txt_expenses = Utils.findRequiredViewAsType(source, R.id.txt_expenses, "field 'txt_expenses'", TextView.class);
    target.txt_discounts = Utils.findRequiredViewAsType(source, R.id.txt_discounts, "field 'txt_discounts'", TextView.class);
    target.txt_sumup_transactions = Utils.findRequiredViewAsType(source, R.id.txt_sumup_transactions, "field 'txt_sumup_transactions'", TextView.class);
    target.txt_sumup_total = Utils.findRequiredViewAsType(source, R.id.txt_sumup_total, "field 'txt_sumup_total'", TextView.class);
    // The field and the layout id differ: action_menu is bound from R.id.multiple_actions, and
    // constraintLayout further down from R.id.constraint_layout.
    target.action_menu = Utils.findRequiredViewAsType(source, R.id.multiple_actions, "field 'action_menu'", FloatingActionsMenu.class);
    target.group_sumup = Utils.findRequiredViewAsType(source, R.id.group_sumup, "field 'group_sumup'", Group.class);
    target.constraintLayout = Utils.findRequiredViewAsType(source, R.id.constraint_layout, "field 'constraintLayout'", ConstraintLayout.class);
    target.lbl_sumup_total = Utils.findRequiredViewAsType(source, R.id.lbl_sumup_total, "field 'lbl_sumup_total'", TextView.class);
    target.guideline6 = Utils.findRequiredViewAsType(source, R.id.guideline6, "field 'guideline6'", Guideline.class);
    target.guideline5 = Utils.findRequiredViewAsType(source, R.id.guideline5, "field 'guideline5'", Guideline.class);
    // All four buttons call the same actionOnClick with the clicked view, so the handler has to
    // tell them apart by the view it receives.
    view = Utils.findRequiredView(source, R.id.action_email, "method 'actionOnClick'");
    view7f0a0040 = view;
    // DebouncingOnClickListener drops a click that arrives before the main thread has run again
    // after a handled click, so a fast double tap calls actionOnClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // This is the captured constructor parameter, not this.target, so it still reaches the
        // ZReport after unbind clears the field; only removing the listener releases it.
        target.actionOnClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.action_print, "method 'actionOnClick'");
    view7f0a0048 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.actionOnClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.action_delete, "method 'actionOnClick'");
    view7f0a003e = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.actionOnClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.action_actual, "method 'actionOnClick'");
    view7f0a0034 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.actionOnClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    ZReport target = this.target;
    // A second call fails here, because the first call sets target to null before clearing
    // anything else.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field leaves the target holding no references to views of the released layout.
    target.txt_device = null;
    target.txt_date = null;
    target.spn_employee = null;
    target.txt_start = null;
    target.txt_end = null;
    target.txt_transactions = null;
    target.txt_average = null;
    target.txt_total = null;
    target.txt_sold = null;
    target.txt_cash = null;
    target.txt_card = null;
    target.txt_cheque = null;
    target.txt_tax1 = null;
    target.txt_tax2 = null;
    target.txt_tax3 = null;
    target.txt_tax4 = null;
    target.lbl_tax1 = null;
    target.lbl_tax2 = null;
    target.lbl_tax3 = null;
    target.lbl_tax4 = null;
    target.txt_tips = null;
    target.txt_expenses = null;
    target.txt_discounts = null;
    target.txt_sumup_transactions = null;
    target.txt_sumup_total = null;
    target.action_menu = null;
    target.group_sumup = null;
    target.constraintLayout = null;
    target.lbl_sumup_total = null;
    target.guideline6 = null;
    target.guideline5 = null;

    // Each listener holds the captured target, so the listeners are removed before the button
    // references are dropped; after this the buttons no longer call actionOnClick.
    view7f0a0040.setOnClickListener(null);
    view7f0a0040 = null;
    view7f0a0048.setOnClickListener(null);
    view7f0a0048 = null;
    view7f0a003e.setOnClickListener(null);
    view7f0a003e = null;
    view7f0a0034.setOnClickListener(null);
    view7f0a0034 = null;
  }
}
