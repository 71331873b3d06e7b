/*
 * Holds direct references to the views in the order_closed_layout resource that this class looks
 * up by id, so callers can use them without repeated lookups. Control enters through inflate,
 * which creates the view tree, or through bind, which takes an existing tree. Both paths end in
 * bind, which resolves each id in a fixed order and passes every result to the private constructor
 * in one call. A binding is therefore either fully populated or never created, because the first
 * id that cannot be found aborts with an exception naming it. The toolbar is resolved to its own
 * AppBarBinding rather than kept as a raw view.
 */
package com.melterio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.melterio.R;

/**
 * A view binding class for the layout file R.layout.order_closed_layout.
 * To use this class, call the {@link #inflate} or {@link #bind} methods.
 */
public final class OrderClosedLayoutBinding {
  /**
   * Root of the bound tree, kept private and exposed only through getRoot; it is always the object
   * passed to bind, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Looked up as a TextView, so only TextView methods are available on it without a further cast.
   */
  @NonNull
  public final TextView chipStatus;

  /**
   * grpService, grpTips and grpType are ConstraintLayout Group helpers; changing a Group's
   * visibility applies it to every view the Group references in the layout, so these are the
   * handles for showing or hiding several views at once.
   */
  @NonNull
  public final Group grpService;

  @NonNull
  public final Group grpTips;

  @NonNull
  public final Group grpType;

  /**
   * guideline1 to guideline3 are ConstraintLayout Guidelines: they draw nothing and only act as
   * positioning anchors, so moving one shifts every view constrained to it.
   */
  @NonNull
  public final Guideline guideline1;

  @NonNull
  public final Guideline guideline2;

  @NonNull
  public final Guideline guideline3;

  @NonNull
  public final ImageView imgPaid;

  @NonNull
  public final TextView lblCard;

  @NonNull
  public final TextView lblCash;

  @NonNull
  public final TextView lblCheque;

  @NonNull
  public final TextView lblCompleted;

  @NonNull
  public final TextView lblCompletedBy;

  @NonNull
  public final TextView lblCreated;

  @NonNull
  public final TextView lblCreatedBy;

  @NonNull
  public final TextView lblDiscount;

  @NonNull
  public final TextView lblItems;

  @NonNull
  public final TextView lblLines;

  @NonNull
  public final TextView lblName;

  @NonNull
  public final TextView lblPeople;

  @NonNull
  public final TextView lblServiceCharge;

  @NonNull
  public final TextView lblSubTotal;

  @NonNull
  public final TextView lblTable;

  @NonNull
  public final TextView lblTax;

  @NonNull
  public final TextView lblTips;

  @NonNull
  public final TextView lblTotal;

  @NonNull
  public final TextView lblType;

  @NonNull
  public final LinearLayout lnOrderInfo;

  /**
   * Bound only as a view; nothing here sets an adapter or layout manager, so the caller must
   * supply both before the list can show rows.
   */
  @NonNull
  public final RecyclerView recycler;

  /**
   * Typed as a plain View, so any view class at this id satisfies the lookup.
   */
  @NonNull
  public final View seperator;

  /**
   * Holds a nested binding built from the view at R.id.toolbar, so the toolbar's children are
   * reached through its fields; this class keeps no separate reference to the toolbar view itself.
   */
  @NonNull
  public final AppBarBinding toolbar;

  @NonNull
  public final TextView txtCard;

  @NonNull
  public final TextView txtCash;

  @NonNull
  public final TextView txtCheque;

  @NonNull
  public final TextView txtCompleted;

  @NonNull
  public final TextView txtCompletedBy;

  @NonNull
  public final TextView txtCreated;

  @NonNull
  public final TextView txtCreatedBy;

  @NonNull
  public final TextView txtDiscount;

  @NonNull
  public final TextView txtItems;

  @NonNull
  public final TextView txtLines;

  @NonNull
  public final TextView txtName;

  @NonNull
  public final TextView txtPeople;

