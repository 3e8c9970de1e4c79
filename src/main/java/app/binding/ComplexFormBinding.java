/*
 * Turns the complex_form layout into typed view references. inflate creates the layout root
 * unattached, adds it to parent by hand when asked, and passes that root to bind. bind looks up
 * each required child by id in a fixed order and hands the header subtree to HeaderBinding.bind.
 * Only when every lookup succeeds does it build the holder through the private constructor. A
 * failed lookup leaves the labelled block early and reports the last id tried. The only state is
 * the final fields, set once in the constructor.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.CornerButton;
import com.zalsalix.onedrv.onedrive.CornerEditText;

import com.zalsalix.onedrv.onedrive.R;

/**
 * Binds nineteen required views under a LinearLayoutCompat root, including the nested header
 * binding. Any one missing makes bind throw.
 */
public final class ComplexFormBinding {
  /**
   * Private and exposed only through getRoot. It is typed LinearLayoutCompat because bind casts
   * the root to that type.
   */
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final CornerButton bottomButton1;

  @NonNull
  public final CornerButton bottomButton2;

  @NonNull
  public final CornerButton bottomButton3;

  @NonNull
  public final CornerButton bottomButton4;

  @NonNull
  public final CornerEditText editText;

  /**
   * A child found by id below the root, separate from rootView, because findChildViewById never
   * matches the root itself.
   */
  @NonNull
  public final LinearLayoutCompat formRoot;

  /**
   * Filled from the option_layout id, so the field name and the layout id differ when searching
   * the layout.
   */
  @NonNull
  public final LinearLayout imgList;

  /**
   * Holds a HeaderBinding rather than a View, built in bind from the view with the header id.
   */
  @NonNull
  public final HeaderBinding header;

  @NonNull
  public final ScrollView scroll;

  /**
   * Filled from label_one, not from a status id, unlike status1 to status9.
   */
  @NonNull
  public final TextView status;

  @NonNull
  public final CornerButton status1;

  @NonNull
  public final CornerButton status2;

  @NonNull
  public final TextView status3;

  @NonNull
  public final TextView status4;

  @NonNull
  public final TextView status5;

  @NonNull
  public final CornerButton status6;

  @NonNull
  public final TextView status7;

  @NonNull
  public final TextView status8;

  @NonNull
  public final TextView status9;

