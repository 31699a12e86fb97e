// Stand-in for androidx.viewbinding (the databinding viewbinding library), which no registry here
// serves: only the member that the generated bindings call.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding: a layout's inflated views with its root. */
public interface ViewBinding {
  @NonNull
  View getRoot();
}
