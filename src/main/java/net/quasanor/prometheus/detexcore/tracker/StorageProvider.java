/*
 * Stores positions and text messages in a Realm that onStart opens and onStop closes, and on
 * Android main-thread timers pulls the unsent records and passes them to a StorageEventListener
 * for sending. Delivery results come back through setPositionDelivered, setMessageDelivered and
 * setBlackBoxDelivered, which mark or delete records; setBlackBoxDelivered also sends the next
 * position batch at once. syncProcessInProgress, set from outside and cleared by
 * setBlackBoxDelivered, stops the periodic position timer from sending while a batch is in flight.
 * A separate 10-second timer deletes day-old positions and reports sent and unsent counts, and
 * networkEnabled and networkDisabled start and stop only the sync timers. The timers use db on the
 * main thread, and Realm confines an instance to the thread that opened it, so onStart is expected
 * to run there.
 */
package net.quasanor.prometheus.detexcore.tracker;

import android.content.Context;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.quasanor.prometheus.detexcore.tracker.entity.Position;
import net.quasanor.prometheus.detexcore.tracker.entity.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageProvider {

    private final Logger logger = LoggerFactory.getLogger(StorageProvider.class.getSimpleName());

    /**
     * Emits a detached copy of every stored TextMessage once after onStart and again each time the
     * stored messages change.
     */
    public PublishSubject<List<TextMessage>> messagesObservable;
    /**
     * Seconds between runs of the position-batch and text-message timers.
     */
    private final int syncBlackBoxInterval = 60;
    /**
     * Seconds between runs of the photo-message timer.
     */
    private final int syncBlackBoxIntervalPhoto = 300;

    /**
     * All the subscriptions start as already-disposed Disposables, so the isDisposed checks and
     * dispose calls in onStartSyncBlackBox and onStop work before anything has subscribed.
     */
    private Disposable subscriptionPositionsStorageProvider;
    private Disposable subscriptionStorageInfoProvider;
    private Disposable subscriptionMessagesStorageProvider;
    private Disposable subscriptionPhotosStorageProvider;

    private Disposable subscriptionBroadcastProvider;
    private Disposable subscriptionLocationProvider;

    private StorageEventListener mListener;
    private Disposable subscriptionNetworkStatus;
    private Disposable subscriptionMessagesHistory;
    /**
     * True while a position batch is awaiting confirmation; the periodic position timer skips its
     * ticks until setBlackBoxDelivered resets it.
     */
    private boolean syncProcessInProgress = false;
    /**
     * When false, savePosition stores nothing, but the other methods still read and update
     * positions.
     */
    private boolean blackBox;
    private Context context;
    /**
     * Null before onStart and closed after onStop; most methods check both states before touching
     * it.
     */
    private Realm db;

    public StorageProvider(Context context, boolean blackBox, StorageEventListener listener) {
        this.context = context;
        this.blackBox = blackBox;
        subscriptionPositionsStorageProvider = Disposables.disposed();
        subscriptionStorageInfoProvider = Disposables.disposed();
        subscriptionMessagesStorageProvider = Disposables.disposed();
        subscriptionPhotosStorageProvider = Disposables.disposed();
        subscriptionBroadcastProvider = Disposables.disposed();
        subscriptionLocationProvider = Disposables.disposed();
        subscriptionNetworkStatus = Disposables.disposed();
        subscriptionMessagesHistory = Disposables.disposed();
        messagesObservable = PublishSubject.create();
        this.mListener = listener;
    }

    public void onStart() {
        // Each onStart opens a new instance, which onStop closes.
        db = Realm.getDefaultInstance();

        // asFlowable on RealmResults emits the current results and again on each change;
        // copyFromRealm detaches them, so subscribers can keep them after the Realm closes.
        subscriptionMessagesHistory = db.where(TextMessage.class)
                .findAll()
                .asFlowable()
                .map(new Function<RealmResults<TextMessage>, List<TextMessage>>() {
                    @Override
                    public List<TextMessage> apply(RealmResults<TextMessage> data) throws Exception {
                        return db.copyFromRealm(data);
                    }
                })
                .subscribe(new Consumer<List<TextMessage>>() {
                    @Override
                    public void accept(List<TextMessage> value) throws Exception {
                        messagesObservable.onNext(value);
                    }
                });

        // Ticks at once and then every 10 seconds on the main thread.
        subscriptionStorageInfoProvider = Observable.interval(0, 10, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // The cutoff is in seconds, so position times are compared as epoch
                        // seconds. Example: at 100000 s the cutoff is 100000 - 86400 = 13600, and
                        // every position with a time below 13600 is deleted.
                        db.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // drop positions older than one day
                                RealmResults<Position> results = realm.where(Position.class)
                                        .lessThan("time", (System.currentTimeMillis() / 1000L - 24 * 60 * 60))
                                        .findAll();
                                results.deleteAllFromRealm();
                            }
                        });
                    }
                })
                .map(new Function<Long, RealmResults<Position>>() {

                    @Override
                    public RealmResults<Position> apply(Long aLong) throws Exception {
                        // Only the sent and unsent counts computed in the next step are used; the
                        // subscriber ignores this query result.
                        RealmResults<Position> result = db.where(Position.class)
                                .equalTo("isSend", false)
                                .findAll();
                        return result;
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    // An error in the delete or query is logged, then retry() resubscribes and the
                    // interval starts over with no delay; an error thrown in the statistic step,
                    // which comes after retry(), reaches the final error consumer and ends this
                    // timer.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error(Log.getStackTraceString(throwable));
                    }
                })
                .retry()
                .doOnNext(new Consumer<RealmResults<Position>>() {
                    @Override
                    public void accept(RealmResults<Position> data) throws Exception {
                        // Two count queries; their totals go to the listener every tick.
                        long sentCount = db.where(Position.class).equalTo("isSend", true).count();
                        long unsentCount = db.where(Position.class).equalTo("isSend", false).count();
                        mListener.statistic(sentCount, unsentCount);

                    }
                })
                .subscribe(new Consumer<RealmResults<Position>>() {
                    @Override
                    public void accept(RealmResults<Position> data) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error(Log.getStackTraceString(throwable));
                    }
                });

        // Sync timers start here as well, so sending begins without waiting for networkEnabled.
        onStartSyncBlackBox();

        logger.debug("STARTED");
    }

    /**
     * Set by the caller when it sends a batch; setBlackBoxDelivered sets it back to false.
     */
    public void setSyncProcessInProgress(boolean syncProcessInProgress) {
        this.syncProcessInProgress = syncProcessInProgress;
    }

    /**
     * Does nothing when db is not open, blackBox is off or the position is null.
     * copyToRealmOrUpdate inserts the record or overwrites the stored one with the same primary
     * key; a failure is logged and not rethrown.
     */
    public void savePosition(final Position position) {
        if (db != null && !db.isClosed() && blackBox && position != null) {
            try {
                db.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm db) {
                        db.copyToRealmOrUpdate(position);
                        logger.debug("position saved");
                    }
                });
            } catch (Exception e) {
                logger.error("position saving error: " + e.getMessage());
            }
        }
    }

    /**
     * Looks positions up by their time. When state is true, the first match is marked sent, and a
     * missing match fails on the null findFirst result and is only logged. When state is false,
     * every position with that time is deleted.
     */
    public void setPositionDelivered(final long timePosition, final Boolean state) {
        if (db != null && !db.isClosed()) {
            db.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm db) {
                    if (state) {
                        try {
                            logger.debug("position => is sent");
                            Position p = db.where(Position.class).equalTo("time", timePosition).findFirst();
                            p.setSend(true);
                        } catch (Exception e) {
                            logger.debug("position => transaction error " + e.getMessage());
                        }
                    }
                    if (!state) {
                        logger.debug("position => is deleted");
                        db.where(Position.class).equalTo("time", timePosition).findAll().deleteAllFromRealm();
                    }
                }
            });
        }
    }

    /**
     * Unlike savePosition this ignores blackBox, and a failure in the transaction is not caught
     * here.
     */
    public void saveMessage(final TextMessage data) {
        if (db != null && !db.isClosed() && data != null) {
            db.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm db) {
                    db.copyToRealmOrUpdate(data);
                }
            });
        }
    }

    /**
     * findFirst returns null when no message has that time, and the exception from setDelivered
     * then propagates out of executeTransaction.
     */
    public void setMessageDelivered(final long timeMsg, final Boolean state) {
        if (db != null && !db.isClosed()) {
            db.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm db) {
                    TextMessage message = db.where(TextMessage.class).equalTo("time", timeMsg).findFirst();
                    message.setDelivered(state);
                }
            });
        }
    }

    /**
     * Clears syncProcessInProgress first, even when countPositions is zero, so the periodic timer
     * may send again. It then marks at most countPositions unsent positions at or after
     * timeFirstPosition as sent, oldest first. Example: 25 match and countPositions is 20, so the
     * 20 oldest are marked and "20 of 25" is logged; with 15 matches all 15 are marked.
     */
    public void setBlackBoxDelivered(final long timeFirstPosition, final int countPositions) {
        if (db != null && !db.isClosed()) {
            syncProcessInProgress = false;

            if (countPositions > 0) {
                db.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm db) {
                        RealmResults<Position> results = db.where(Position.class)
                                .equalTo("isSend", false)
                                .greaterThanOrEqualTo("time", timeFirstPosition)
                                .sort("time")
                                .findAll();
                        try {
                            if (results.size() > countPositions) {
                                int remaining = countPositions;
                                for (Position p : results) {
                                    if (remaining == 0) {
                                        break;
                                    }
                                    p.setSend(true);
                                    remaining = remaining - 1;
                                }
                                logger.debug("blackBox upd_c=> " + countPositions + " of " + results.size());
                            } else {
                                for (Position result : results) {
                                    result.setSend(true);
                                }
                                logger.debug("blackBox upd_c=> " + countPositions + " of " + results.size());
                            }

                        } catch (Exception e) {
                            // A failure while marking is logged and the transaction still commits
                            // whatever was set before it.
                            logger.debug("blackBox => " + e.getMessage());
                        }
                    }
                });

                // Sends the next batch right away instead of waiting for the timer: up to the 20
                // oldest unsent positions, passed as managed Realm objects, not copies.
                db.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm db) {
                        RealmResults<Position> res = db.where(Position.class).equalTo("isSend", false).sort("time").findAll();
                        logger.debug("BBX NEXT SIZE => " + res.size());

                        List<Position> positions = new ArrayList<>(20);
                        // With exactly one unsent position left nothing is sent here; the periodic
                        // timer, which sends any non-empty set, picks it up later.
                        if (res.size() > 1) {
                            for (Position r : res) {
                                positions.add(r);
                                if (positions.size() >= 20) {
                                    break;
                                }
                            }
                            mListener.sendBBoxMessages(positions);
                        }
                    }
                });
            }
        }
    }


    /**
     * Restarts only the three sync timers; the 10-second housekeeping timer and the message
     * history subscription stay as they are.
     */
    public void networkEnabled() {
        onStartSyncBlackBox();
    }

    public void networkDisabled() {
        onStopSyncBlackBox();
    }

    /**
     * Each timer is disposed before it is replaced, so repeated starts do not leave duplicate
     * timers running. The position timer first ticks after 10 s and then every 60 s, and it does
     * not set syncProcessInProgress itself.
     */
    private void onStartSyncBlackBox() {
        if (!subscriptionPositionsStorageProvider.isDisposed()) {
            subscriptionPositionsStorageProvider.dispose();
        }
        subscriptionPositionsStorageProvider = Observable.interval(10, syncBlackBoxInterval, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .filter(new Predicate<Long>() {
                    @Override
                    public boolean test(Long aLong) throws Exception {
                        // Ticks are dropped while a batch is awaiting confirmation, so no second
                        // batch overlaps the first.
                        if (syncProcessInProgress) {
                            logger.debug("BBX run");
                        }
                        return !syncProcessInProgress;
                    }
                })
                .map(new Function<Long, RealmResults<Position>>() {

                    @Override
                    public RealmResults<Position> apply(Long aLong) throws Exception {
                        logger.debug("BBX LOAD");

                        // Sorted ascending by time, so the batch below takes the oldest unsent
                        // positions first.
                        RealmResults<Position> result = db.where(Position.class)
                                .equalTo("isSend", false)
                                .sort("time")
                                .findAll();
                        return result;
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // After logging, retry() resubscribes and the interval restarts, waiting
                        // 10 s again before its first tick.
                        logger.error(Log.getStackTraceString(throwable));
                    }
                })
                .retry()
                .filter(new Predicate<RealmResults<Position>>() {
                    @Override
                    public boolean test(RealmResults<Position> data) throws Exception {
                        // Skips empty results, so the listener is never called with an empty batch
                        // from this timer.
                        return data.size() > 0;
                    }
                })
                .doOnNext(new Consumer<RealmResults<Position>>() {
                    @Override
                    public void accept(RealmResults<Position> data) throws Exception {
                        logger.debug("BBX POSITIONS SIZE => " + data.size());
                        List<Position> positions = new ArrayList<>();
                        // Caps the batch at 20. Example: 45 unsent positions send the 20 oldest; 7
                        // send all 7.
                        for (Position p : data) {
                            positions.add(p);
                            if (positions.size() >= 20) {
                                break;
                            }
                        }
                        mListener.sendBBoxMessages(positions);
                    }
                })
                .subscribe(new Consumer<RealmResults<Position>>() {
                    @Override
                    public void accept(RealmResults<Position> data) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error(Log.getStackTraceString(throwable));
                    }
                });

        if (!subscriptionMessagesStorageProvider.isDisposed()) {
            subscriptionMessagesStorageProvider.dispose();
        }
        // Ticks at once and then every 60 s, passing a detached copy of every undelivered message
        // to sendTextMessages, including messages that carry a photo path.
        subscriptionMessagesStorageProvider = Observable.interval(0, syncBlackBoxInterval, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .map(new Function<Long, RealmResults<TextMessage>>() {

                    @Override
                    public RealmResults<TextMessage> apply(Long aLong) throws Exception {
                        RealmResults<TextMessage> result = db.where(TextMessage.class)
                                .equalTo("isDelivered", false)
                                .findAll();
                        return result;
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error(Log.getStackTraceString(throwable));
                    }
                })
                .retry()
                .doOnNext(new Consumer<RealmResults<TextMessage>>() {
                    @Override
                    public void accept(RealmResults<TextMessage> data) throws Exception {
                        final List<TextMessage> messages = db.copyFromRealm(data);
                        mListener.sendTextMessages(messages);
                    }
                })
                .subscribe(new Consumer<RealmResults<TextMessage>>() {
                    @Override
                    public void accept(RealmResults<TextMessage> data) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error(Log.getStackTraceString(throwable));
                    }
                });


        if (!subscriptionPhotosStorageProvider.isDisposed()) {
            subscriptionPhotosStorageProvider.dispose();
        }
        // Queries the same undelivered messages as the text timer, but every 300 s, and passes
        // them to sendPhotoMessages.
        subscriptionPhotosStorageProvider = Observable.interval(0, syncBlackBoxIntervalPhoto, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .map(new Function<Long, RealmResults<TextMessage>>() {

                    @Override
                    public RealmResults<TextMessage> apply(Long aLong) throws Exception {
                        RealmResults<TextMessage> result = db.where(TextMessage.class)
                                .equalTo("isDelivered", false)
                                .findAll();
                        return result;
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error(Log.getStackTraceString(throwable));
                    }
                })
                .retry()
                .doOnNext(new Consumer<RealmResults<TextMessage>>() {
                    @Override
                    public void accept(RealmResults<TextMessage> data) throws Exception {
                        final List<TextMessage> messages = db.copyFromRealm(data);
                        mListener.sendPhotoMessages(messages);
                    }
                })
                .subscribe(new Consumer<RealmResults<TextMessage>>() {
                    @Override
                    public void accept(RealmResults<TextMessage> data) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error(Log.getStackTraceString(throwable));
                    }
                });
    }




    /**
     * Leaves the housekeeping timer and the history subscription running; onStop disposes those.
     */
    private void onStopSyncBlackBox() {
        if (!subscriptionPositionsStorageProvider.isDisposed()) {
            subscriptionPositionsStorageProvider.dispose();
        }

        if (!subscriptionPhotosStorageProvider.isDisposed()) {
            subscriptionPhotosStorageProvider.dispose();
        }

        if (!subscriptionMessagesStorageProvider.isDisposed()) {
            subscriptionMessagesStorageProvider.dispose();
        }
    }

    /**
     * After db is closed, the save and set methods do nothing because they check isClosed; the
     * field is not set back to null.
     */
    public void onStop() {
        logger.debug("STOPPED");
        onStopSyncBlackBox();
        if (!subscriptionStorageInfoProvider.isDisposed()) {
            subscriptionStorageInfoProvider.dispose();
        }
        if (!subscriptionMessagesHistory.isDisposed()) {
            subscriptionMessagesHistory.dispose();
        }
        if (!subscriptionBroadcastProvider.isDisposed()) {
            subscriptionBroadcastProvider.dispose();
        }
        if (!subscriptionLocationProvider.isDisposed()) {
            subscriptionLocationProvider.dispose();
        }
        if (!subscriptionNetworkStatus.isDisposed()) {
            subscriptionNetworkStatus.dispose();
        }
        if (db != null && !db.isClosed()) {
            db.close();
        }
    }

    /**
     * Opens its own default Realm and closes it again, leaving db as it is. Returns a copy of the
     * position with the greatest time, or null when none is stored, because last() throws on an
     * empty result.
     */
    public Position getLastKnownLocation() {
        Realm db = Realm.getDefaultInstance();
        try {
            RealmResults<Position> data = db.where(Position.class)
                    .sort("time")
                    .findAll();
            Position position = Position.copy(data.last());
            return position;
        }catch (Exception e){
            return null;
        } finally {
            db.close();
        }
    }

    /**
     * The timer callbacks arrive on the main thread; setBlackBoxDelivered calls sendBBoxMessages
     * on whatever thread invoked it.
     */
    public interface StorageEventListener {

        void sendPhotoMessages(final List<TextMessage> messages);

        /**
         * Receives at most 20 positions per call as managed Realm objects, valid only while the
         * Realm that produced them is open.
         */
        void sendBBoxMessages(final List<Position> messages);

        void sendTextMessages(final List<TextMessage> messages);

        /**
         * Called every 10 seconds with the counts of positions marked sent and not yet sent.
         */
        void statistic(final long sentCount, final long unsentCount);

    }
}
