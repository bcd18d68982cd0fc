/*
 * Base binding type for the dashboard layout: it holds the layout's four views as final fields and
 * the bound DashboardViewModel. Every static inflate and bind overload ends in
 * ViewDataBinding.inflateInternal or bind with R.layout.fragment_dashboard, and the app mapper
 * then constructs FragmentDashboardBindingImpl. The overloads without a component pass
 * DataBindingUtil.getDefaultComponent(). setViewModel is left to the subclass, which also
 * schedules the rebind.
 */
package net.quasanor.prometheus.detex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import net.quasanor.prometheus.detex.R;
import net.quasanor.prometheus.detex.ui.dashboard.DashboardViewModel;

/**
 * Binding for R.layout.fragment_dashboard: the tracker switch, the interval spinner and the device
 * id line. The switch is enabled once the view model's engine is bound.
 */
public abstract class FragmentDashboardBinding extends ViewDataBinding {
  /**
   * Each view field is assigned once, in the constructor, from the array of views the subclass
   * maps.
   */
  @NonNull
  public final Spinner intervalSpinner;

  @NonNull
  public final LinearLayout spinnerContainer;

  @NonNull
  public final SwitchCompat switchTracker;

  @NonNull
  public final TextView textDeviceId;

  @Bindable
  protected DashboardViewModel mViewModel;

  /**
   * _localFieldCount is the number of observable fields the subclass watches;
   * FragmentDashboardBindingImpl passes 1.
   */
  protected FragmentDashboardBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Spinner intervalSpinner, LinearLayout spinnerContainer, SwitchCompat switchTracker,
      TextView textDeviceId) {
    super(_bindingComponent, _root, _localFieldCount);
    this.intervalSpinner = intervalSpinner;
    this.spinnerContainer = spinnerContainer;
    this.switchTracker = switchTracker;
    this.textDeviceId = textDeviceId;
  }

  public abstract void setViewModel(@Nullable DashboardViewModel viewModel);

  @Nullable
  public DashboardViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot false, the view is inflated against root but not added to it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentDashboardBinding>inflateInternal(inflater, R.layout.fragment_dashboard, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the new view is neither attached nor given a parent's layout
    // params.
    return ViewDataBinding.<FragmentDashboardBinding>inflateInternal(inflater, R.layout.fragment_dashboard, null, false, component);
  }

  @NonNull
  public static FragmentDashboardBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentDashboardBinding bind(@NonNull View view, @Nullable Object component) {
    // The mapper throws IllegalArgumentException if the view's tag is not
    // "layout/fragment_dashboard_0"; for this layout id it returns a FragmentDashboardBindingImpl,
    // which is why the cast holds.
    return (FragmentDashboardBinding)bind(component, view, R.layout.fragment_dashboard);
  }
}
