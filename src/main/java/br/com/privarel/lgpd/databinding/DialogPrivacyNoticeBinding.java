/*
 * Binds the dialog_privacy_notice layout, which has a LinearLayout root and three
 * AppCompatTextView children. Either inflate overload loads the layout without attaching it, adds
 * it to the parent only on request, and hands off to bind. bind resolves the children by id and
 * throws as soon as one is absent. The class keeps only the final view references set once in the
 * private constructor.
 */
package br.com.privarel.lgpd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.privarel.lgpd.R;

public final class DialogPrivacyNoticeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView btnKnowMore;

  @NonNull
  public final AppCompatTextView btnUnderstand;

  @NonNull
  public final AppCompatTextView txtDescription;

  private DialogPrivacyNoticeBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView btnKnowMore, @NonNull AppCompatTextView btnUnderstand,
      @NonNull AppCompatTextView txtDescription) {
    this.rootView = rootView;
    this.btnKnowMore = btnKnowMore;
    this.btnUnderstand = btnUnderstand;
    this.txtDescription = txtDescription;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPrivacyNoticeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout attributes have no parent to be resolved against,
    // and the view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPrivacyNoticeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_privacy_notice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPrivacyNoticeBinding bind(@NonNull View rootView) {
    // Looks up each required child; on a miss, id holds the missing view's id.
    int id;
    // Children are checked in the order know-more, understand, description. If several are
    // missing, only the first in this order is reported.
    missingId: {
      id = R.id.btnKnowMore;
      AppCompatTextView btnKnowMore = ViewBindings.findChildViewById(rootView, id);
      if (btnKnowMore == null) {
        break missingId;
      }

      id = R.id.btnUnderstand;
      AppCompatTextView btnUnderstand = ViewBindings.findChildViewById(rootView, id);
      if (btnUnderstand == null) {
        break missingId;
      }

      id = R.id.txtDescription;
      AppCompatTextView txtDescription = ViewBindings.findChildViewById(rootView, id);
      if (txtDescription == null) {
        break missingId;
      }

      return new DialogPrivacyNoticeBinding((LinearLayout) rootView, btnKnowMore, btnUnderstand,
          txtDescription);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message names
    // the view, for example ending in id/btnUnderstand.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
