/*
 * Connects the new-order screen's fields to views found under a root view, and releases them on
 * unbind. Most views are looked up as required, so a missing id or wrong view class throws during
 * binding. Four are optional: the inventory name, profile icon, slider menu list and current
 * category. Those stay null when the layout lacks them, so code that uses them must allow for
 * null. unbind clears the stored target first, then sets every bound field to null.
 */
package com.melterio.ui.orders;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melterio.R;

/**
 * Holds the screen until unbind. A null value means the bindings were already released.
 */
public class NewOrder_ViewBinding implements Unbinder {
  private NewOrder target;

  /**
   * The toolbar is the androidx Toolbar class, so the view with that id must be an androidx
   * Toolbar or a subclass, or the type check fails.
   */
  public NewOrder_ViewBinding(NewOrder target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.btn_print = Utils.findRequiredViewAsType(source, R.id.btn_print, "field 'btn_print'", Button.class);
    target.btn_tender = Utils.findRequiredViewAsType(source, R.id.btn_tender, "field 'btn_tender'", Button.class);
    // Through the current-category line, the optional lookup returns null instead of throwing when
    // the id is absent from the layout.
    target.txt_inventory_name = Utils.findOptionalViewAsType(source, R.id.txt_inventory_name, "field 'txt_inventory_name'", TextView.class);
    target.img_profile_icon = Utils.findOptionalViewAsType(source, R.id.img_profile_icon, "field 'img_profile_icon'", ImageView.class);
    target.list_slidermenu = Utils.findOptionalViewAsType(source, R.id.list_slidermenu, "field 'list_slidermenu'", ListView.class);
    target.txt_current_category = Utils.findOptionalViewAsType(source, R.id.txt_current_category, "field 'txt_current_category'", TextView.class);
    // From here on the lookups are required again: the table, people, name and totals views must
    // all exist in every layout this screen is bound to.
    target.lbl_table = Utils.findRequiredViewAsType(source, R.id.lbl_table, "field 'lbl_table'", TextView.class);
    target.lbl_people = Utils.findRequiredViewAsType(source, R.id.lbl_people, "field 'lbl_people'", TextView.class);
    target.lbl_name = Utils.findRequiredViewAsType(source, R.id.lbl_name, "field 'lbl_name'", TextView.class);
    target.txt_table = Utils.findRequiredViewAsType(source, R.id.txt_table, "field 'txt_table'", TextView.class);
    target.txt_people = Utils.findRequiredViewAsType(source, R.id.txt_people, "field 'txt_people'", TextView.class);
    target.txt_name = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'txt_name'", TextView.class);
    target.txt_sub_total = Utils.findRequiredViewAsType(source, R.id.txt_sub_total, "field 'txt_sub_total'", TextView.class);
    target.txt_discount = Utils.findRequiredViewAsType(source, R.id.txt_discount, "field 'txt_discount'", TextView.class);
    target.lbl_discount = Utils.findRequiredViewAsType(source, R.id.lbl_discount, "field 'lbl_discount'", TextView.class);
    target.txt_service = Utils.findRequiredViewAsType(source, R.id.txt_service, "field 'txt_service'", TextView.class);
    target.lbl_tax = Utils.findRequiredViewAsType(source, R.id.lbl_tax, "field 'lbl_tax'", TextView.class);
    target.txt_tax = Utils.findRequiredViewAsType(source, R.id.txt_tax, "field 'txt_tax'", TextView.class);
    target.txt_total = Utils.findRequiredViewAsType(source, R.id.txt_total, "field 'txt_total'", TextView.class);
    // row_service is bound as a TableRow, separate from txt_service.
    target.row_service = Utils.findRequiredViewAsType(source, R.id.row_service, "field 'row_service'", TableRow.class);
  }

  @Override
  public void unbind() {
    // Reading and clearing this.target before touching fields makes a second unbind throw instead
    // of nulling the fields twice.
    NewOrder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set by the constructor is nulled here, including the optional ones, so no view
    // reference outlives the binding.
    target.toolbar = null;
    target.btn_print = null;
    target.btn_tender = null;
    target.txt_inventory_name = null;
    target.img_profile_icon = null;
    target.list_slidermenu = null;
    target.txt_current_category = null;
    target.lbl_table = null;
    target.lbl_people = null;
    target.lbl_name = null;
    target.txt_table = null;
    target.txt_people = null;
    target.txt_name = null;
    target.txt_sub_total = null;
    target.txt_discount = null;
    target.lbl_discount = null;
    target.txt_service = null;
    target.lbl_tax = null;
    target.txt_tax = null;
    target.txt_total = null;
    target.row_service = null;
  }
}
