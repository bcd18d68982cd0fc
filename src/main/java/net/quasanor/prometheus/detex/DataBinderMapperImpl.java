/*
 * Looks up the binding object for an inflated layout, and converts root tags back to layout ids
 * and variable ids to names. getDataBinder first maps the resource id to a small local constant
 * through INTERNAL_LAYOUT_ID_LOOKUP, then checks the root view's tag before it constructs the
 * matching Impl class. getLayoutId does the reverse through InnerLayoutIdLookup, so both tables
 * must list the same six layouts with the same tag strings. collectDependencies gives the merging
 * mapper one more mapper to ask about layouts this one does not know.
 */
package net.quasanor.prometheus.detex;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.quasanor.prometheus.detex.databinding.FragmentDashboardBindingImpl;
import net.quasanor.prometheus.detex.databinding.FragmentGroupsBindingImpl;
import net.quasanor.prometheus.detex.databinding.FragmentLogin2BindingImpl;
import net.quasanor.prometheus.detex.databinding.FragmentSubscribersBindingImpl;
import net.quasanor.prometheus.detex.databinding.FragmentUsersBindingImpl;
import net.quasanor.prometheus.detex.databinding.ListItemUserBindingImpl;

/**
 * Maps the app's bound layouts to their Impl classes. The inflated root must carry the tag
 * "layout/<name>_0" of the layout asked for.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local constants start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 can
   * only mean "not one of these layouts".
   */
  private static final int LAYOUT_FRAGMENTDASHBOARD = 1;

  private static final int LAYOUT_FRAGMENTGROUPS = 2;

  private static final int LAYOUT_FRAGMENTLOGIN2 = 3;

  private static final int LAYOUT_FRAGMENTSUBSCRIBERS = 4;

  private static final int LAYOUT_FRAGMENTUSERS = 5;

  private static final int LAYOUT_LISTITEMUSER = 6;

  /**
   * Keys are R.layout ids and values are the LAYOUT_ constants above; the capacity of 6 matches
   * the six put calls.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(6);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.quasanor.prometheus.detex.R.layout.fragment_dashboard, LAYOUT_FRAGMENTDASHBOARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.quasanor.prometheus.detex.R.layout.fragment_groups, LAYOUT_FRAGMENTGROUPS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.quasanor.prometheus.detex.R.layout.fragment_login2, LAYOUT_FRAGMENTLOGIN2);
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.quasanor.prometheus.detex.R.layout.fragment_subscribers, LAYOUT_FRAGMENTSUBSCRIBERS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.quasanor.prometheus.detex.R.layout.fragment_users, LAYOUT_FRAGMENTUSERS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.quasanor.prometheus.detex.R.layout.list_item_user, LAYOUT_LISTITEMUSER);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An unknown layout id yields 0 here, which skips the whole block and returns null, so the
    // merged mapper can try its other mappers.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is the only proof that the view was inflated from the requested layout, so a view
      // without one cannot be matched to any case.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case compares the tag only with its own layout's string; for example, a root tagged
      // "layout/fragment_users_0" passed with fragment_dashboard's id throws instead of building
      // the wrong Impl.
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTDASHBOARD: {
          if ("layout/fragment_dashboard_0".equals(tag)) {
            return new FragmentDashboardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_dashboard is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTGROUPS: {
          if ("layout/fragment_groups_0".equals(tag)) {
            return new FragmentGroupsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_groups is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTLOGIN2: {
          if ("layout/fragment_login2_0".equals(tag)) {
            return new FragmentLogin2BindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_login2 is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSUBSCRIBERS: {
          if ("layout/fragment_subscribers_0".equals(tag)) {
            return new FragmentSubscribersBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_subscribers is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTUSERS: {
          if ("layout/fragment_users_0".equals(tag)) {
            return new FragmentUsersBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_users is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMUSER: {
          if ("layout/list_item_user_0".equals(tag)) {
            return new ListItemUserBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for list_item_user is invalid. Received: " + tag);
        }
      }
    }
    // Only ids missing from the lookup table reach this line, because every case in the switch
    // either returns or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Only <merge> roots bind several views; none of the app's layouts has one.
    return null;
  }

  /**
   * Maps a root tag to its layout, e.g. "layout/list_item_user_0" to R.layout.list_item_user; a
   * null or unknown tag gives 0, meaning not found.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Returns the name for a BR id, e.g. 2 gives "viewModel"; ids outside 0 to 2 give null, because
   * SparseArray.get returns null for missing keys.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * The list holds one mapper, the library's base adapters mapper, which the merging mapper adds
   * alongside this one.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holder classes fill their tables only when first touched by getLayoutId or
   * convertBrIdToString; these entries must stay in step with the constants in BR.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "listener");
      sKeys.put(2, "viewModel");
    }
  }

  /**
   * The tag strings here must equal those tested in getDataBinder; a missing entry would make
   * getLayoutId return 0 for a tag that getDataBinder accepts.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(6);

    static {
      sKeys.put("layout/fragment_dashboard_0", net.quasanor.prometheus.detex.R.layout.fragment_dashboard);
      sKeys.put("layout/fragment_groups_0", net.quasanor.prometheus.detex.R.layout.fragment_groups);
      sKeys.put("layout/fragment_login2_0", net.quasanor.prometheus.detex.R.layout.fragment_login2);
      sKeys.put("layout/fragment_subscribers_0", net.quasanor.prometheus.detex.R.layout.fragment_subscribers);
      sKeys.put("layout/fragment_users_0", net.quasanor.prometheus.detex.R.layout.fragment_users);
      sKeys.put("layout/list_item_user_0", net.quasanor.prometheus.detex.R.layout.list_item_user);
    }
  }
}
