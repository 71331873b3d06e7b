/*
 * Binds the six view fields of Split to the views with the matching ids under the given root;
 * findRequiredViewAsType fails when a view is missing or has the wrong type. unbind nulls those
 * fields and the target reference.
 */
package com.melterio.ui.orders;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melterio.R;

public class Split_ViewBinding implements Unbinder {
  private Split target;

  public Split_ViewBinding(Split target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.list_order = Utils.findRequiredViewAsType(source, R.id.list_order, "field 'list_order'", ListView.class);
    target.list_bills = Utils.findRequiredViewAsType(source, R.id.list_payments, "field 'list_bills'", ListView.class);
    target.txt_bill_count = Utils.findRequiredViewAsType(source, R.id.txt_bill_count, "field 'txt_bill_count'", TextView.class);
    target.img_assign = Utils.findRequiredViewAsType(source, R.id.img_assign, "field 'img_assign'", ImageView.class);
    target.img_dissociate = Utils.findRequiredViewAsType(source, R.id.img_dissociate, "field 'img_dissociate'", ImageView.class);
  }

  @Override
  public void unbind() {
    Split target = this.target;
    // A second unbind call throws, because the first one cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.list_order = null;
    target.list_bills = null;
    target.txt_bill_count = null;
    target.img_assign = null;
    target.img_dissociate = null;
  }
}
