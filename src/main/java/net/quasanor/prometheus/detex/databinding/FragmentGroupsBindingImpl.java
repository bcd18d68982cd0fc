/*
 * Pushes the view model's dataGroups list and its incomingGroup value into one RecyclerView
 * through RecyclerViewBindings.setRecyclerViewPropertiesR. Setters and LiveData callbacks only set
 * dirty bits and request a rebind. executeBindings takes the bits, re-reads and re-registers each
 * LiveData whose mask is hit, and calls the adapter once per hit mask. When both masks are hit,
 * the list is applied first and the incoming group second.
 */
package net.quasanor.prometheus.detex.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import net.quasanor.prometheus.detex.BR;

/**
 * Dirty bits: 0x1 is dataGroups, 0x2 is incomingGroup, 0x4 is view model replaced and 0x8 is
 * invalidate all. Mask 0xd (0x1|0x4|0x8) covers the groups list; mask 0xe (0x2|0x4|0x8) covers the
 * incoming group.
 */
public class FragmentGroupsBindingImpl extends FragmentGroupsBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Both views in this layout are found by their binding tags, so no id table is needed.
        sViewsWithIds = null;
    }
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public FragmentGroupsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Two slots: the root RelativeLayout at 0 and the recycler at 1.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private FragmentGroupsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two observed fields: local id 0 is dataGroups and local id 1 is incomingGroup.
        super(bindingComponent, root, 2
            , (androidx.recyclerview.widget.RecyclerView) bindings[1]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.recycler.setTag(null);
        setRootTag(root);
        // The starting bit 0x8 hits both masks, so the first pass calls the adapter twice, each
        // time with null while no view model is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment, not OR, because 0x8 lies in both masks and covers any earlier
                // bits.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((net.quasanor.prometheus.detex.ui.subscribers.SubscribersViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable net.quasanor.prometheus.detex.ui.subscribers.SubscribersViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x4 lies in both masks, so a new view model reloads both LiveData objects and moves
            // both registrations.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Local ids match the updateLiveDataRegistration calls in executeBindings: 0 for
                // dataGroups, 1 for incomingGroup.
                return onChangeViewModelDataGroups((androidx.lifecycle.LiveData<java.util.List<net.quasanor.prometheus.detex.ui.subscribers.FleetUser>>) object, fieldId);
            case 1 :
                return onChangeViewModelIncomingGroup((androidx.lifecycle.LiveData<net.quasanor.prometheus.detex.ui.subscribers.FleetUser>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelDataGroups(androidx.lifecycle.LiveData<java.util.List<net.quasanor.prometheus.detex.ui.subscribers.FleetUser>> ViewModelDataGroups, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelIncomingGroup(androidx.lifecycle.LiveData<net.quasanor.prometheus.detex.ui.subscribers.FleetUser> ViewModelIncomingGroup, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // The bits are read and cleared under the lock, so a change during this pass sets new
            // bits for a later pass.
            mDirtyFlags = 0;
        }
        androidx.lifecycle.LiveData<java.util.List<net.quasanor.prometheus.detex.ui.subscribers.FleetUser>> ViewModelDataGroups = null;
        java.util.List<net.quasanor.prometheus.detex.ui.subscribers.FleetUser> viewModelDataGroupsGetValue = null;
        androidx.lifecycle.LiveData<net.quasanor.prometheus.detex.ui.subscribers.FleetUser> ViewModelIncomingGroup = null;
        net.quasanor.prometheus.detex.ui.subscribers.SubscribersViewModel ViewModel = mViewModel;
        net.quasanor.prometheus.detex.ui.subscribers.FleetUser viewModelIncomingGroupGetValue = null;

        if ((dirtyFlags & 0xfL) != 0) {


            // For example, a dataGroups change sets only 0x1: 0x1 & 0xd is nonzero, but 0x1 & 0xe
            // is 0, so incomingGroup is neither re-read nor re-applied.
            if ((dirtyFlags & 0xdL) != 0) {

                if (ViewModel != null) {
                    // read ViewModel.dataGroups
                    ViewModelDataGroups = ViewModel.getDataGroups();
                }
                // Passing null drops the old registration when there is no view model, so a
                // replaced model stops triggering rebinds.
                updateLiveDataRegistration(0, ViewModelDataGroups);


                if (ViewModelDataGroups != null) {
                    // read ViewModel.dataGroups.getValue()
                    viewModelDataGroupsGetValue = ViewModelDataGroups.getValue();
                }
            }
            if ((dirtyFlags & 0xeL) != 0) {

                if (ViewModel != null) {
                    // read ViewModel.incomingGroup
                    ViewModelIncomingGroup = ViewModel.getIncomingGroup();
                }
                updateLiveDataRegistration(1, ViewModelIncomingGroup);


                if (ViewModelIncomingGroup != null) {
                    // read ViewModel.incomingGroup.getValue()
                    viewModelIncomingGroupGetValue = ViewModelIncomingGroup.getValue();
                }
            }
        }
        if ((dirtyFlags & 0xdL) != 0) {

            // When a pass hits both masks, as after a new view model, this call runs before the
            // incoming-group call on the same recycler.
            net.quasanor.prometheus.detex.ui.bindings.RecyclerViewBindings.setRecyclerViewPropertiesR(this.recycler, viewModelDataGroupsGetValue);
        }
        if ((dirtyFlags & 0xeL) != 0) {

            // A change to incomingGroup alone sends only this value; the list is not sent again.
            net.quasanor.prometheus.detex.ui.bindings.RecyclerViewBindings.setRecyclerViewPropertiesR(this.recycler, viewModelIncomingGroupGetValue);
        }
    }
    /**
     * Every bit is set until the constructor's invalidateAll replaces the value with 0x8.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
