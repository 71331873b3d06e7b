/*
 * Binds the view fields of Home to views found under a root view, and clears them again on unbind.
 * The constructor fills every field once per bind. unbind may be called once afterwards, and it
 * leaves Home without references to those views.
 */
package com.melterio.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melterio.R;

public class Home_ViewBinding implements Unbinder {
  private Home target;

  public Home_ViewBinding(Home target, View source) {
    this.target = target;

    // recycler_view_clock is the only optional view and stays null if the layout lacks it. Every
    // other lookup throws when its id is missing, and the quoted field text is used in that error.
    target.recycler_view_clock = Utils.findOptionalViewAsType(source, R.id.recycler_view_clock, "field 'recycler_view_clock'", RecyclerView.class);
    target.img_new = Utils.findRequiredViewAsType(source, R.id.img_new, "field 'img_new'", ImageView.class);
    target.img_orders = Utils.findRequiredViewAsType(source, R.id.img_orders, "field 'img_orders'", ImageView.class);
    target.img_inventory = Utils.findRequiredViewAsType(source, R.id.img_inventory, "field 'img_inventory'", ImageView.class);
    target.img_customers = Utils.findRequiredViewAsType(source, R.id.img_customers, "field 'img_customers'", ImageView.class);
    target.img_intelligence = Utils.findRequiredViewAsType(source, R.id.img_intelligence, "field 'img_intelligence'", ImageView.class);
    target.txt_notification = Utils.findRequiredViewAsType(source, R.id.txt_notification, "field 'txt_notification'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.btn_re_activate = Utils.findRequiredViewAsType(source, R.id.btn_re_activate, "field 'btn_re_activate'", Button.class);
    // The field txt_dev is bound to the view id dev, so the name and the id differ here.
    target.txt_dev = Utils.findRequiredViewAsType(source, R.id.dev, "field 'txt_dev'", TextView.class);
    target.ln_root = Utils.findRequiredViewAsType(source, R.id.ln_root, "field 'ln_root'", ConstraintLayout.class);
  }

  @Override
  public void unbind() {
    Home target = this.target;
    // target is cleared on the first call, so a second unbind throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field lets Home drop its view references once unbinding is done.
    target.recycler_view_clock = null;
    target.img_new = null;
    target.img_orders = null;
    target.img_inventory = null;
    target.img_customers = null;
    target.img_intelligence = null;
    target.txt_notification = null;
    target.toolbar = null;
    target.btn_re_activate = null;
    target.txt_dev = null;
    target.ln_root = null;
  }
}
