/*
 * Base binding type for the login layout: it holds the three AppCompatEditText fields, the image
 * view, the progress bar and the button, plus the bound SignInViewModel. Every inflate and bind
 * overload passes R.layout.fragment_login2 to the ViewDataBinding helpers. The mapper then
 * constructs FragmentLogin2BindingImpl after it checks the root tag "layout/fragment_login2_0".
 * The overloads without a component use DataBindingUtil.getDefaultComponent().
 */
package net.quasanor.prometheus.detex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import net.quasanor.prometheus.detex.R;
import net.quasanor.prometheus.detex.ui.login.SignInViewModel;

/**
 * Binding for R.layout.fragment_login2: login, password and server address fields bound both ways
 * to the SignInViewModel, the sign-in button, the eye image and the progress view.
 */
public abstract class FragmentLogin2Binding extends ViewDataBinding {
  /**
   * Each view field is assigned once, in the constructor, and is declared non-null.
   */
  @NonNull
  public final AppCompatEditText dnsField;

  @NonNull
  public final AppCompatEditText loginField;

  @NonNull
  public final AppCompatImageView passVisibleTogler;

  @NonNull
  public final AppCompatEditText passwordField;

  @NonNull
  public final ProgressBar progressView;

  @NonNull
  public final Button signInButton;

  /**
   * Written only through the subclass's setViewModel; getViewModel returns it unchanged, or null
   * before one is set.
   */
  @Bindable
  protected SignInViewModel mViewModel;

  /**
   * A subclass must pass the views in exactly this order; three parameters share the type
   * AppCompatEditText, so a swapped slot would still compile and would put, say, the password
   * field into loginField.
   */
  protected FragmentLogin2Binding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatEditText dnsField, AppCompatEditText loginField, AppCompatImageView passVisibleTogler,
      AppCompatEditText passwordField, ProgressBar progressView, Button signInButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.dnsField = dnsField;
    this.loginField = loginField;
    this.passVisibleTogler = passVisibleTogler;
    this.passwordField = passwordField;
    this.progressView = progressView;
    this.signInButton = signInButton;
  }

  /**
   * Left to the subclass, which stores the model and schedules the rebind.
   */
  public abstract void setViewModel(@Nullable SignInViewModel viewModel);

  @Nullable
  public SignInViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentLogin2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot false, the view is inflated against root but not added to it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentLogin2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentLogin2Binding>inflateInternal(inflater, R.layout.fragment_login2, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentLogin2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentLogin2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the view is neither attached nor given a parent's layout params.
    return ViewDataBinding.<FragmentLogin2Binding>inflateInternal(inflater, R.layout.fragment_login2, null, false, component);
  }

  @NonNull
  public static FragmentLogin2Binding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentLogin2Binding bind(@NonNull View view, @Nullable Object component) {
    // The mapper throws IllegalArgumentException on any other root tag, so the cast is reached
    // only for a view of this layout.
    return (FragmentLogin2Binding)bind(component, view, R.layout.fragment_login2);
  }
}
