/*
 * Gives typed access to the list_item_user row's two image buttons and name TextView, and holds
 * the row's two variables: a FleetUser and a ListItemClicked listener. Instances come from the
 * static inflate or bind methods, which pass R.layout.list_item_user to the ViewDataBinding
 * helpers and cast the result. Callers then set both variables through setViewModel and
 * setListener. The subclass implements both so that each also schedules a rebind.
 */
package net.quasanor.prometheus.detex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import net.quasanor.prometheus.detex.R;
import net.quasanor.prometheus.detex.ui.adapters.ListItemClicked;
import net.quasanor.prometheus.detex.ui.subscribers.FleetUser;

public abstract class ListItemUserBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatImageButton actionMore;

  @NonNull
  public final AppCompatImageButton actionVoiceCall;

  @NonNull
  public final TextView nameTextView;

  /**
   * This holds the row's FleetUser and stays null until setViewModel runs. While it is null, the
   * subclass's click dispatch ignores the row's clicks.
   */
  @Bindable
  protected FleetUser mViewModel;

  /**
   * This receives the row's click events along with the user's object id. It is read at click time
   * rather than when bindings run.
   */
  @Bindable
  protected ListItemClicked mListener;

  /**
   * The three views are final and fixed here. The subclass passes zero local fields because
   * nothing in the row is observed.
   */
  protected ListItemUserBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageButton actionMore, AppCompatImageButton actionVoiceCall, TextView nameTextView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionMore = actionMore;
    this.actionVoiceCall = actionVoiceCall;
    this.nameTextView = nameTextView;
  }

  public abstract void setViewModel(@Nullable FleetUser viewModel);

  @Nullable
  public FleetUser getViewModel() {
    return mViewModel;
  }

  public abstract void setListener(@Nullable ListItemClicked listener);

  @Nullable
  public ListItemClicked getListener() {
    return mListener;
  }

  @NonNull
  public static ListItemUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ListItemUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ListItemUserBinding>inflateInternal(inflater, R.layout.list_item_user, root, attachToRoot, component);
  }

  @NonNull
  public static ListItemUserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ListItemUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false gives a detached row view.
    return ViewDataBinding.<ListItemUserBinding>inflateInternal(inflater, R.layout.list_item_user, null, false, component);
  }

  @NonNull
  public static ListItemUserBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ListItemUserBinding bind(@NonNull View view, @Nullable Object component) {
    return (ListItemUserBinding)bind(component, view, R.layout.list_item_user);
  }
}
