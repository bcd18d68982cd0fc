/*
 * Binds one list_item_user row to a FleetUser and a ListItemClicked. The name TextView shows the
 * user's object name. Clicks on the row, the menu button and the voice button are forwarded to the
 * listener along with the user's object id. mDirtyFlags holds 0x1 for a new listener, 0x2 for a
 * new FleetUser and 0x4 for invalidateAll, and executeBindings takes and clears these under the
 * object lock. The three click handlers are built once in the constructor and route through
 * _internalCallbackOnClick, which reads the current listener and user at click time.
 */
package net.quasanor.prometheus.detex.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import net.quasanor.prometheus.detex.BR;
import net.quasanor.prometheus.detex.ui.adapters.ListItemClicked;
import net.quasanor.prometheus.detex.ui.subscribers.FleetUser;

public class ListItemUserBindingImpl extends ListItemUserBinding implements net.quasanor.prometheus.detex.generated.callback.OnClickListener.Listener  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // No view is looked up by id alone. mapBindings fills four slots: the root
        // ConstraintLayout at 0, the two buttons at 1 and 2, and the name at 3.
        sViewsWithIds = null;
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // click handlers for the voice button, the whole row and the menu button
    @NonNull
    private final android.view.View.OnClickListener mCallback5;
    @NonNull
    private final android.view.View.OnClickListener mCallback3;
    @NonNull
    private final android.view.View.OnClickListener mCallback4;

    public ListItemUserBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ListItemUserBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There are zero local fields because the row observes no LiveData, which is why
        // onFieldChange has no cases.
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[1]
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[2]
            , (android.widget.TextView) bindings[3]
            );
        this.actionMore.setTag(null);
        this.actionVoiceCall.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.nameTextView.setTag(null);
        setRootTag(root);
        // Each handler carries a source id that _internalCallbackOnClick switches on: 3 for the
        // voice button, 1 for the row and 2 for the menu button. These match the views they are
        // attached to in executeBindings.
        mCallback5 = new net.quasanor.prometheus.detex.generated.callback.OnClickListener(this, 3);
        mCallback3 = new net.quasanor.prometheus.detex.generated.callback.OnClickListener(this, 1);
        mCallback4 = new net.quasanor.prometheus.detex.generated.callback.OnClickListener(this, 2);
        // This runs last, so the handlers exist before the first pass attaches them.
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
        boolean variableSet = true;
        // The listener id is checked before the view model id, and any other id returns false.
        if (BR.listener == variableId) {
            setListener((net.quasanor.prometheus.detex.ui.adapters.ListItemClicked) variable);
        }
        else if (BR.viewModel == variableId) {
            setViewModel((net.quasanor.prometheus.detex.ui.subscribers.FleetUser) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setListener(@Nullable net.quasanor.prometheus.detex.ui.adapters.ListItemClicked Listener) {
        this.mListener = Listener;
        synchronized(this) {
            // Bit 0x1 is not in mask 0x6, so a new listener changes no view. The handlers already
            // read mListener when they are clicked.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }
    public void setViewModel(@Nullable net.quasanor.prometheus.detex.ui.subscribers.FleetUser ViewModel) {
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
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        net.quasanor.prometheus.detex.ui.adapters.ListItemClicked listener = mListener;
        net.quasanor.prometheus.detex.ui.subscribers.FleetUser viewModel = mViewModel;
        java.lang.String viewModelObjectName = null;

        // Mask 0x6 is 0x2 | 0x4, so the name is refreshed for a new user or a full invalidation.
        // For example, if only setListener has run since the last pass, the flags are 0x1, and 0x1
        // & 0x6 is zero.
        if ((dirtyFlags & 0x6L) != 0) {
            // read ViewModel.objectName
                if (viewModel != null) {
                    viewModelObjectName = viewModel.getObjectName();
                }
        }
        // Only invalidateAll sets 0x4, so the click handlers are attached once and are not set
        // again when the user or listener changes.
        if ((dirtyFlags & 0x4L) != 0) {

            this.actionMore.setOnClickListener(mCallback4);
            this.actionVoiceCall.setOnClickListener(mCallback5);
            this.mboundView0.setOnClickListener(mCallback3);
        }
        if ((dirtyFlags & 0x6L) != 0) {

            // A null FleetUser leaves viewModelObjectName null, which clears the text.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.nameTextView, viewModelObjectName);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackView) {
        // A source id outside 1 to 3 does nothing.
        switch (sourceId) {
            case 1: {
                // row clicked
                ListItemClicked listener = mListener;
                FleetUser viewModel = mViewModel;
                // Both the listener and the user must be present at click time; a row clicked
                // before setViewModel or setListener has run is silently ignored.
                if (listener != null && viewModel != null) {
                    listener.onUnitClicked(callbackView, viewModel.getObjectId());
                }
                break;
            }
            case 2: {
                // menu button clicked
                ListItemClicked listener = mListener;
                FleetUser viewModel = mViewModel;
                if (listener != null && viewModel != null) {
                    listener.onOpenMenu(callbackView, viewModel.getObjectId());
                }
                break;
            }
            case 3: {
                // voice call button clicked
                ListItemClicked listener = mListener;
                FleetUser viewModel = mViewModel;
                if (listener != null && viewModel != null) {
                    listener.onVoiceClicked(callbackView, viewModel.getObjectId());
                }
                break;
            }
        }
    }
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
