/*
 * Holds typed references to the views of the progress_layout layout. The inflate overloads inflate
 * the layout, optionally add it to a parent, and pass the root to bind, which looks up the
 * ProgressBar and TextView children by id before building the holder. The root itself serves as
 * both rootView and the public loadingView.
 */
package com.bravalia.nikah.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravalia.nikah.R;

public final class ProgressLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout loadingView;

  @NonNull
  public final ProgressBar lotAnbleAnimation;

  @NonNull
  public final TextView txtForgotPwd;

  private ProgressLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout loadingView, @NonNull ProgressBar lotAnbleAnimation,
      @NonNull TextView txtForgotPwd) {
    this.rootView = rootView;
    this.loadingView = loadingView;
    this.lotAnbleAnimation = lotAnbleAnimation;
    this.txtForgotPwd = txtForgotPwd;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProgressLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached returns the layout's own root, which bind needs; a null parent with
    // attachToParent true throws on addView.
    View root = inflater.inflate(R.layout.progress_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressLayoutBinding bind(@NonNull View rootView) {
    // The root must be a ConstraintLayout or this cast throws ClassCastException.
    ConstraintLayout loadingView = (ConstraintLayout) rootView;

    int id;
    // Lookups run in order and the first missing child stops the rest, leaving its id for the
    // exception message.
    missingId: {
      id = R.id.lot_anble_animation;
      ProgressBar lotAnbleAnimation = ViewBindings.findChildViewById(rootView, id);
      if (lotAnbleAnimation == null) {
        break missingId;
      }

      id = R.id.txt_forgot_pwd;
      TextView txtForgotPwd = ViewBindings.findChildViewById(rootView, id);
      if (txtForgotPwd == null) {
        break missingId;
      }

      return new ProgressLayoutBinding((ConstraintLayout) rootView, loadingView, lotAnbleAnimation,
          txtForgotPwd);
    }
    // getResourceName turns the failing id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
