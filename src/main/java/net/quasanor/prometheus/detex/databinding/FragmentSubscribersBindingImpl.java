/*
 * Binds fragment_subscribers to a SubscribersViewModel by showing or hiding an inner
 * RelativeLayout according to the model's progress LiveData. mDirtyFlags records why a rebind is
 * due: 0x1 when the observed progress LiveData reports a change, 0x2 from setViewModel and 0x4
 * from invalidateAll. Each path then requests a rebind. executeBindings later takes and clears the
 * flags under the object lock and works from its local copy.
 */
package net.quasanor.prometheus.detex.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import net.quasanor.prometheus.detex.BR;
import net.quasanor.prometheus.detex.R;

public class FragmentSubscribersBindingImpl extends FragmentSubscribersBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views with an id but no expression get fixed slots 2 and 3 in the array that mapBindings
        // fills. Slots 0 and 1 are the two RelativeLayouts the constructor reads, and the array
        // size of 4 must cover the highest slot, 3.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tabs, 2);
        sViewsWithIds.put(R.id.view_pager, 3);
    }
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    @NonNull
    private final android.widget.RelativeLayout mboundView1;

    public FragmentSubscribersBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private FragmentSubscribersBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There is one local field, slot 0, which is reserved for the progress LiveData that
        // executeBindings registers.
        super(bindingComponent, root, 1
            , (com.google.android.material.tabs.TabLayout) bindings[2]
            , (androidx.viewpager.widget.ViewPager) bindings[3]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // This runs last so the first pass sees every view assigned. It replaces the all-ones
        // initial flag value with 0x4 and schedules the first executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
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
        // Any variable id other than the view model's returns false, so callers can tell that the
        // variable does not belong to this layout.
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
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelProgress((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelProgress(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelProgress, int fieldId) {
        // Only a whole-object change marks the progress bit. Returning true tells the base class
        // that a rebind is needed.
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
            // Copying and zeroing the flags in one locked step means a change arriving during this
            // pass sets fresh bits and triggers another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelProgress = null;
        boolean viewModelProgressGetValue = false;
        net.quasanor.prometheus.detex.ui.subscribers.SubscribersViewModel ViewModel = mViewModel;
        int viewModelProgressVisibilityServerViewBindingRootAndroidViewViewVISIBLEViewGONE = 0;

        // Mask 0x7 covers all three causes, so any of them re-reads the progress value. For
        // example, after setViewModel alone the flags are 0x2, and 0x2 & 0x7 is non-zero.
        if ((dirtyFlags & 0x7L) != 0) {


                if (ViewModel != null) {
                    // read ViewModel.progress
                    ViewModelProgress = ViewModel.getProgress();
                }
                // This is called even when the model or its progress is null, so that slot 0 stops
                // observing a LiveData from an earlier model.
                updateLiveDataRegistration(0, ViewModelProgress);


                // A null LiveData or a null value leaves viewModelProgressGetValue false, so the
                // layout is GONE; safeUnbox turns a null Boolean into false.
                if (ViewModelProgress != null) {
                    // read ViewModel.progress.getValue()
                    viewModelProgressGetValue = ViewDataBinding.safeUnbox(ViewModelProgress.getValue());
                }
                if((dirtyFlags & 0x7L) != 0) {
                    if(viewModelProgressGetValue) {
                            dirtyFlags |= 0x10L;
                    }
                    else {
                            dirtyFlags |= 0x8L;
                    }
                }

                    // read ViewModel.progress.getValue() ? View.VISIBLE : View.GONE
                    viewModelProgressVisibilityServerViewBindingRootAndroidViewViewVISIBLEViewGONE = ((viewModelProgressGetValue) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        if ((dirtyFlags & 0x7L) != 0) {

            this.mboundView1.setVisibility(viewModelProgressVisibilityServerViewBindingRootAndroidViewViewVISIBLEViewGONE);
        }
    }
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
