package br.com.privarel.lgpd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.privarel.lgpd.R;

/**
 * Typed handles to the fragment_privacy_policy_webview layout. The layout field holds the root
 * view itself, not a separate child.
 */
public final class FragmentPrivacyPolicyWebviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnArrow;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final TextView txtTitle;

  @NonNull
  public final WebView webViewLayout;

  private FragmentPrivacyPolicyWebviewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnArrow, @NonNull LinearLayout layout, @NonNull TextView txtTitle,
      @NonNull WebView webViewLayout) {
    this.rootView = rootView;
    this.btnArrow = btnArrow;
    this.layout = layout;
    this.txtTitle = txtTitle;
    this.webViewLayout = webViewLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPrivacyPolicyWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPrivacyPolicyWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params, and the view is added by hand at most once. A null
    // parent with attachToParent true throws.
    View root = inflater.inflate(R.layout.fragment_privacy_policy_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPrivacyPolicyWebviewBinding bind(@NonNull View rootView) {
    // Looks up each required child; on a miss, id holds the missing view's id.
    int id;
    missingId: {
      id = R.id.btnArrow;
      ImageView btnArrow = ViewBindings.findChildViewById(rootView, id);
      if (btnArrow == null) {
        break missingId;
      }

      // layout aliases the root, so it needs no lookup and is never the reported missing view. A
      // root that is not a LinearLayout throws ClassCastException here, before the title and web
      // view are checked.
      LinearLayout layout = (LinearLayout) rootView;

      id = R.id.txtTitle;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      id = R.id.webViewLayout;
      WebView webViewLayout = ViewBindings.findChildViewById(rootView, id);
      if (webViewLayout == null) {
        break missingId;
      }

      return new FragmentPrivacyPolicyWebviewBinding(layout, btnArrow, layout,
          txtTitle, webViewLayout);
    }
    // id still holds the last id tried, which is the missing one.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
