/*
 * Holds typed references to the views of the activity_main layout. Either inflate overload
 * inflates the layout, optionally adds it to a parent, and hands the root to bind, which looks up
 * the WebView child by id and stores it with the root. The root view is kept twice, as rootView
 * behind getRoot and as the public topView.
 */
package com.bravalia.nikah.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravalia.nikah.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout topView;

  @NonNull
  public final WebView wvIndiaNikah;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout topView, @NonNull WebView wvIndiaNikah) {
    this.rootView = rootView;
    this.topView = topView;
    this.wvIndiaNikah = wvIndiaNikah;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached keeps root as the inflated view rather than the parent; parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    ConstraintLayout topView = (ConstraintLayout) rootView;

    int id;
    // Breaking out leaves id on the view not found, so the exception names it.
    missingId: {
      id = R.id.wv_india_nikah;
      WebView wvIndiaNikah = ViewBindings.findChildViewById(rootView, id);
      if (wvIndiaNikah == null) {
        break missingId;
      }

      return new ActivityMainBinding((ConstraintLayout) rootView, topView, wvIndiaNikah);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
