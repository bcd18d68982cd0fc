/*
 * Base for view models: construction runs the subclass's createInject hook, errors go out through
 * a read-only LiveData, and Rx subscriptions are collected and disposed when the model is cleared.
 * A transformer marks whether a request is running.
 */
package net.quasanor.prometheus.detex.ui.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.disposables.CompositeDisposable
import net.quasanor.prometheus.detex.SingleLiveData

abstract class BaseViewModel: ViewModel() {

    init {
        // Runs before the properties below and every subclass property are initialized, so
        // createInject must not rely on any of them.
        createInject()
    }

    abstract fun createInject()

    protected val errorEvent = SingleLiveData<Throwable>()

    val errorEventData: LiveData<Throwable>
        get() = errorEvent

    protected var compositeDisposable: CompositeDisposable = CompositeDisposable()

    override fun onCleared() {
        super.onCleared()
        if (!compositeDisposable.isDisposed)
            compositeDisposable.dispose()
    }

    protected val requestInProgress = MutableLiveData<Boolean>()

    inner class WithProgress<T> : ObservableTransformer<T, T> {
        // postValue lets the flag change from whatever thread the source subscribes or finishes
        // on.
        override fun apply(source: Observable<T>): ObservableSource<T> {
            return source
                    .doOnSubscribe {
                        requestInProgress.postValue(true)
                    }
                    .doOnError { requestInProgress.postValue(false) }
                    .doOnComplete { requestInProgress.postValue(false) }
        }
    }
}