  /**
   * Only bind calls this, after every lookup has succeeded, so no field is ever null. Many
   * neighbouring parameters share a type, such as status3, status4 and status5 as TextView.
   * Swapping two of them in the call from bind still compiles but binds the wrong views.
   */
  private ComplexFormBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull CornerButton bottomButton1, @NonNull CornerButton bottomButton2,
      @NonNull CornerButton bottomButton3, @NonNull CornerButton bottomButton4,
      @NonNull CornerEditText editText, @NonNull LinearLayoutCompat formRoot,
      @NonNull LinearLayout imgList, @NonNull HeaderBinding header, @NonNull ScrollView scroll,
      @NonNull TextView status, @NonNull CornerButton status1, @NonNull CornerButton status2,
      @NonNull TextView status3, @NonNull TextView status4, @NonNull TextView status5,
      @NonNull CornerButton status6, @NonNull TextView status7, @NonNull TextView status8,
      @NonNull TextView status9) {
    this.rootView = rootView;
    this.bottomButton1 = bottomButton1;
    this.bottomButton2 = bottomButton2;
    this.bottomButton3 = bottomButton3;
    this.bottomButton4 = bottomButton4;
    this.editText = editText;
    this.formRoot = formRoot;
    this.imgList = imgList;
    this.header = header;
    this.scroll = scroll;
    this.status = status;
    this.status1 = status1;
    this.status2 = status2;
    this.status3 = status3;
    this.status4 = status4;
    this.status5 = status5;
    this.status6 = status6;
    this.status7 = status7;
    this.status8 = status8;
    this.status9 = status9;
  }

  /**
   * Returns the root given to bind. After inflate with attachToParent true, this root is already a
   * child of parent.
   */
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ComplexFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false makes inflate return the layout root. A true attachToParent needs a non-null
    // parent for the addView below.
    View root = inflater.inflate(R.layout.complex_form, parent, false);
    // When false, the root may carry layout params from parent but is not added to it, so the
    // caller must add it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComplexFormBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // Each failed check breaks to the code after this block. The success path returns from inside
    // the block, so that code runs only on failure.
    missingId: {
      // id is overwritten before each lookup. For example, if edit_text and status9 are both
      // missing, the break happens while id holds edit_text, so the message names edit_text.
      id = R.id.bottom_button1;
      CornerButton bottomButton1 = ViewBindings.findChildViewById(rootView, id);
      if (bottomButton1 == null) {
        break missingId;
      }

      id = R.id.bottom_button2;
      CornerButton bottomButton2 = ViewBindings.findChildViewById(rootView, id);
      if (bottomButton2 == null) {
        break missingId;
      }

      id = R.id.bottom_button3;
      CornerButton bottomButton3 = ViewBindings.findChildViewById(rootView, id);
      if (bottomButton3 == null) {
        break missingId;
      }

      id = R.id.bottom_button4;
      CornerButton bottomButton4 = ViewBindings.findChildViewById(rootView, id);
      if (bottomButton4 == null) {
        break missingId;
      }

      id = R.id.edit_text;
      CornerEditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.form_root;
      LinearLayoutCompat formRoot = ViewBindings.findChildViewById(rootView, id);
      if (formRoot == null) {
        break missingId;
      }

      id = R.id.option_layout;
      LinearLayout imgList = ViewBindings.findChildViewById(rootView, id);
      if (imgList == null) {
        break missingId;
      }

      // header and scroll use the same ids as in ScrollImageBinding.
      id = R.id.header;
      // Declared as View, so this assignment cannot throw ClassCastException whatever class the
      // header view has.
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // HeaderBinding.bind runs before scroll and the status views are looked up, so anything it
      // throws comes first.
      HeaderBinding binding_header = HeaderBinding.bind(header);

      id = R.id.scroll;
      // scroll is looked up only after the header binding exists. A missing scroll is therefore
      // reported only when the header lookup and HeaderBinding.bind have both completed.
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.label_one;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // status1, status2 and status6 are CornerButton, while the other numbered status views are
      // TextView. Each declared type must match the layout, or this assignment throws
      // ClassCastException.
      id = R.id.status1;
      CornerButton status1 = ViewBindings.findChildViewById(rootView, id);
      if (status1 == null) {
        break missingId;
      }

      id = R.id.status2;
      CornerButton status2 = ViewBindings.findChildViewById(rootView, id);
      if (status2 == null) {
        break missingId;
      }

      id = R.id.status3;
      TextView status3 = ViewBindings.findChildViewById(rootView, id);
      if (status3 == null) {
        break missingId;
      }

      id = R.id.status4;
      TextView status4 = ViewBindings.findChildViewById(rootView, id);
      if (status4 == null) {
        break missingId;
      }

      id = R.id.status5;
      TextView status5 = ViewBindings.findChildViewById(rootView, id);
      if (status5 == null) {
        break missingId;
      }

      id = R.id.status6;
      CornerButton status6 = ViewBindings.findChildViewById(rootView, id);
      if (status6 == null) {
        break missingId;
      }

      id = R.id.status7;
      TextView status7 = ViewBindings.findChildViewById(rootView, id);
      if (status7 == null) {
        break missingId;
      }

      id = R.id.status8;
      TextView status8 = ViewBindings.findChildViewById(rootView, id);
      if (status8 == null) {
        break missingId;
      }

      id = R.id.status9;
      TextView status9 = ViewBindings.findChildViewById(rootView, id);
      if (status9 == null) {
        break missingId;
      }

      // rootView must be a LinearLayoutCompat for this cast to succeed.
      return new ComplexFormBinding((LinearLayoutCompat) rootView, bottomButton1, bottomButton2,
          bottomButton3, bottomButton4, editText, formRoot, imgList, binding_header, scroll, status,
          status1, status2, status3, status4, status5, status6, status7, status8, status9);
    }
    // id still holds the failed lookup's id. getResourceName throws Resources.NotFoundException if
    // it is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers handling a missing view must catch NullPointerException. The message is the fixed
    // prefix plus the full resource name from getResourceName.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
