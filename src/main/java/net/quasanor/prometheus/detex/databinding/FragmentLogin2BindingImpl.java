/*
 * Binds the sign-in layout to a SignInViewModel. The login, password and dns edit texts show the
 * view model's LiveData and write each edit back through the inverse listeners. The progress
 * LiveData switches the progress bar between VISIBLE and GONE, and the button calls
 * actionAttemptLogin. Setting the view model or a LiveData change sets dirty bits under the
 * object's lock and requests a rebind. executeBindings later takes and clears those bits and
 * reapplies only the views whose masks they hit. An edit goes view → inverse listener → LiveData →
 * onFieldChange → executeBindings → setText.
 */
package net.quasanor.prometheus.detex.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import net.quasanor.prometheus.detex.BR;
import net.quasanor.prometheus.detex.R;

/**
 * Dirty bits: 0x1 login, 0x2 password, 0x4 dns, 0x8 progress, 0x10 view model replaced, 0x20
 * invalidate all. Text edits flow back into the view model's LiveData through the inverse
 * listeners.
 */
public class FragmentLogin2BindingImpl extends FragmentLogin2Binding implements net.quasanor.prometheus.detex.generated.callback.OnClickListener.Listener {

    /**
     * No included layouts, so mapBindings finds every view in this layout alone.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // The eye image has an id but no expression.
        sViewsWithIds = new SparseIntArray();
        // Index 6 is where mapBindings stores the eye image, which the constructor casts from
        // bindings[6].
        sViewsWithIds.put(R.id.passVisibleTogler, 6);
    }
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    // sign-in button click
    @NonNull
    private final android.view.View.OnClickListener mCallback1;

    // Inverse of viewModel.login.getValue(): viewModel.login.setValue(text)
    private androidx.databinding.InverseBindingListener loginFieldandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Each listener reads the field's current text and pushes it into the matching
            // LiveData.
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(loginField);
            // Copied to a local so a concurrent setViewModel cannot swap it between the null check
            // and the use.
            net.quasanor.prometheus.detex.ui.login.SignInViewModel viewModel = mViewModel;
            // With no view model, or a null LiveData, the edit stays in the view only.
            if (viewModel != null) {
                androidx.lifecycle.MutableLiveData<java.lang.String> viewModelLogin = viewModel.getLogin();
                if (viewModelLogin != null) {
                    viewModelLogin.setValue(callbackArg_0);
                }
            }
        }
    };
    // Inverse of viewModel.password.getValue(): viewModel.password.setValue(text)
    private androidx.databinding.InverseBindingListener passwordFieldandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(passwordField);
            net.quasanor.prometheus.detex.ui.login.SignInViewModel viewModel = mViewModel;
            if (viewModel != null) {
                androidx.lifecycle.MutableLiveData<java.lang.String> viewModelPassword = viewModel.getPassword();
                if (viewModelPassword != null) {
                    viewModelPassword.setValue(callbackArg_0);
                }
            }
        }
    };
    // Inverse of viewModel.dns.getValue(): viewModel.dns.setValue(text)
    private androidx.databinding.InverseBindingListener dnsFieldandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(dnsField);
            net.quasanor.prometheus.detex.ui.login.SignInViewModel viewModel = mViewModel;
            if (viewModel != null) {
                androidx.lifecycle.MutableLiveData<java.lang.String> viewModelDns = viewModel.getDns();
                if (viewModelDns != null) {
                    viewModelDns.setValue(callbackArg_0);
                }
            }
        }
    };

    /**
     * Seven bound views, indexes 0 to 6, fill the array the private constructor casts.
     */
    public FragmentLogin2BindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentLogin2BindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Four observed fields: 0 login, 1 password, 2 dns, 3 progress.
        super(bindingComponent, root, 4
            , (androidx.appcompat.widget.AppCompatEditText) bindings[3]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[1]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[6]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[2]
            , (android.widget.ProgressBar) bindings[5]
            , (android.widget.Button) bindings[4]
            );
        // Clearing the tags the layout uses to locate bound views leaves them free for other use.
        this.dnsField.setTag(null);
        this.loginField.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.passwordField.setTag(null);
        this.progressView.setTag(null);
        this.signInButton.setTag(null);
        setRootTag(root);
        // Source id 1 reaches _internalCallbackOnClick, which ignores it because this is the only
        // callback.
        mCallback1 = new net.quasanor.prometheus.detex.generated.callback.OnClickListener(this, 1);
        // Sets 0x20 so the first executeBindings reads every LiveData and attaches the watchers
        // and the click listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Assigned rather than ORed: 0x20 is in every mask executeBindings tests, so nothing
        // earlier needs keeping.
        synchronized(this) {
                mDirtyFlags = 0x20L;
        }
        // Schedules executeBindings rather than running it now.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any pending bit, including a full invalidate, means the views are behind the data.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.viewModel is known here; any other id returns false so the caller can tell it
        // was not taken.
        if (BR.viewModel == variableId) {
            setViewModel((net.quasanor.prometheus.detex.ui.login.SignInViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable net.quasanor.prometheus.detex.ui.login.SignInViewModel ViewModel) {
        // Bit 0x10 is in all four field masks (0x31, 0x32, 0x34, 0x38), so a new view model
        // rereads and re-registers every LiveData. For example, 0x10 & 0x32 is 0x10, which is
        // nonzero.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the index given to updateLiveDataRegistration in executeBindings: 0
        // login, 1 password, 2 dns, 3 progress.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelField(0x1L, fieldId);
            case 1 :
                return onChangeViewModelField(0x2L, fieldId);
            case 2 :
                return onChangeViewModelField(0x4L, fieldId);
            case 3 :
                return onChangeViewModelField(0x8L, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelField(long dirtyBit, int fieldId) {
        // Only a whole-object change marks the bit and returns true; any other field id is ignored
        // and returns false.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= dirtyBit;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshotted and cleared under the lock, so a change arriving mid-binding sets fresh
            // bits and gets another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelLogin = null;
        java.lang.String viewModelLoginGetValue = null;
        androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelPassword = null;
        java.lang.String viewModelPasswordGetValue = null;
        androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelDns = null;
        java.lang.String viewModelDnsGetValue = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelProgress = null;
        boolean viewModelProgressGetValue = false;
        int viewModelProgressViewVISIBLEViewGONE = 0;
        net.quasanor.prometheus.detex.ui.login.SignInViewModel ViewModel = mViewModel;

        // 0x3f covers all six bits; with none set there is nothing to read.
        if ((dirtyFlags & 0x3fL) != 0) {


            // A login change sets only 0x1. Then 0x1 & 0x31 is nonzero and 0x1 & 0x32 is zero, so
            // only the login LiveData is reread and only loginField is rewritten.
            if ((dirtyFlags & 0x31L) != 0) {

                if (ViewModel != null) {
                    // read ViewModel.login
                    ViewModelLogin = ViewModel.getLogin();
                }
                // Moves the observer to the current LiveData, or drops it when null, so a replaced
                // view model's login stops triggering rebinds.
                updateLiveDataRegistration(0, ViewModelLogin);


                if (ViewModelLogin != null) {
                    // read ViewModel.login.getValue()
                    viewModelLoginGetValue = ViewModelLogin.getValue();
                }
            }
            if ((dirtyFlags & 0x32L) != 0) {

                if (ViewModel != null) {
                    // read ViewModel.password
                    ViewModelPassword = ViewModel.getPassword();
                }
                updateLiveDataRegistration(1, ViewModelPassword);


                if (ViewModelPassword != null) {
                    // read ViewModel.password.getValue()
                    viewModelPasswordGetValue = ViewModelPassword.getValue();
                }
            }
            if ((dirtyFlags & 0x34L) != 0) {

                if (ViewModel != null) {
                    // read ViewModel.dns
                    ViewModelDns = ViewModel.getDns();
                }
                updateLiveDataRegistration(2, ViewModelDns);


                if (ViewModelDns != null) {
                    // read ViewModel.dns.getValue()
                    viewModelDnsGetValue = ViewModelDns.getValue();
                }
            }
            if ((dirtyFlags & 0x38L) != 0) {

                if (ViewModel != null) {
                    // read ViewModel.progress
                    ViewModelProgress = ViewModel.getProgress();
                }
                updateLiveDataRegistration(3, ViewModelProgress);


                // A null progress LiveData or null value leaves false, which gives GONE below.
                if (ViewModelProgress != null) {
                    // read ViewModel.progress.getValue()
                    viewModelProgressGetValue = ViewDataBinding.safeUnbox(ViewModelProgress.getValue());
                }

                    // read ViewModel.progress.getValue() ? View.VISIBLE : View.GONE
                    viewModelProgressViewVISIBLEViewGONE = ((viewModelProgressGetValue) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
        }
        // setText skips a value equal to the current text, so an edit echoed back leaves the cursor.
        if ((dirtyFlags & 0x31L) != 0) {

            // Runs under the same mask as the read above, so the value set here is the one just
            // read.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.loginField, viewModelLoginGetValue);
        }
        if ((dirtyFlags & 0x32L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.passwordField, viewModelPasswordGetValue);
        }
        if ((dirtyFlags & 0x34L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.dnsField, viewModelDnsGetValue);
        }
        if ((dirtyFlags & 0x38L) != 0) {

            // The value computed under mask 0x38 above.
            this.progressView.setVisibility(viewModelProgressViewVISIBLEViewGONE);
        }
        // The watchers and the click callback never change, so they are attached on a full
        // invalidate only.
        if ((dirtyFlags & 0x20L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.dnsField, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, dnsFieldandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.loginField, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, loginFieldandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.passwordField, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, passwordFieldandroidTextAttrChanged);
            // mCallback1 forwards the click to _internalCallbackOnClick with source id 1.
            this.signInButton.setOnClickListener(mCallback1);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackView) {
        // sign-in button: viewModel.actionAttemptLogin()
        net.quasanor.prometheus.detex.ui.login.SignInViewModel viewModel = mViewModel;
        // A click before a view model is set does nothing.
        if (viewModel != null) {
            viewModel.actionAttemptLogin();
        }
    }
    /**
     * The field initializer runs before the constructor body, where invalidateAll replaces the
     * value with 0x20.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
