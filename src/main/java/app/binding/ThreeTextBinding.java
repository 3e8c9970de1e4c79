/*
 * Binds an existing row view to its three TextViews. There is no inflate method, so callers pass a
 * view they already inflated. bind returns a holder, or throws a NullPointerException naming the
 * first absent id among row_text_1, row_text_2 and row_text_3.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

public final class ThreeTextBinding {
  private final LinearLayout rootView;

  public final TextView textOne;

  public final TextView textTwo;

  public final TextView textThree;

  private ThreeTextBinding(LinearLayout rootView, TextView textOne, TextView textTwo,
      TextView textThree) {
    this.rootView = rootView;
    this.textOne = textOne;
    this.textTwo = textTwo;
    this.textThree = textThree;
  }

  @NonNull
  public static ThreeTextBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id for the error below.
    int id;
    missingId: {
      // The row ids are checked in order 1, 2, 3, so a row missing both row_text_2 and row_text_3
      // reports row_text_2.
      id = R.id.row_text_1;
      TextView textOne = ViewBindings.findChildViewById(rootView, id);
      if (textOne == null) {
        break missingId;
      }

      id = R.id.row_text_2;
      TextView textTwo = ViewBindings.findChildViewById(rootView, id);
      if (textTwo == null) {
        break missingId;
      }

      id = R.id.row_text_3;
      TextView textThree = ViewBindings.findChildViewById(rootView, id);
      if (textThree == null) {
        break missingId;
      }

      // The passed view must be a LinearLayout; otherwise the cast throws ClassCastException.
      return new ThreeTextBinding((LinearLayout) rootView, textOne, textTwo, textThree);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
