package com.melterio.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

/**
 * Holds the views of R.layout.app_bar, whose root is the toolbar itself. Layouts include it with
 * the id toolbar, and their bindings pass the included view to bind.
 */
public final class AppBarBinding {
  @NonNull
  public final Toolbar toolbar;

  private AppBarBinding(@NonNull Toolbar toolbar) {
    this.toolbar = toolbar;
  }

  @NonNull
  public static AppBarBinding bind(@NonNull View rootView) {
    // The cast throws if the included layout's root is not a Toolbar.
    return new AppBarBinding((Toolbar) rootView);
  }
}
