package net.quasanor.prometheus.detex.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import net.quasanor.prometheus.detex.BR;
import net.quasanor.prometheus.detex.R;

/**
 * Dirty bits: 0x1 engineInited, 0x2 view model replaced, 0x4 invalidate all. The other views are
 * driven by DashboardFragment itself.
 */
public class FragmentDashboardBindingImpl extends FragmentDashboardBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Only untagged views are listed here, with their slots in the bindings array; the root
        // (slot 0) and the switch (slot 1) carry tags that the constructor clears.
        sViewsWithIds.put(R.id.spinner_container, 2);
        sViewsWithIds.put(R.id.interval_spinner, 3);
        sViewsWithIds.put(R.id.text_device_id, 4);
    }
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public FragmentDashboardBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 5 is the size of the bindings array: slot 0 is the root, slot 1 the switch, and slots 2
        // to 4 are the three views listed by id.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private FragmentDashboardBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observed field: local id 0 is the view model's engineInited.
        super(bindingComponent, root, 1
            , (android.widget.Spinner) bindings[3]
            , (android.widget.LinearLayout) bindings[2]
            , (androidx.appcompat.widget.SwitchCompat) bindings[1]
            , (android.widget.TextView) bindings[4]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // The layout tags are cleared once the views are mapped; setRootTag then records this
        // binding on the root, so a later lookup for that view finds it.
        this.mboundView0.setTag(null);
        this.switchTracker.setTag(null);
        setRootTag(root);
        // Starting from the invalidate-all bit lets the first executeBindings set the switch even
        // before a view model arrives; with no value, it is disabled.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment, not OR, because 0x4 lies inside mask 0x7 and already covers
                // any earlier bits.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The initial all-ones value also counts as pending, until the first pass clears it.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Any other id, such as BR.listener, returns false, so the caller can tell that this
        // layout did not take the variable.
        if (BR.viewModel == variableId) {
            setViewModel((net.quasanor.prometheus.detex.ui.dashboard.DashboardViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable net.quasanor.prometheus.detex.ui.dashboard.DashboardViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x2 makes executeBindings fetch engineInited from the new model and move the
            // LiveData registration to it.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelEngineInited((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelEngineInited(androidx.lifecycle.MutableLiveData<java.lang.Boolean> ViewModelEngineInited, int fieldId) {
        // Only whole-value changes (_all) mark the field dirty; returning true tells the base
        // class that a rebind is needed.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The bits are read and cleared together under the lock, so a change that arrives
            // during this pass sets fresh bits and triggers another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.lifecycle.MutableLiveData<java.lang.Boolean> ViewModelEngineInited = null;
        boolean viewModelEngineInitedGetValue = false;
        net.quasanor.prometheus.detex.ui.dashboard.DashboardViewModel ViewModel = mViewModel;

        if ((dirtyFlags & 0x7L) != 0) {


                if (ViewModel != null) {
                    // read ViewModel.engineInited
                    ViewModelEngineInited = ViewModel.getEngineInited();
                }
                // Passing null unregisters the previous LiveData when the view model is null or
                // replaced, so a stale model no longer triggers rebinds.
                updateLiveDataRegistration(0, ViewModelEngineInited);


                if (ViewModelEngineInited != null) {
                    // read ViewModel.engineInited.getValue()
                    viewModelEngineInitedGetValue = ViewDataBinding.safeUnbox(ViewModelEngineInited.getValue());
                }
        }
        if ((dirtyFlags & 0x7L) != 0) {

            // The switch stays disabled until the tracker controller is bound (null counts as false).
            this.switchTracker.setEnabled(viewModelEngineInitedGetValue);
        }
    }
    /**
     * Every bit is set until the constructor's invalidateAll replaces the value with 0x4.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
