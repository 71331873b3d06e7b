/*
 * Gives typed access to every required view of R.layout.sync. inflate builds the tree from that
 * layout and passes its root to bind. bind looks up fifty-five views one after another and wraps
 * the view with id toolbar in an AppBarBinding. The lookups run in the same order as the fields,
 * so when several ids are absent only the first in that order is reported, through a
 * NullPointerException built from its resource name. The private constructor is called only from
 * bind, so every instance holds all fifty-five references plus the root, none null and none
 * reassignable.
 */
package com.melterio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melterio.R;

public final class SyncBinding {
  /**
   * The root handed to bind, cast to ConstraintLayout. Every other field was looked up under it,
   * and getRoot exposes it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Checked first in bind, so a layout missing only this id fails on R.id.action_generate.
   */
  @NonNull
  public final FloatingActionButton actionGenerate;

  /**
   * Eight ConstraintLayout Group helpers. Each is found by id like any view, and a Group's
   * visibility applies to the views it references in the layout.
   */
  @NonNull
  public final Group groupFooter;

  @NonNull
  public final Group groupHeader;

  @NonNull
  public final Group groupLogo;

  @NonNull
  public final Group groupLoyalty;

  @NonNull
  public final Group groupTax1;

  @NonNull
  public final Group groupTax2;

  @NonNull
  public final Group groupTax3;

  @NonNull
  public final Group groupTax4;

  /**
   * Guidelines are required like every other field, so deleting one from the layout makes bind
   * throw on its id.
   */
  @NonNull
  public final Guideline guideline10;

  @NonNull
  public final Guideline guideline7;

  @NonNull
  public final Guideline guideline8;

  @NonNull
  public final Guideline guideline9;

  /**
   * Both image ids are checked right after the guidelines. If either is missing, bind fails before
   * any TextView is looked up.
   */
  @NonNull
  public final ImageView imgOutlet;

  @NonNull
  public final ImageView imgReceiptLogo;

  /**
   * The lbl fields are nineteen TextViews checked in alphabetical field order, from lbl_categories
   * to lbl_tax4. All of them come ahead of toolbar and every txt field.
   */
  @NonNull
  public final TextView lblCategories;

  @NonNull
  public final TextView lblCustomers;

  @NonNull
  public final TextView lblDiscounts;

  @NonNull
  public final TextView lblEmail;

  @NonNull
  public final TextView lblEmployees;

  @NonNull
  public final TextView lblFooter;

  @NonNull
  public final TextView lblHeader;

  @NonNull
  public final TextView lblInventory;

  @NonNull
  public final TextView lblItemsComposite;

  @NonNull
  public final TextView lblModifiers;

  @NonNull
  public final TextView lblName;

  @NonNull
  public final TextView lblOffers;

  @NonNull
  public final TextView lblOrders;

  @NonNull
  public final TextView lblReceiptLogo;

  @NonNull
  public final TextView lblRegister;

  @NonNull
  public final TextView lblTax1;

  @NonNull
  public final TextView lblTax2;

  @NonNull
  public final TextView lblTax3;

  @NonNull
  public final TextView lblTax4;

  /**
   * Holds the binding built from the view with id toolbar, not the raw view.
   */
  @NonNull
  public final AppBarBinding toolbar;

  /**
   * Twenty TextViews, checked last, from txt_address to txt_tax4. Each comes after toolbar, so a
   * missing txt id is reported only once AppBarBinding.bind has returned.
   */
  @NonNull
  public final TextView txtAddress;

  @NonNull
  public final TextView txtCategories;

  @NonNull
  public final TextView txtCustomers;

  @NonNull
  public final TextView txtDiscounts;

  @NonNull
  public final TextView txtEmail;

  @NonNull
  public final TextView txtEmployees;

  @NonNull
  public final TextView txtFooter;

  @NonNull
  public final TextView txtHeader;

  @NonNull
  public final TextView txtInventory;

  @NonNull
  public final TextView txtItemsComposite;

  @NonNull
  public final TextView txtModifiers;

  @NonNull
  public final TextView txtName;

  @NonNull
  public final TextView txtOffers;

  @NonNull
  public final TextView txtOrders;

  @NonNull
  public final TextView txtOutlet;

  @NonNull
  public final TextView txtRegister;

  @NonNull
  public final TextView txtTax1;

  @NonNull
  public final TextView txtTax2;

  @NonNull
  public final TextView txtTax3;

  @NonNull
  public final TextView txtTax4;

