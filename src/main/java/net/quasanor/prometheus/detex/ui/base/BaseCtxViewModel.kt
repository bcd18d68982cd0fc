/*
 * Base AndroidViewModel that calls createInject before setting up its own fields. It offers a
 * one-shot error stream, a request-in-progress flag and a CompositeDisposable that onCleared
 * disposes. Requests wrapped with WithProgress post true to the flag on subscribe and false on
 * error or completion.
 */
package net.quasanor.prometheus.detex.ui.base

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.disposables.CompositeDisposable

import net.quasanor.prometheus.detex.SingleLiveData

abstract class BaseCtxViewModel(app: Application): AndroidViewModel(app) {

    protected val errorEvent:SingleLiveData<Throwable>
    protected var compositeDisposable: CompositeDisposable

    protected val requestInProgress: MutableLiveData<Boolean>

    init {
        // createInject runs before the fields below are assigned, so an override must not touch
        // errorEvent, compositeDisposable or requestInProgress.
        createInject()
        errorEvent = SingleLiveData()
        compositeDisposable = CompositeDisposable()
        requestInProgress = MutableLiveData()
    }

    val errorEventLiveData: LiveData<Throwable>
        get() = errorEvent

    abstract fun createInject()

    // Marks a request as in progress from subscription until error or completion.
    inner class WithProgress<T> : ObservableTransformer<T, T> {
        override fun apply(source: Observable<T>): ObservableSource<T> {
            return source
                    .doOnSubscribe { requestInProgress.postValue(true) }
                    .doOnError { requestInProgress.postValue(false) }
                    .doOnComplete { requestInProgress.postValue(false) }
        }
    }

    override fun onCleared() {
        super.onCleared()

        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
    }
}
