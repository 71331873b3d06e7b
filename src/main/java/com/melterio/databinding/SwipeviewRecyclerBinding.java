/*
 * Gives typed access to the views of R.layout.swipeview_recycler. inflate builds the tree and
 * passes its root to bind. bind finds the SwipeRefreshLayout, the RecyclerView, the toolbar view
 * and txtNoData in that order, and wraps the toolbar view in an AppBarBinding. The first absent id
 * ends bind with a NullPointerException naming it, so a returned binding has every field set.
 */
package com.melterio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.melterio.R;

public final class SwipeviewRecyclerBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final SwipeRefreshLayout mySwipeRefreshLayout;

  @NonNull
  public final RecyclerView recycler;

  /**
   * Holds the AppBarBinding built from the view with id toolbar, not that view itself.
   */
  @NonNull
  public final AppBarBinding toolbar;

  @NonNull
  public final TextView txtNoData;

  private SwipeviewRecyclerBinding(@NonNull ConstraintLayout rootView,
      @NonNull SwipeRefreshLayout mySwipeRefreshLayout, @NonNull RecyclerView recycler,
      @NonNull AppBarBinding toolbar, @NonNull TextView txtNoData) {
    this.rootView = rootView;
    this.mySwipeRefreshLayout = mySwipeRefreshLayout;
    this.recycler = recycler;
    this.toolbar = toolbar;
    this.txtNoData = txtNoData;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SwipeviewRecyclerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SwipeviewRecyclerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, and attaching is done below. If attachToParent is true,
    // the root is added before bind runs, so it stays in parent even when bind throws.
    View root = inflater.inflate(R.layout.swipeview_recycler, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SwipeviewRecyclerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.mySwipeRefreshLayout;
      SwipeRefreshLayout mySwipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (mySwipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      // The toolbar is fetched as a plain View because it is wrapped below rather than stored. A
      // missing toolbar is still reported by its own id.
      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // AppBarBinding.bind runs before txtNoData is checked. Any exception it throws leaves this
      // method before the last lookup.
      AppBarBinding binding_toolbar = AppBarBinding.bind(toolbar);

      id = R.id.txtNoData;
      TextView txtNoData = ViewBindings.findChildViewById(rootView, id);
      if (txtNoData == null) {
        break missingId;
      }

      // The cast needs rootView itself to be a ConstraintLayout. Any other root type throws
      // ClassCastException here, after every lookup has succeeded.
      return new SwipeviewRecyclerBinding((ConstraintLayout) rootView, mySwipeRefreshLayout,
          recycler, binding_toolbar, txtNoData);
    }
    // Reached only through a break, so id still holds the failing lookup's id. For example, when
    // mySwipeRefreshLayout is found but recycler is not, id is R.id.recycler.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