  /**
   * Takes the fifty-six references in field order and only stores them. All lookups and null
   * checks happen in bind before this runs.
   */
  private SyncBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton actionGenerate, @NonNull Group groupFooter,
      @NonNull Group groupHeader, @NonNull Group groupLogo, @NonNull Group groupLoyalty,
      @NonNull Group groupTax1, @NonNull Group groupTax2, @NonNull Group groupTax3,
      @NonNull Group groupTax4, @NonNull Guideline guideline10, @NonNull Guideline guideline7,
      @NonNull Guideline guideline8, @NonNull Guideline guideline9, @NonNull ImageView imgOutlet,
      @NonNull ImageView imgReceiptLogo, @NonNull TextView lblCategories,
      @NonNull TextView lblCustomers, @NonNull TextView lblDiscounts, @NonNull TextView lblEmail,
      @NonNull TextView lblEmployees, @NonNull TextView lblFooter, @NonNull TextView lblHeader,
      @NonNull TextView lblInventory, @NonNull TextView lblItemsComposite,
      @NonNull TextView lblModifiers, @NonNull TextView lblName, @NonNull TextView lblOffers,
      @NonNull TextView lblOrders, @NonNull TextView lblReceiptLogo, @NonNull TextView lblRegister,
      @NonNull TextView lblTax1, @NonNull TextView lblTax2, @NonNull TextView lblTax3,
      @NonNull TextView lblTax4, @NonNull AppBarBinding toolbar, @NonNull TextView txtAddress,
      @NonNull TextView txtCategories, @NonNull TextView txtCustomers,
      @NonNull TextView txtDiscounts, @NonNull TextView txtEmail, @NonNull TextView txtEmployees,
      @NonNull TextView txtFooter, @NonNull TextView txtHeader, @NonNull TextView txtInventory,
      @NonNull TextView txtItemsComposite, @NonNull TextView txtModifiers, @NonNull TextView txtName,
      @NonNull TextView txtOffers, @NonNull TextView txtOrders, @NonNull TextView txtOutlet,
      @NonNull TextView txtRegister, @NonNull TextView txtTax1, @NonNull TextView txtTax2,
      @NonNull TextView txtTax3, @NonNull TextView txtTax4) {
    this.rootView = rootView;
    this.actionGenerate = actionGenerate;
    this.groupFooter = groupFooter;
    this.groupHeader = groupHeader;
    this.groupLogo = groupLogo;
    this.groupLoyalty = groupLoyalty;
    this.groupTax1 = groupTax1;
    this.groupTax2 = groupTax2;
    this.groupTax3 = groupTax3;
    this.groupTax4 = groupTax4;
    this.guideline10 = guideline10;
    this.guideline7 = guideline7;
    this.guideline8 = guideline8;
    this.guideline9 = guideline9;
    this.imgOutlet = imgOutlet;
    this.imgReceiptLogo = imgReceiptLogo;
    this.lblCategories = lblCategories;
    this.lblCustomers = lblCustomers;
    this.lblDiscounts = lblDiscounts;
    this.lblEmail = lblEmail;
    this.lblEmployees = lblEmployees;
    this.lblFooter = lblFooter;
    this.lblHeader = lblHeader;
    this.lblInventory = lblInventory;
    this.lblItemsComposite = lblItemsComposite;
    this.lblModifiers = lblModifiers;
    this.lblName = lblName;
    this.lblOffers = lblOffers;
    this.lblOrders = lblOrders;
    this.lblReceiptLogo = lblReceiptLogo;
    this.lblRegister = lblRegister;
    this.lblTax1 = lblTax1;
    this.lblTax2 = lblTax2;
    this.lblTax3 = lblTax3;
    this.lblTax4 = lblTax4;
    this.toolbar = toolbar;
    this.txtAddress = txtAddress;
    this.txtCategories = txtCategories;
    this.txtCustomers = txtCustomers;
    this.txtDiscounts = txtDiscounts;
    this.txtEmail = txtEmail;
    this.txtEmployees = txtEmployees;
    this.txtFooter = txtFooter;
    this.txtHeader = txtHeader;
    this.txtInventory = txtInventory;
    this.txtItemsComposite = txtItemsComposite;
    this.txtModifiers = txtModifiers;
    this.txtName = txtName;
    this.txtOffers = txtOffers;
    this.txtOrders = txtOrders;
    this.txtOutlet = txtOutlet;
    this.txtRegister = txtRegister;
    this.txtTax1 = txtTax1;
    this.txtTax2 = txtTax2;
    this.txtTax3 = txtTax3;
    this.txtTax4 = txtTax4;
  }

  /**
   * Returns the same root that bind received, so adding it to a parent shows the views these
   * fields point at.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and without attaching. The root then gets no layout
   * params from a parent until a caller adds it somewhere.
   */
  @NonNull
  public static SyncBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SyncBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent goes to the inflater only so the root's layout attributes are resolved against
    // it. attachToRoot is always false and attaching is done below, so attachToParent true with a
    // null parent throws at addView.
    View root = inflater.inflate(R.layout.sync, parent, false);
    if (attachToParent) {
      // The root is added before bind runs. If bind then throws, the root stays attached to
      // parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks that every required id resolves under rootView and returns a new binding. It does not
   * inflate, so it can wrap a tree inflated elsewhere, as long as that tree's root is a
   * ConstraintLayout.
   */
  @NonNull
  public static SyncBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each check sets id first and breaks out on null. After the block, id names the failing
    // lookup. The return inside the block is the only way to avoid the throw.
    missingId: {
      // Example: if only action_generate is absent, the first break fires with id equal to
      // R.id.action_generate, and none of the later lookups run.
      id = R.id.action_generate;
      FloatingActionButton actionGenerate = ViewBindings.findChildViewById(rootView, id);
      if (actionGenerate == null) {
        break missingId;
      }

      // findChildViewById is generic, so the cast to Group happens at this assignment. An id that
      // exists but belongs to another view type throws ClassCastException instead of taking the
      // missing-id path.
      id = R.id.group_footer;
      Group groupFooter = ViewBindings.findChildViewById(rootView, id);
      if (groupFooter == null) {
        break missingId;
      }

      id = R.id.group_header;
      Group groupHeader = ViewBindings.findChildViewById(rootView, id);
      if (groupHeader == null) {
        break missingId;
      }

      id = R.id.group_logo;
      Group groupLogo = ViewBindings.findChildViewById(rootView, id);
      if (groupLogo == null) {
        break missingId;
      }

      id = R.id.group_loyalty;
      Group groupLoyalty = ViewBindings.findChildViewById(rootView, id);
      if (groupLoyalty == null) {
        break missingId;
      }

      // The four tax groups are checked in numeric order, so if group_tax2 and group_tax3 are both
      // missing, the exception names group_tax2.
      id = R.id.group_tax1;
      Group groupTax1 = ViewBindings.findChildViewById(rootView, id);
      if (groupTax1 == null) {
        break missingId;
      }

      id = R.id.group_tax2;
      Group groupTax2 = ViewBindings.findChildViewById(rootView, id);
      if (groupTax2 == null) {
        break missingId;
      }

      id = R.id.group_tax3;
      Group groupTax3 = ViewBindings.findChildViewById(rootView, id);
      if (groupTax3 == null) {
        break missingId;
      }

      id = R.id.group_tax4;
      Group groupTax4 = ViewBindings.findChildViewById(rootView, id);
      if (groupTax4 == null) {
        break missingId;
      }

      // The order is guideline10, then 7, 8 and 9, matching the field order, which compares names
      // as text. A report naming guideline10 says nothing about whether the other three exist,
      // since they were never checked.
      id = R.id.guideline10;
      Guideline guideline10 = ViewBindings.findChildViewById(rootView, id);
      if (guideline10 == null) {
        break missingId;
      }

      id = R.id.guideline7;
      Guideline guideline7 = ViewBindings.findChildViewById(rootView, id);
      if (guideline7 == null) {
        break missingId;
      }

      id = R.id.guideline8;
      Guideline guideline8 = ViewBindings.findChildViewById(rootView, id);
      if (guideline8 == null) {
        break missingId;
      }

      id = R.id.guideline9;
      Guideline guideline9 = ViewBindings.findChildViewById(rootView, id);
      if (guideline9 == null) {
        break missingId;
      }

      // Reached only after all eight groups and four guidelines were found.
      id = R.id.img_outlet;
      ImageView imgOutlet = ViewBindings.findChildViewById(rootView, id);
      if (imgOutlet == null) {
        break missingId;
      }

      id = R.id.img_receipt_logo;
      ImageView imgReceiptLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgReceiptLogo == null) {
        break missingId;
      }

      // Label lookups begin here, and every lbl id is checked before any txt id. A layout missing
      // both lbl_email and txt_email therefore reports lbl_email.
      id = R.id.lbl_categories;
      TextView lblCategories = ViewBindings.findChildViewById(rootView, id);
      if (lblCategories == null) {
        break missingId;
      }

      id = R.id.lbl_customers;
      TextView lblCustomers = ViewBindings.findChildViewById(rootView, id);
      if (lblCustomers == null) {
        break missingId;
      }

      id = R.id.lbl_discounts;
      TextView lblDiscounts = ViewBindings.findChildViewById(rootView, id);
      if (lblDiscounts == null) {
        break missingId;
      }

      id = R.id.lbl_email;
      TextView lblEmail = ViewBindings.findChildViewById(rootView, id);
      if (lblEmail == null) {
        break missingId;
      }

      id = R.id.lbl_employees;
      TextView lblEmployees = ViewBindings.findChildViewById(rootView, id);
      if (lblEmployees == null) {
        break missingId;
      }

      id = R.id.lbl_footer;
      TextView lblFooter = ViewBindings.findChildViewById(rootView, id);
      if (lblFooter == null) {
        break missingId;
      }

      id = R.id.lbl_header;
      TextView lblHeader = ViewBindings.findChildViewById(rootView, id);
      if (lblHeader == null) {
        break missingId;
      }

      id = R.id.lbl_inventory;
      TextView lblInventory = ViewBindings.findChildViewById(rootView, id);
      if (lblInventory == null) {
        break missingId;
      }

      id = R.id.lbl_items_composite;
      TextView lblItemsComposite = ViewBindings.findChildViewById(rootView, id);
      if (lblItemsComposite == null) {
        break missingId;
      }

      id = R.id.lbl_modifiers;
      TextView lblModifiers = ViewBindings.findChildViewById(rootView, id);
      if (lblModifiers == null) {
        break missingId;
      }

      id = R.id.lbl_name;
      TextView lblName = ViewBindings.findChildViewById(rootView, id);
      if (lblName == null) {
        break missingId;
      }

      id = R.id.lbl_offers;
      TextView lblOffers = ViewBindings.findChildViewById(rootView, id);
      if (lblOffers == null) {
        break missingId;
      }

      id = R.id.lbl_orders;
      TextView lblOrders = ViewBindings.findChildViewById(rootView, id);
      if (lblOrders == null) {
        break missingId;
      }

      // lbl_receipt_logo is checked among the labels, not next to img_receipt_logo, because
      // lookups follow alphabetical field order rather than grouping by kind.
      id = R.id.lbl_receipt_logo;
      TextView lblReceiptLogo = ViewBindings.findChildViewById(rootView, id);
      if (lblReceiptLogo == null) {
        break missingId;
      }

      id = R.id.lbl_register;
      TextView lblRegister = ViewBindings.findChildViewById(rootView, id);
      if (lblRegister == null) {
        break missingId;
      }

      id = R.id.lbl_tax1;
      TextView lblTax1 = ViewBindings.findChildViewById(rootView, id);
      if (lblTax1 == null) {
        break missingId;
      }

      id = R.id.lbl_tax2;
      TextView lblTax2 = ViewBindings.findChildViewById(rootView, id);
      if (lblTax2 == null) {
        break missingId;
      }

      id = R.id.lbl_tax3;
      TextView lblTax3 = ViewBindings.findChildViewById(rootView, id);
      if (lblTax3 == null) {
        break missingId;
      }

      id = R.id.lbl_tax4;
      TextView lblTax4 = ViewBindings.findChildViewById(rootView, id);
      if (lblTax4 == null) {
        break missingId;
      }

      // The toolbar is fetched as a plain View because it is wrapped below rather than stored
      // directly. A missing toolbar is still reported by its own id.
      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // AppBarBinding.bind runs here, before any txt lookup. If it throws, that exception leaves
      // this method unchanged and no txt id is checked.
      AppBarBinding binding_toolbar = AppBarBinding.bind(toolbar);

      // First of the twenty txt lookups, and reached only after toolbar's binding was built.
      id = R.id.txt_address;
      TextView txtAddress = ViewBindings.findChildViewById(rootView, id);
      if (txtAddress == null) {
        break missingId;
      }

      id = R.id.txt_categories;
      TextView txtCategories = ViewBindings.findChildViewById(rootView, id);
      if (txtCategories == null) {
        break missingId;
      }

      id = R.id.txt_customers;
      TextView txtCustomers = ViewBindings.findChildViewById(rootView, id);
      if (txtCustomers == null) {
        break missingId;
      }

      id = R.id.txt_discounts;
      TextView txtDiscounts = ViewBindings.findChildViewById(rootView, id);
      if (txtDiscounts == null) {
        break missingId;
      }

      id = R.id.txt_email;
      TextView txtEmail = ViewBindings.findChildViewById(rootView, id);
      if (txtEmail == null) {
        break missingId;
      }

      id = R.id.txt_employees;
      TextView txtEmployees = ViewBindings.findChildViewById(rootView, id);
      if (txtEmployees == null) {
        break missingId;
      }

      id = R.id.txt_footer;
      TextView txtFooter = ViewBindings.findChildViewById(rootView, id);
      if (txtFooter == null) {
        break missingId;
      }

      id = R.id.txt_header;
      TextView txtHeader = ViewBindings.findChildViewById(rootView, id);
      if (txtHeader == null) {
        break missingId;
      }

      id = R.id.txt_inventory;
      TextView txtInventory = ViewBindings.findChildViewById(rootView, id);
      if (txtInventory == null) {
        break missingId;
      }

      id = R.id.txt_items_composite;
      TextView txtItemsComposite = ViewBindings.findChildViewById(rootView, id);
      if (txtItemsComposite == null) {
        break missingId;
      }

      id = R.id.txt_modifiers;
      TextView txtModifiers = ViewBindings.findChildViewById(rootView, id);
      if (txtModifiers == null) {
        break missingId;
      }

      id = R.id.txt_name;
      TextView txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      id = R.id.txt_offers;
      TextView txtOffers = ViewBindings.findChildViewById(rootView, id);
      if (txtOffers == null) {
        break missingId;
      }

      id = R.id.txt_orders;
      TextView txtOrders = ViewBindings.findChildViewById(rootView, id);
      if (txtOrders == null) {
        break missingId;
      }

      id = R.id.txt_outlet;
      TextView txtOutlet = ViewBindings.findChildViewById(rootView, id);
      if (txtOutlet == null) {
        break missingId;
      }

      id = R.id.txt_register;
      TextView txtRegister = ViewBindings.findChildViewById(rootView, id);
      if (txtRegister == null) {
        break missingId;
      }

      // txt_tax1 to txt_tax4 are the final checks. A layout missing only txt_tax4 passes
      // fifty-four lookups before failing.
      id = R.id.txt_tax1;
      TextView txtTax1 = ViewBindings.findChildViewById(rootView, id);
      if (txtTax1 == null) {
        break missingId;
      }

      id = R.id.txt_tax2;
      TextView txtTax2 = ViewBindings.findChildViewById(rootView, id);
      if (txtTax2 == null) {
        break missingId;
      }

      id = R.id.txt_tax3;
      TextView txtTax3 = ViewBindings.findChildViewById(rootView, id);
      if (txtTax3 == null) {
        break missingId;
      }

      id = R.id.txt_tax4;
      TextView txtTax4 = ViewBindings.findChildViewById(rootView, id);
      if (txtTax4 == null) {
        break missingId;
      }

      // Every lookup succeeded. The cast of rootView is the last step that can fail, throwing
      // ClassCastException if the root is not a ConstraintLayout even though every child was
      // found.
      return new SyncBinding((ConstraintLayout) rootView, actionGenerate, groupFooter, groupHeader,
          groupLogo, groupLoyalty, groupTax1, groupTax2, groupTax3, groupTax4, guideline10,
          guideline7, guideline8, guideline9, imgOutlet, imgReceiptLogo, lblCategories,
          lblCustomers, lblDiscounts, lblEmail, lblEmployees, lblFooter, lblHeader, lblInventory,
          lblItemsComposite, lblModifiers, lblName, lblOffers, lblOrders, lblReceiptLogo,
          lblRegister, lblTax1, lblTax2, lblTax3, lblTax4, binding_toolbar, txtAddress,
          txtCategories, txtCustomers, txtDiscounts, txtEmail, txtEmployees, txtFooter, txtHeader,
          txtInventory, txtItemsComposite, txtModifiers, txtName, txtOffers, txtOrders, txtOutlet,
          txtRegister, txtTax1, txtTax2, txtTax3, txtTax4);
    }
    // Reached only through a break. getResourceName turns the int id into its resource name, so
    // the message shows a readable name rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers either get a complete binding or none.
    // inflate passes this exception on unchanged.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
