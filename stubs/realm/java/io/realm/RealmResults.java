// Stand-in for Realm Java's io.realm.RealmResults (see Realm in stubs/realm): the stored objects a
// query found, as a list; asFlowable emits them and again after each commit that changes the class.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query, List<E> found) {
        super(found);
        this.query = query;
    }

    public E last() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return get(size() - 1);
    }

    public boolean deleteAllFromRealm() {
        query.realm.checkInTransaction();
        boolean deleted = !isEmpty();
        Realm.remove(query.type, this);
        clear();
        return deleted;
    }

    // Like Realm, later results arrive on the looper of the subscribing thread when it has one.
    public Flowable<RealmResults<E>> asFlowable() {
        return Flowable.create(emitter -> {
            Looper looper = Looper.myLooper();
            Handler handler = looper != null ? new Handler(looper) : null;
            Runnable emit = () -> {
                if (!emitter.isCancelled() && !query.realm.isClosed()) {
                    emitter.onNext(query.findAll());
                }
            };
            Runnable listener = () -> {
                if (handler != null) {
                    handler.post(emit);
                } else {
                    emit.run();
                }
            };
            Realm.addListener(query.type, listener);
            emitter.setCancellable(() -> Realm.removeListener(query.type, listener));
            emitter.onNext(this);
        }, BackpressureStrategy.LATEST);
    }
}
