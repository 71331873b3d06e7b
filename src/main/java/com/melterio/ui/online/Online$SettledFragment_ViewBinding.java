/*
 * Wires an Online.SettledFragment to its views. The constructor finds recycler_view and
 * grp_no_orders in the given root by id, checks their types and stores them in the fragment's
 * fields. unbind sets both fields back to null.
 */
package com.melterio.ui.online;

import android.view.View;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melterio.R;

public class Online$SettledFragment_ViewBinding implements Unbinder {
  private Online.SettledFragment target;

  public Online$SettledFragment_ViewBinding(Online.SettledFragment target, View source) {
    this.target = target;

    target.recycler_view = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recycler_view'", RecyclerView.class);
    target.grp_no_orders = Utils.findRequiredViewAsType(source, R.id.grp_no_orders, "field 'grp_no_orders'", Group.class);
  }

  @Override
  public void unbind() {
    Online.SettledFragment target = this.target;
    // The first unbind clears target, so a second call fails here instead of quietly doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recycler_view = null;
    target.grp_no_orders = null;
  }
}
