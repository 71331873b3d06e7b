/*
 * Connects an AuditLogs screen's toolbar and recycler_view fields to required views under a source
 * view, failing if either is missing, and unbind nulls both fields.
 */
package com.melterio.ui.setting;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melterio.R;

public class AuditLogs_ViewBinding implements Unbinder {
  private AuditLogs target;

  public AuditLogs_ViewBinding(AuditLogs target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.recycler_view = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recycler_view'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    AuditLogs target = this.target;
    // A second unbind throws because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.recycler_view = null;
  }
}
