/*
 * Gives typed access to the fragment_subscribers layout's TabLayout and ViewPager and holds the
 * SubscribersViewModel that the layout reads. Callers get an instance from one of the static
 * inflate or bind methods. Each passes R.layout.fragment_subscribers to the ViewDataBinding
 * helpers and casts the result. Callers then call setViewModel, which the concrete subclass
 * implements so that storing the model also schedules a rebind.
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
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import net.quasanor.prometheus.detex.R;
import net.quasanor.prometheus.detex.ui.subscribers.SubscribersViewModel;

public abstract class FragmentSubscribersBinding extends ViewDataBinding {
  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final ViewPager viewPager;

  /**
   * Only the subclass's setViewModel writes this field, so getViewModel returns null until that
   * has been called.
   */
  @Bindable
  protected SubscribersViewModel mViewModel;

  /**
   * The subclass passes the number of observable fields it tracks and the views it took from the
   * inflated hierarchy. Both views are final, so they stay fixed for the life of the binding.
   */
  protected FragmentSubscribersBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TabLayout tabs, ViewPager viewPager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tabs = tabs;
    this.viewPager = viewPager;
  }

  public abstract void setViewModel(@Nullable SubscribersViewModel viewModel);

  @Nullable
  public SubscribersViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentSubscribersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentSubscribersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentSubscribersBinding>inflateInternal(inflater, R.layout.fragment_subscribers, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentSubscribersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentSubscribersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and attachToRoot false, the root view comes back detached, and the caller
    // must add it to a container.
    return ViewDataBinding.<FragmentSubscribersBinding>inflateInternal(inflater, R.layout.fragment_subscribers, null, false, component);
  }

  @NonNull
  public static FragmentSubscribersBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentSubscribersBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentSubscribersBinding)bind(component, view, R.layout.fragment_subscribers);
  }
}
