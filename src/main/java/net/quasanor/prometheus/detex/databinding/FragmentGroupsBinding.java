/*
 * Base binding type for the groups layout: it holds the layout's RecyclerView and the bound
 * SubscribersViewModel. Every inflate and bind overload passes R.layout.fragment_groups to the
 * ViewDataBinding helpers, and the mapper then builds FragmentGroupsBindingImpl once the root tag
 * matches. The overloads without a component use DataBindingUtil.getDefaultComponent().
 */
package net.quasanor.prometheus.detex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import net.quasanor.prometheus.detex.R;
import net.quasanor.prometheus.detex.ui.subscribers.SubscribersViewModel;

/**
 * Binding for R.layout.fragment_groups: one RecyclerView fed with the groups of the shared
 * SubscribersViewModel.
 */
public abstract class FragmentGroupsBinding extends ViewDataBinding {
  /**
   * The only view this type exposes; the subclass sends both the group list and the incoming group
   * into it.
   */
  @NonNull
  public final RecyclerView recycler;

  /**
   * Written only through the subclass's setViewModel, which also notifies BR.viewModel.
   */
  @Bindable
  protected SubscribersViewModel mViewModel;

  /**
   * FragmentGroupsBindingImpl passes 2 here, one for each LiveData it watches.
   */
  protected FragmentGroupsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView recycler) {
    super(_bindingComponent, _root, _localFieldCount);
    this.recycler = recycler;
  }

  public abstract void setViewModel(@Nullable SubscribersViewModel viewModel);

  @Nullable
  public SubscribersViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, the view is inflated against root but not added to it.
    return ViewDataBinding.<FragmentGroupsBinding>inflateInternal(inflater, R.layout.fragment_groups, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentGroupsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the view is neither attached nor given a parent's layout params.
    return ViewDataBinding.<FragmentGroupsBinding>inflateInternal(inflater, R.layout.fragment_groups, null, false, component);
  }

  @NonNull
  public static FragmentGroupsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentGroupsBinding bind(@NonNull View view, @Nullable Object component) {
    // The mapper throws if the view's tag is not "layout/fragment_groups_0", so only a root of
    // this layout can be bound.
    return (FragmentGroupsBinding)bind(component, view, R.layout.fragment_groups);
  }
}
