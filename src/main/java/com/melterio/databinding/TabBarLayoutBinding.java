/*
 * Wraps the views of the tab_bar_layout layout so callers reach its tab strip, toolbar and pager
 * as typed fields instead of looking each one up by ID. Callers either inflate the layout through
 * one of the inflate overloads or pass an already inflated root to bind, and both paths end in
 * bind. bind finds each required child and fails at once if any is absent. The toolbar is itself
 * wrapped in an AppBarBinding built from the toolbar view it finds.
 */
package com.melterio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melterio.R;

public final class TabBarLayoutBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout lnRoot;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final AppBarBinding toolbar;

  @NonNull
  public final ViewPager viewPager;

  private TabBarLayoutBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout lnRoot,
      @NonNull TabLayout tabLayout, @NonNull AppBarBinding toolbar, @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.lnRoot = lnRoot;
    this.tabLayout = tabLayout;
    this.toolbar = toolbar;
    this.viewPager = viewPager;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TabBarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TabBarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false and adds the root by hand afterwards, so bind always
    // receives the layout's own root rather than the parent. parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.tab_bar_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TabBarLayoutBinding bind(@NonNull View rootView) {
    // id holds the view currently looked up, so a missing one can be named in the error
    int id;
    // Breaking out of this labelled block skips the constructor call and falls through to the
    // error below, so the exception names the first child that was not found.
    missingId: {
      // The root is cast to LinearLayout, so a root of any other type throws ClassCastException
      // before any child is looked up.
      LinearLayout lnRoot = (LinearLayout) rootView;

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      AppBarBinding binding_toolbar = AppBarBinding.bind(toolbar);

      id = R.id.view_pager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      return new TabBarLayoutBinding((LinearLayout) rootView, lnRoot, tabLayout, binding_toolbar,
          viewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
