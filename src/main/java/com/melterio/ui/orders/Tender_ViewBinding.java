/*
 * Connects a Tender screen's widget fields to views found under a source view, and routes taps on
 * the cash, card-type and cheque icons to Tender.paymentOnClick. The constructor does all lookups
 * and listener setup, and unbind later undoes both. Lookups made with findRequired fail when the
 * view is absent, while findOptional lookups leave the field null. After unbind has run once, the
 * binding holds no target, so a second call throws.
 */
package com.melterio.ui.orders;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melterio.R;

public class Tender_ViewBinding implements Unbinder {
  /**
   * Held only so unbind can clear the same Tender's fields; unbind sets it to null to mark the
   * bindings as cleared.
   */
  private Tender target;

  /**
   * Keeps the img_cash view so unbind can remove its click listener even after target.img_cash has
   * been nulled.
   */
  private View view7f0a01c8;

  /**
   * Keeps the img_card_type view for the same listener removal in unbind.
   */
  private View view7f0a01c7;

  /**
   * Keeps the img_cheque view for the same listener removal in unbind.
   */
  private View view7f0a01ca;

  public Tender_ViewBinding(Tender target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // Optional lookup: txt_table, txt_people and txt_name may be null when the inflated layout
    // lacks them, so Tender must null-check them before use.
    target.txt_table = Utils.findOptionalViewAsType(source, R.id.txt_table, "field 'txt_table'", TextView.class);
    target.txt_people = Utils.findOptionalViewAsType(source, R.id.txt_people, "field 'txt_people'", TextView.class);
    target.txt_name = Utils.findOptionalViewAsType(source, R.id.txt_name, "field 'txt_name'", TextView.class);
    target.txt_sub_total = Utils.findRequiredViewAsType(source, R.id.txt_sub_total, "field 'txt_sub_total'", TextView.class);
    target.txt_discount = Utils.findRequiredViewAsType(source, R.id.txt_discount, "field 'txt_discount'", TextView.class);
    target.lbl_discount = Utils.findRequiredViewAsType(source, R.id.lbl_discount, "field 'lbl_discount'", TextView.class);
    target.txt_tax = Utils.findRequiredViewAsType(source, R.id.txt_tax, "field 'txt_tax'", TextView.class);
    target.txt_service = Utils.findRequiredViewAsType(source, R.id.txt_service, "field 'txt_service'", TextView.class);
    target.txt_total = Utils.findRequiredViewAsType(source, R.id.txt_total, "field 'txt_total'", TextView.class);
    target.txt_remaining = Utils.findRequiredViewAsType(source, R.id.txt_remaining, "field 'txt_remaining'", TextView.class);
    target.txt_cash = Utils.findRequiredViewAsType(source, R.id.txt_cash, "field 'txt_cash'", TextView.class);
    target.txt_card = Utils.findRequiredViewAsType(source, R.id.txt_card, "field 'txt_card'", TextView.class);
    target.txt_cheque = Utils.findRequiredViewAsType(source, R.id.txt_cheque, "field 'txt_cheque'", TextView.class);
    // One lookup feeds both the field cast and the listener, and the description names the field
    // and the method so that a missing view reports both.
    view = Utils.findRequiredView(source, R.id.img_cash, "field 'img_cash' and method 'paymentOnClick'");
    target.img_cash = Utils.castView(view, R.id.img_cash, "field 'img_cash'", ImageView.class);
    view7f0a01c8 = view;
    // The debouncing listener collapses rapid repeat taps, so one tap reaches paymentOnClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All three icons call the same method, which must tell them apart by the clicked view p0.
        target.paymentOnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_card_type, "field 'img_card_type' and method 'paymentOnClick'");
    target.img_card_type = Utils.castView(view, R.id.img_card_type, "field 'img_card_type'", ImageView.class);
    view7f0a01c7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.paymentOnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_cheque, "field 'img_cheque' and method 'paymentOnClick'");
    target.img_cheque = Utils.castView(view, R.id.img_cheque, "field 'img_cheque'", ImageView.class);
    view7f0a01ca = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.paymentOnClick(p0);
      }
    });
    target.txt_tips = Utils.findRequiredViewAsType(source, R.id.txt_tips, "field 'txt_tips'", TextView.class);
    target.row_tips = Utils.findRequiredViewAsType(source, R.id.row_tips, "field 'row_tips'", TableRow.class);
    target.row_service = Utils.findRequiredViewAsType(source, R.id.row_service, "field 'row_service'", TableRow.class);
    target.row_card = Utils.findRequiredViewAsType(source, R.id.row_card, "field 'row_card'", TableRow.class);
    target.row_sumup = Utils.findRequiredViewAsType(source, R.id.row_sumup, "field 'row_sumup'", TableRow.class);
    target.img_sumup = Utils.findRequiredViewAsType(source, R.id.img_sumup, "field 'img_sumup'", ImageView.class);
    target.txt_sumup = Utils.findRequiredViewAsType(source, R.id.txt_sumup, "field 'txt_sumup'", TextView.class);
    target.img_sumup_details = Utils.findRequiredViewAsType(source, R.id.img_sumup_details, "field 'img_sumup_details'", ImageView.class);
    // The three buttons are optional and stay null when the layout has no such view.
    target.btn_reset = Utils.findOptionalViewAsType(source, R.id.btn_reset, "field 'btn_reset'", Button.class);
    target.btn_complete = Utils.findOptionalViewAsType(source, R.id.btn_complete, "field 'btn_complete'", Button.class);
    target.btn_done = Utils.findOptionalViewAsType(source, R.id.btn_done, "field 'btn_done'", FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    // Copied to a local before this.target is cleared, so the field nulling below still has a
    // Tender to work on.
    Tender target = this.target;
    // Guards against a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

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
    target.txt_remaining = null;
    target.txt_cash = null;
    target.txt_card = null;
    target.txt_cheque = null;
    target.img_cash = null;
    target.img_card_type = null;
    target.img_cheque = null;
    target.txt_tips = null;
    target.row_tips = null;
    target.row_service = null;
    target.row_card = null;
    target.row_sumup = null;
    target.img_sumup = null;
    target.txt_sumup = null;
    target.img_sumup_details = null;
    target.btn_reset = null;
    target.btn_complete = null;
    target.btn_done = null;

    // Listeners are removed through the stored views because the target's image fields were nulled
    // above.
    view7f0a01c8.setOnClickListener(null);
    view7f0a01c8 = null;
    view7f0a01c7.setOnClickListener(null);
    view7f0a01c7 = null;
    view7f0a01ca.setOnClickListener(null);
    view7f0a01ca = null;
  }
}
