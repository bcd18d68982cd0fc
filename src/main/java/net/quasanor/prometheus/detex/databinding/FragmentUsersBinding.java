/*
 * Gives typed access to the fragment_users layout's RecyclerView and holds the
 * SubscribersViewModel that the layout reads. Instances come from the static inflate or bind
 * methods, which pass R.layout.fragment_users to the ViewDataBinding helpers and cast the result.
 * Callers then call setViewModel, which the subclass implements so that storing the model also
 * schedules a rebind.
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

public abstract class FragmentUsersBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView recycler;

  /**
   * This shares its model type with the subscribers screen binding. It stays null until
   * setViewModel is called, and getViewModel reflects that.
   */
  @Bindable
  protected SubscribersViewModel mViewModel;

  /**
   * The local field count from the subclass sizes the LiveData registrations. recycler is final
   * and is set only here.
   */
  protected FragmentUsersBinding(Object _bindingComponent, View _root, int _localFieldCount,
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
  public static FragmentUsersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentUsersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentUsersBinding>inflateInternal(inflater, R.layout.fragment_users, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentUsersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentUsersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false returns a detached root view for the caller to place.
    return ViewDataBinding.<FragmentUsersBinding>inflateInternal(inflater, R.layout.fragment_users, null, false, component);
  }

  @NonNull
  public static FragmentUsersBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentUsersBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentUsersBinding)bind(component, view, R.layout.fragment_users);
  }
}