  @NonNull
  public final TextView txtServiceCharge;

  @NonNull
  public final TextView txtSubTotal;

  @NonNull
  public final TextView txtTable;

  @NonNull
  public final TextView txtTax;

  @NonNull
  public final TextView txtTips;

  @NonNull
  public final TextView txtTotal;

  @NonNull
  public final TextView txtType;

  @NonNull
  public final TextView txtUpdated;

  /**
   * Only bind calls this constructor, and only after every lookup has succeeded, so no argument is
   * null when it runs. The positional list must match the order in bind's call exactly, and
   * because most arguments share the TextView type, a swapped pair would still compile.
   */
  private OrderClosedLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView chipStatus, @NonNull Group grpService, @NonNull Group grpTips,
      @NonNull Group grpType, @NonNull Guideline guideline1, @NonNull Guideline guideline2,
      @NonNull Guideline guideline3, @NonNull ImageView imgPaid, @NonNull TextView lblCard,
      @NonNull TextView lblCash, @NonNull TextView lblCheque, @NonNull TextView lblCompleted,
      @NonNull TextView lblCompletedBy, @NonNull TextView lblCreated, @NonNull TextView lblCreatedBy,
      @NonNull TextView lblDiscount, @NonNull TextView lblItems, @NonNull TextView lblLines,
      @NonNull TextView lblName, @NonNull TextView lblPeople, @NonNull TextView lblServiceCharge,
      @NonNull TextView lblSubTotal, @NonNull TextView lblTable, @NonNull TextView lblTax,
      @NonNull TextView lblTips, @NonNull TextView lblTotal, @NonNull TextView lblType,
      @NonNull LinearLayout lnOrderInfo, @NonNull RecyclerView recycler, @NonNull View seperator,
      @NonNull AppBarBinding toolbar, @NonNull TextView txtCard, @NonNull TextView txtCash,
      @NonNull TextView txtCheque, @NonNull TextView txtCompleted, @NonNull TextView txtCompletedBy,
      @NonNull TextView txtCreated, @NonNull TextView txtCreatedBy, @NonNull TextView txtDiscount,
      @NonNull TextView txtItems, @NonNull TextView txtLines, @NonNull TextView txtName,
      @NonNull TextView txtPeople, @NonNull TextView txtServiceCharge, @NonNull TextView txtSubTotal,
      @NonNull TextView txtTable, @NonNull TextView txtTax, @NonNull TextView txtTips,
      @NonNull TextView txtTotal, @NonNull TextView txtType, @NonNull TextView txtUpdated) {
    this.rootView = rootView;
    this.chipStatus = chipStatus;
    this.grpService = grpService;
    this.grpTips = grpTips;
    this.grpType = grpType;
    this.guideline1 = guideline1;
    this.guideline2 = guideline2;
    this.guideline3 = guideline3;
    this.imgPaid = imgPaid;
    this.lblCard = lblCard;
    this.lblCash = lblCash;
    this.lblCheque = lblCheque;
    this.lblCompleted = lblCompleted;
    this.lblCompletedBy = lblCompletedBy;
    this.lblCreated = lblCreated;
    this.lblCreatedBy = lblCreatedBy;
    this.lblDiscount = lblDiscount;
    this.lblItems = lblItems;
    this.lblLines = lblLines;
    this.lblName = lblName;
    this.lblPeople = lblPeople;
    this.lblServiceCharge = lblServiceCharge;
    this.lblSubTotal = lblSubTotal;
    this.lblTable = lblTable;
    this.lblTax = lblTax;
    this.lblTips = lblTips;
    this.lblTotal = lblTotal;
    this.lblType = lblType;
    this.lnOrderInfo = lnOrderInfo;
    this.recycler = recycler;
    this.seperator = seperator;
    this.toolbar = toolbar;
    this.txtCard = txtCard;
    this.txtCash = txtCash;
    this.txtCheque = txtCheque;
    this.txtCompleted = txtCompleted;
    this.txtCompletedBy = txtCompletedBy;
    this.txtCreated = txtCreated;
    this.txtCreatedBy = txtCreatedBy;
    this.txtDiscount = txtDiscount;
    this.txtItems = txtItems;
    this.txtLines = txtLines;
    this.txtName = txtName;
    this.txtPeople = txtPeople;
    this.txtServiceCharge = txtServiceCharge;
    this.txtSubTotal = txtSubTotal;
    this.txtTable = txtTable;
    this.txtTax = txtTax;
    this.txtTips = txtTips;
    this.txtTotal = txtTotal;
    this.txtType = txtType;
    this.txtUpdated = txtUpdated;
  }

  /**
   * This is the view to place on screen; every bound field is a descendant of it.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout attributes get no parent to resolve against and
   * nothing is attached.
   */
  @NonNull
  public static OrderClosedLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent; with a null parent the addView call below
   * throws NullPointerException.
   */
  @NonNull
  public static OrderClosedLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here: a given parent only supplies layout params for the root,
    // and attaching is done by the explicit addView below, so root is the inflated layout rather
    // than the parent.
    View root = inflater.inflate(R.layout.order_closed_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so if an id is missing the exception is thrown while the view
    // is already added to parent.
    return bind(root);
  }

  /**
   * Works on any view tree, not only one from inflate, as long as the root is a ConstraintLayout
   * and every id below is found among its descendants; findChildViewById does not match the root
   * itself.
   */
  @NonNull
  public static OrderClosedLayoutBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, when the block is left early, it still holds the id that
    // failed and the error message can name it.
    int id;
    // Labeled block used as a forward jump: every break lands after the block at the throw, and
    // only the return inside it leaves bind normally. Lookups run in alphabetical field order, so
    // the first absent id in that order is the one reported; if both lblTips and txtTips were
    // absent, the message would name lblTips because it is checked earlier.
    missingId: {
      id = R.id.chipStatus;
      // The result type is inferred from the variable, so a view of another class at this id
      // throws ClassCastException at this assignment instead of reaching the missing-view message.
      TextView chipStatus = ViewBindings.findChildViewById(rootView, id);
      if (chipStatus == null) {
        break missingId;
      }

      id = R.id.grpService;
      Group grpService = ViewBindings.findChildViewById(rootView, id);
      if (grpService == null) {
        break missingId;
      }

      id = R.id.grpTips;
      Group grpTips = ViewBindings.findChildViewById(rootView, id);
      if (grpTips == null) {
        break missingId;
      }

      id = R.id.grpType;
      Group grpType = ViewBindings.findChildViewById(rootView, id);
      if (grpType == null) {
        break missingId;
      }

      id = R.id.guideline1;
      Guideline guideline1 = ViewBindings.findChildViewById(rootView, id);
      if (guideline1 == null) {
        break missingId;
      }

      id = R.id.guideline2;
      Guideline guideline2 = ViewBindings.findChildViewById(rootView, id);
      if (guideline2 == null) {
        break missingId;
      }

      id = R.id.guideline3;
      Guideline guideline3 = ViewBindings.findChildViewById(rootView, id);
      if (guideline3 == null) {
        break missingId;
      }

      id = R.id.imgPaid;
      ImageView imgPaid = ViewBindings.findChildViewById(rootView, id);
      if (imgPaid == null) {
        break missingId;
      }

      id = R.id.lblCard;
      TextView lblCard = ViewBindings.findChildViewById(rootView, id);
      if (lblCard == null) {
        break missingId;
      }

      id = R.id.lblCash;
      TextView lblCash = ViewBindings.findChildViewById(rootView, id);
      if (lblCash == null) {
        break missingId;
      }

      id = R.id.lblCheque;
      TextView lblCheque = ViewBindings.findChildViewById(rootView, id);
      if (lblCheque == null) {
        break missingId;
      }

      id = R.id.lblCompleted;
      TextView lblCompleted = ViewBindings.findChildViewById(rootView, id);
      if (lblCompleted == null) {
        break missingId;
      }

      id = R.id.lblCompletedBy;
      TextView lblCompletedBy = ViewBindings.findChildViewById(rootView, id);
      if (lblCompletedBy == null) {
        break missingId;
      }

      id = R.id.lblCreated;
      TextView lblCreated = ViewBindings.findChildViewById(rootView, id);
      if (lblCreated == null) {
        break missingId;
      }

      id = R.id.lblCreatedBy;
      TextView lblCreatedBy = ViewBindings.findChildViewById(rootView, id);
      if (lblCreatedBy == null) {
        break missingId;
      }

      id = R.id.lblDiscount;
      TextView lblDiscount = ViewBindings.findChildViewById(rootView, id);
      if (lblDiscount == null) {
        break missingId;
      }

      id = R.id.lblItems;
      TextView lblItems = ViewBindings.findChildViewById(rootView, id);
      if (lblItems == null) {
        break missingId;
      }

      id = R.id.lblLines;
      TextView lblLines = ViewBindings.findChildViewById(rootView, id);
      if (lblLines == null) {
        break missingId;
      }

      id = R.id.lblName;
      TextView lblName = ViewBindings.findChildViewById(rootView, id);
      if (lblName == null) {
        break missingId;
      }

      id = R.id.lblPeople;
      TextView lblPeople = ViewBindings.findChildViewById(rootView, id);
      if (lblPeople == null) {
        break missingId;
      }

      id = R.id.lblServiceCharge;
      TextView lblServiceCharge = ViewBindings.findChildViewById(rootView, id);
      if (lblServiceCharge == null) {
        break missingId;
      }

      id = R.id.lblSubTotal;
      TextView lblSubTotal = ViewBindings.findChildViewById(rootView, id);
      if (lblSubTotal == null) {
        break missingId;
      }

      id = R.id.lblTable;
      TextView lblTable = ViewBindings.findChildViewById(rootView, id);
      if (lblTable == null) {
        break missingId;
      }

      id = R.id.lblTax;
      TextView lblTax = ViewBindings.findChildViewById(rootView, id);
      if (lblTax == null) {
        break missingId;
      }

      id = R.id.lblTips;
      TextView lblTips = ViewBindings.findChildViewById(rootView, id);
      if (lblTips == null) {
        break missingId;
      }

      id = R.id.lblTotal;
      TextView lblTotal = ViewBindings.findChildViewById(rootView, id);
      if (lblTotal == null) {
        break missingId;
      }

      id = R.id.lblType;
      TextView lblType = ViewBindings.findChildViewById(rootView, id);
      if (lblType == null) {
        break missingId;
      }

      id = R.id.lnOrderInfo;
      LinearLayout lnOrderInfo = ViewBindings.findChildViewById(rootView, id);
      if (lnOrderInfo == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.seperator;
      View seperator = ViewBindings.findChildViewById(rootView, id);
      if (seperator == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Looked up as a plain View because it is not stored itself; it only serves as the root
      // handed to AppBarBinding.bind.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Binds the toolbar's own children before the remaining lookups; any exception from
      // AppBarBinding.bind leaves this method directly, without going through the missing-view
      // message below.
      AppBarBinding binding_toolbar = AppBarBinding.bind(toolbar);

      id = R.id.txtCard;
      TextView txtCard = ViewBindings.findChildViewById(rootView, id);
      if (txtCard == null) {
        break missingId;
      }

      id = R.id.txtCash;
      TextView txtCash = ViewBindings.findChildViewById(rootView, id);
      if (txtCash == null) {
        break missingId;
      }

      id = R.id.txtCheque;
      TextView txtCheque = ViewBindings.findChildViewById(rootView, id);
      if (txtCheque == null) {
        break missingId;
      }

      id = R.id.txtCompleted;
      TextView txtCompleted = ViewBindings.findChildViewById(rootView, id);
      if (txtCompleted == null) {
        break missingId;
      }

      id = R.id.txtCompletedBy;
      TextView txtCompletedBy = ViewBindings.findChildViewById(rootView, id);
      if (txtCompletedBy == null) {
        break missingId;
      }

      id = R.id.txtCreated;
      TextView txtCreated = ViewBindings.findChildViewById(rootView, id);
      if (txtCreated == null) {
        break missingId;
      }

      id = R.id.txtCreatedBy;
      TextView txtCreatedBy = ViewBindings.findChildViewById(rootView, id);
      if (txtCreatedBy == null) {
        break missingId;
      }

      id = R.id.txtDiscount;
      TextView txtDiscount = ViewBindings.findChildViewById(rootView, id);
      if (txtDiscount == null) {
        break missingId;
      }

      id = R.id.txtItems;
      TextView txtItems = ViewBindings.findChildViewById(rootView, id);
      if (txtItems == null) {
        break missingId;
      }

      id = R.id.txtLines;
      TextView txtLines = ViewBindings.findChildViewById(rootView, id);
      if (txtLines == null) {
        break missingId;
      }

      id = R.id.txtName;
      TextView txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      id = R.id.txtPeople;
      TextView txtPeople = ViewBindings.findChildViewById(rootView, id);
      if (txtPeople == null) {
        break missingId;
      }

      id = R.id.txtServiceCharge;
      TextView txtServiceCharge = ViewBindings.findChildViewById(rootView, id);
      if (txtServiceCharge == null) {
        break missingId;
      }

      id = R.id.txtSubTotal;
      TextView txtSubTotal = ViewBindings.findChildViewById(rootView, id);
      if (txtSubTotal == null) {
        break missingId;
      }

      id = R.id.txtTable;
      TextView txtTable = ViewBindings.findChildViewById(rootView, id);
      if (txtTable == null) {
        break missingId;
      }

      id = R.id.txtTax;
      TextView txtTax = ViewBindings.findChildViewById(rootView, id);
      if (txtTax == null) {
        break missingId;
      }

      id = R.id.txtTips;
      TextView txtTips = ViewBindings.findChildViewById(rootView, id);
      if (txtTips == null) {
        break missingId;
      }

      id = R.id.txtTotal;
      TextView txtTotal = ViewBindings.findChildViewById(rootView, id);
      if (txtTotal == null) {
        break missingId;
      }

      id = R.id.txtType;
      TextView txtType = ViewBindings.findChildViewById(rootView, id);
      if (txtType == null) {
        break missingId;
      }

      // Last lookup; if it succeeds, every local passed to the constructor is non-null.
      id = R.id.txtUpdated;
      TextView txtUpdated = ViewBindings.findChildViewById(rootView, id);
      if (txtUpdated == null) {
        break missingId;
      }

      // The cast is the only check on the root's type and runs after all lookups, so a root of
      // another class with every id present fails here with ClassCastException rather than with
      // the message below.
      return new OrderClosedLayoutBinding((ConstraintLayout) rootView, chipStatus, grpService,
          grpTips, grpType, guideline1, guideline2, guideline3, imgPaid, lblCard, lblCash,
          lblCheque, lblCompleted, lblCompletedBy, lblCreated, lblCreatedBy, lblDiscount, lblItems,
          lblLines, lblName, lblPeople, lblServiceCharge, lblSubTotal, lblTable, lblTax, lblTips,
          lblTotal, lblType, lnOrderInfo, recycler, seperator, binding_toolbar, txtCard, txtCash,
          txtCheque, txtCompleted, txtCompletedBy, txtCreated, txtCreatedBy, txtDiscount, txtItems,
          txtLines, txtName, txtPeople, txtServiceCharge, txtSubTotal, txtTable, txtTax, txtTips,
          txtTotal, txtType, txtUpdated);
    }
    // Reached only through a break. getResourceName returns the full name in package:type/entry
    // form, so a missing lblTax is reported as its package followed by :id/lblTax.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as NullPointerException, so callers catching failures from bind must
    // handle that type as well as ClassCastException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
