/*
 * Binds fragment_users to a SubscribersViewModel by passing the model's dataUsers list and
 * incomingUser value to the RecyclerView through RecyclerViewBindings.setRecyclerViewPropertiesR.
 * mDirtyFlags records why a rebind is due: 0x1 when dataUsers changes, 0x2 when incomingUser
 * changes, 0x4 from setViewModel and 0x8 from invalidateAll. executeBindings takes and clears
 * these bits under the object lock. It then re-reads only the LiveData whose masks match and
 * pushes each value to the recycler.
 */
package net.quasanor.prometheus.detex.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import net.quasanor.prometheus.detex.BR;

public class FragmentUsersBindingImpl extends FragmentUsersBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // No view is looked up by id alone. The two slots that mapBindings fills are the root
        // RelativeLayout at 0 and the RecyclerView at 1.
        sViewsWithIds = null;
    }
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public FragmentUsersBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private FragmentUsersBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There are two local field slots: 0 for the dataUsers LiveData and 1 for the incomingUser
        // LiveData, matching the cases in onFieldChange.
        super(bindingComponent, root, 2
            , (androidx.recyclerview.widget.RecyclerView) bindings[1]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.recycler.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This sets only bit 0x8, which both masks 0xd and 0xe contain, so the next pass
                // re-reads and re-applies both values.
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
            // Bit 0x4 is in both masks, so a new model refreshes the list and the incoming user
            // together.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Each case marks only its own bit, so a change in one LiveData does not cause the other
        // to be re-read.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelDataUsers((androidx.lifecycle.LiveData<java.util.List<net.quasanor.prometheus.detex.ui.subscribers.FleetUser>>) object, fieldId);
            case 1 :
                return onChangeViewModelIncomingUser((androidx.lifecycle.LiveData<net.quasanor.prometheus.detex.ui.subscribers.FleetUser>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelDataUsers(androidx.lifecycle.LiveData<java.util.List<net.quasanor.prometheus.detex.ui.subscribers.FleetUser>> ViewModelDataUsers, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelIncomingUser(androidx.lifecycle.LiveData<net.quasanor.prometheus.detex.ui.subscribers.FleetUser> ViewModelIncomingUser, int fieldId) {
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
        // Taking and zeroing the flags in one locked step means a change arriving mid-pass sets
        // new bits and schedules another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.lifecycle.LiveData<java.util.List<net.quasanor.prometheus.detex.ui.subscribers.FleetUser>> ViewModelDataUsers = null;
        java.util.List<net.quasanor.prometheus.detex.ui.subscribers.FleetUser> viewModelDataUsersGetValue = null;
        androidx.lifecycle.LiveData<net.quasanor.prometheus.detex.ui.subscribers.FleetUser> ViewModelIncomingUser = null;
        net.quasanor.prometheus.detex.ui.subscribers.SubscribersViewModel ViewModel = mViewModel;
        net.quasanor.prometheus.detex.ui.subscribers.FleetUser viewModelIncomingUserGetValue = null;

        if ((dirtyFlags & 0xfL) != 0) {


            // Mask 0xd is 0x1 | 0x4 | 0x8. For example, a dataUsers change alone leaves the flags
            // at 0x1, so this branch runs and the 0xe branch does not.
            if ((dirtyFlags & 0xdL) != 0) {

                if (ViewModel != null) {
                    // read ViewModel.dataUsers
                    ViewModelDataUsers = ViewModel.getDataUsers();
                }
                // This runs even with a null model, so that slot 0 drops any LiveData observed for
                // an earlier model.
                updateLiveDataRegistration(0, ViewModelDataUsers);


                if (ViewModelDataUsers != null) {
                    // read ViewModel.dataUsers.getValue()
                    viewModelDataUsersGetValue = ViewModelDataUsers.getValue();
                }
            }
            // Mask 0xe is 0x2 | 0x4 | 0x8, covering an incomingUser change, a new model or a full
            // invalidation.
            if ((dirtyFlags & 0xeL) != 0) {

                if (ViewModel != null) {
                    // read ViewModel.incomingUser
                    ViewModelIncomingUser = ViewModel.getIncomingUser();
                }
                updateLiveDataRegistration(1, ViewModelIncomingUser);


                if (ViewModelIncomingUser != null) {
                    // read ViewModel.incomingUser.getValue()
                    viewModelIncomingUserGetValue = ViewModelIncomingUser.getValue();
                }
            }
        }
        // With a null model or a null LiveData, the recycler receives null here.
        if ((dirtyFlags & 0xdL) != 0) {

            net.quasanor.prometheus.detex.ui.bindings.RecyclerViewBindings.setRecyclerViewPropertiesR(this.recycler, viewModelDataUsersGetValue);
        }
        // When both masks match, as after invalidateAll, this runs after the list update, so the
        // incoming user is applied to the recycler after the list.
        if ((dirtyFlags & 0xeL) != 0) {

            net.quasanor.prometheus.detex.ui.bindings.RecyclerViewBindings.setRecyclerViewPropertiesR(this.recycler, viewModelIncomingUserGetValue);
        }
    }
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
