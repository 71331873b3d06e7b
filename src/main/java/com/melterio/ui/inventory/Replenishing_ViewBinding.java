/*
 * Connects a Replenishing instance to its layout: the constructor looks up three views under the
 * given source view and stores them in the target's fields, and unbind clears those fields and
 * drops its own reference to the target.
 */
package com.melterio.ui.inventory;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.melterio.R;

/**
 * Binds Replenishing's toolbar, tabs and pager; all three are required, so a layout lacking any of
 * them throws at bind time.
 */
public class Replenishing_ViewBinding implements Unbinder {
  private Replenishing target;

  public Replenishing_ViewBinding(Replenishing target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.tab_layout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tab_layout'", TabLayout.class);
    target.view_pager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'view_pager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    Replenishing target = this.target;
    // A second unbind finds the reference already null and throws, so each binding can be released
    // only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.tab_layout = null;
    target.view_pager = null;
  }
}
