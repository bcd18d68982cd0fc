/*
 * Turns raw device location fixes into Position updates for a listener, adapting how often fixes
 * are requested. Fixes come from the Play services fused provider when available, otherwise from
 * LocationManager, and both deliver through one PendingIntent broadcast that an internal receiver
 * decodes and pushes into a subject. onStart builds an Rx chain over that subject: it throttles,
 * filters by accuracy, switches between normal, bad-signal and parking intervals, drops fixes that
 * add little, converts to Position, marks SOS or assist and hands the result to the listener. The
 * chain and the request methods share mutable flags, the stationary buffer and the last emitted
 * location. Calls go construct, onStart, then any of onSosRequest, onAssistRequest or
 * intervalChanged, and finally onStop.
 */
package net.quasanor.prometheus.detexcore.tracker;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.quasanor.prometheus.detexcore.tracker.entity.Position;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationProvider {
    /**
     * Broadcast action built from the package name in the constructor; the PendingIntent and the
     * receiver's filter both use it, so only this app's location broadcasts match.
     */
    private final String LOCATION_UPDATE_ACTION;
    /**
     * Rebuilt by every onStartUpdate with the current interval; the one built in init is replaced
     * before the client is first connected.
     */
    private LocationRequest locationRequest;

    // парамметры интервалов
    private final int MIN_ACCURACY = 50;
    /**
     * Accuracy radii are in metres, as Location.getAccuracy reports them: normal fixes must be
     * within 50 m, SOS and assist fixes within 100 m, and once 2000 ms of fix time have passed
     * since the request any accuracy is taken.
     */
    private final int MIN_ACCURACY_SOS = 100;
    private final int SOS_ACCURACY_TIMEOUT = 2 * 1000;

    /**
     * Request intervals in milliseconds: 3 s normally, 20 s while parked, 30 s after a long run of
     * poor accuracy.
     */
    private final int LOCATION_UPDATE_INTERVAL = 3 * 1000;
    private final int LOCATION_UPDATE_MAX_INTERVAL = 20 * 1000;
    private final int LOCATION_UPDATE_BAD_GPS_INTERVAL = 30 * 1000;

    /**
     * BAD_SIGNAL_INTERVAL is 20 minutes without a fix of 50 m or better; IDLE_TIME_DETECT is 2
     * minutes of slow fixes before parking mode starts.
     */
    private final int BAD_SIGNAL_INTERVAL = 20 * 60 * 1000;
    private final int IDLE_TIME_DETECT = 2 * 60 * 1000;
    /**
     * Thresholds for letting a moving fix through AutoFilterTransformer: speed change in m/s,
     * bearing change in degrees, distance in metres and elapsed fix time in milliseconds (150 s).
     */
    private final float MIN_DELTA_SPEED = 1.0f;
    private final int MIN_DELTA_BEARING = 15;
    private final int MIN_MOVING_DISTANCE = 100;
    private final int MOVING_POSITION_INTERVAL = 150 * 1000;

    /**
     * Speeds below 1.4 m/s count as stationary and above it as moving. MIN_DISTANCE is the 50 m
     * radius used both for filtering slow fixes and for leaving parking.
     */
    private final float MIN_ZERO_SPEED = 1.4f;
    private final int MIN_DISTANCE = 50;
    private LocationEventListener mListener;
    //SOS
    private boolean sosRequest = false;
    /**
     * Request times are compared against fix times from Location.getTime in the accuracy filter,
     * so they must use the same epoch milliseconds.
     */
    private long sosRequestTime = 0;
    private boolean assistRequest = false;
    private long assistRequestTime = 0;

    /**
     * Interval currently requested, in milliseconds; 0 until the first start.
     */
    private long currentInterval;
    /**
     * Fix time of the first slow fix in the current stationary run; 0 means no run is being timed.
     */
    private long firstTimestampWithZeroSpeed = 0;
    /**
     * True when the stored preference interval is 0. When false, parking detection and the
     * redundancy filter are both skipped.
     */
    private boolean autoIntervalSettings;

    private FusedLocationProviderApi fusedLocationProvider;
    private LocationManager locationManager;
    private GoogleApiClient client;

    private Observable<Location> locationObservable;

    /**
     * These start out disposed so that the isDisposed checks in onStart and onStop behave
     * correctly before anything has been subscribed.
     */
    private Disposable subscriptionLocationUpdate = Disposables.disposed();
    private Disposable subscriptionBroadcastListener = Disposables.disposed();

    private PendingIntent pendingIntent = null;

    /**
     * The receiver pushes each decoded fix here. It is the source of the chain built in onStart,
     * and as a PublishSubject it drops fixes that arrive while nothing is subscribed.
     */
    private PublishSubject<Location> broadcastPublisher = PublishSubject.create();
    /**
     * Time of the latest fix with accuracy at or below MIN_ACCURACY, set to wall-clock time on
     * start; the bad-signal check counts 20 minutes from it.
     */
    private long timeGoodGps = 0;
    /**
     * These are set when the interval was raised for poor accuracy or for standing still; every
     * restart through onStartUpdate() clears both.
     */
    private boolean badSignalMode = false;
    private boolean parkingMode = false;


    /**
     * Slow fixes of the current stationary run, all within 50 m of one another; the most accurate
     * becomes the frozen position.
     */
    private List<Location> buffer = new ArrayList<>();
    /**
     * Position reported once on entering parking; while it is null in parking mode, the next fix
     * is let through and replaced by it.
     */
    private Location freezeLocation = null;
    private Location lastFreezeLocation = null;

    private final Logger logger = LoggerFactory.getLogger(LocationProvider.class.getSimpleName());

    /**
     * Last location emitted by AutoFilterTransformer, used as the reference for the next distance,
     * speed and bearing comparison.
     */
    private Location currentPosition;
    private Context context;
    private boolean googleStart = false;
    /**
     * Stays -1 until init stores the ConnectionResult code from Play services; SUCCESS selects the
     * fused provider for the whole lifetime of this object.
     */
    private int isGoogleApiAvailability = -1;

    public long getCurrentInterval() {
        return currentInterval;
    }

    public boolean isAutoIntervalSettings() {
        return autoIntervalSettings;
    }

    public int getIsGoogleApiAvailability() {
        return isGoogleApiAvailability;
    }

    /**
     * The action string must be set before init, because init builds the PendingIntent from it.
     */
    public LocationProvider(Context context, LocationEventListener presenter) {
        currentInterval = 0;
        autoIntervalSettings = true;

        this.context = context;
        this.mListener = presenter;
        LOCATION_UPDATE_ACTION = context.getPackageName() + ".upd_location";
        init();
    }

    /**
     * Picks the provider once: with Play services it sets up the fused API and a GoogleApiClient,
     * otherwise LocationManager. Exactly one of fusedLocationProvider and locationManager ends up
     * non-null, and later code branches on fusedLocationProvider.
     */
    private void init() {
        isGoogleApiAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        logger.debug("GoogleApiAvailability: " + isGoogleApiAvailability);
        int pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 31 the mutability must be given; mutable, so that the fused provider and
        // LocationManager can add the location extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) pendingFlag |= PendingIntent.FLAG_MUTABLE;
        // Request code 1 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its
        // extras. The fusedProvider extra tells the receiver whether to read a LocationResult or
        // the LocationManager extra.
        pendingIntent = PendingIntent.getBroadcast(context, 1, new Intent(LOCATION_UPDATE_ACTION).setPackage(context.getPackageName()).putExtra("fusedProvider", (isGoogleApiAvailability == ConnectionResult.SUCCESS)), pendingFlag);
        if (isGoogleApiAvailability == ConnectionResult.SUCCESS) {
            fusedLocationProvider = LocationServices.FusedLocationApi;
            locationManager = null;
            client = new GoogleApiClient.Builder(context.getApplicationContext())
                    .addApi(LocationServices.API)
                    .build();
            locationRequest = new LocationRequest()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(currentInterval)
                    .setFastestInterval(currentInterval);
        } else {
            // This is a legacy LocationManager implementation:
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            fusedLocationProvider = null;
        }
    }


    /**
     * Registers the receiver, builds the processing chain and only then starts updates, so the
     * chain is subscribed before the first fix reaches the subject.
     */
    public void onStart() {
        // the 20 minutes of poor signal are counted from the start
        timeGoodGps = System.currentTimeMillis();
        registerBroadcastListener();
        locationObservable = broadcastPublisher;
        // On LocationManager devices, updates are requested here with the interval held from
        // before (0 on the first start), and onStartUpdate at the end requests again with the
        // preference interval.
        if (fusedLocationProvider == null) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            try {
                locationManager
                        .requestLocationUpdates(currentInterval,
                                0,
                                criteria,
                                pendingIntent);
            } catch (SecurityException e) {
                logger.error(e.getMessage());
            }

        }

        // Disposes a chain left from an earlier start, so that only one chain feeds the listener.
        if (!subscriptionLocationUpdate.isDisposed()) subscriptionLocationUpdate.dispose();
        subscriptionLocationUpdate =
                locationObservable
                        .doOnNext(new Consumer<Location>() {
                            @Override
                            public void accept(Location location) throws Exception {
                                logger.debug("RAW => " + location);
                            }
                        })
                        .compose(new UpdateIntervalTransformerExtend())
                        .compose(new AutoFilterTransformer())
                        .map(new Function<Location, Position>() {
                            @Override
                            public Position apply(Location location) throws Exception {
                                return Position.formLocation(location);
                            }
                        })
                        .doOnNext(new Consumer<Position>() {
                            @Override
                            public void accept(Position position) throws Exception {

                                // The flags go onto the first Position that gets through both
                                // transformers after the request and are then cleared, so only one
                                // position is marked. While a flag is set, both filters relax, so
                                // that position arrives quickly.
                                if (sosRequest || assistRequest) {
                                    if (sosRequest) {
                                        position.setSos(sosRequest);
                                        sosRequest = false;
                                    }

                                    if (assistRequest) {
                                        position.setAssist(assistRequest);
                                        assistRequest = false;
                                    }
                                }

                                logger.debug("POSITION => " + position.toString());

                            }
                        })
                        .doOnNext(new Consumer<Position>() {
                            @Override
                            public void accept(Position position) throws Exception {
                                mListener.sendPosition(position);
                            }
                        })
                        .subscribe(
                                new Consumer<Position>() {
                                    @Override
                                    public void accept(Position position) throws Exception {
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        logger.error(Log.getStackTraceString(throwable));
                                    }
                                });
        onStartUpdate();
    }

    /**
     * Marks the next position as SOS and restarts updates at 3 s. sosTime is later compared with
     * fix times to decide when any accuracy is accepted.
     */
    public void onSosRequest(long sosTime) {
        sosRequest = true;
        sosRequestTime = sosTime;
        logger.debug("request SOS");
        enforceUpdate();
    }

    /**
     * Works like onSosRequest but for the assist flag; both can be pending at once and then land
     * on the same position.
     */
    public void onAssistRequest(long assistTime) {
        assistRequest = true;
        assistRequestTime = assistTime;
        logger.debug("request Assist");
        enforceUpdate();

    }

    /**
     * Drops any stationary run and parking state so that no frozen position replaces the requested
     * one. It then restarts at the fixed 3 s interval, whatever the preference says.
     */
    private void enforceUpdate() {
        firstTimestampWithZeroSpeed = 0;
        buffer.clear();
        parkingMode = false;
        freezeLocation = null;
        onStopUpdate();
        onStartUpdate(LOCATION_UPDATE_INTERVAL);
    }

    /**
     * Call this after the interval preference changes; onStartUpdate() re-reads it.
     */
    public void intervalChanged() {
        onStopUpdate();
        onStartUpdate();
    }

    /**
     * The preference holds seconds, with 0 meaning automatic. For example, a stored 10 gives 10000
     * ms with auto mode off, and a stored 0 gives 3000 ms with auto mode on. Both adaptive modes
     * are cleared because this is a fresh start.
     */
    private void onStartUpdate() {
        //читаем настройки
        long interval = PreferenceManager.getDefaultSharedPreferences(context).getLong(TrackerController.getGPS_UPDATE_INTERVAL_KEY(), 0) * 1000;
        autoIntervalSettings = interval == 0;
        badSignalMode = false;
        parkingMode = false;
        onStartUpdate(autoIntervalSettings ? LOCATION_UPDATE_INTERVAL : interval);
    }

    /**
     * Stores the interval for the getter and for the throttle of any chain composed later. The
     * fused path only connects the client here; the actual request is made in onConnected, using
     * the request built just above.
     */
    private void onStartUpdate(final long interval) {
        currentInterval = interval;
        logger.debug("interval->" + interval);
        if (fusedLocationProvider != null) {
            locationRequest = new LocationRequest()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(currentInterval)
                    .setFastestInterval(currentInterval);
            googleStart = true;
            client.registerConnectionCallbacks(connectionCallbacks);
            client.connect();
        } else {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            try {
                locationManager
                        .requestLocationUpdates(currentInterval,
                                0,
                                criteria,
                                pendingIntent);
            } catch (SecurityException e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * The fused path removes updates and disconnects only while the client is connected, and
     * unregisters the callbacks in both cases, pairing with the registration in onStartUpdate.
     * Exceptions on the legacy path are logged and ignored.
     */
    private void onStopUpdate() {
        if (fusedLocationProvider != null) {
            googleStart = false;
            if (client.isConnected()) {
                fusedLocationProvider.removeLocationUpdates(client, pendingIntent);
                client.disconnect();
            }
            client.unregisterConnectionCallbacks(connectionCallbacks);
        } else {
            try {
                locationManager.removeUpdates(pendingIntent);
            } catch (Exception ex) {
                logger.debug("onStop " + ex.getMessage());
            }

        }
    }

    /**
     * Unregisters the receiver, stops updates and disposes the chain. Calling it without onStart
     * is tolerated because the registered flag guards the unregister call.
     */
    public void onStop() {
        unregisterBroadcastListener();
        onStopUpdate();
        if (!subscriptionBroadcastListener.isDisposed())
            subscriptionBroadcastListener.dispose();
        if (!subscriptionLocationUpdate.isDisposed())
            subscriptionLocationUpdate.dispose();
    }

    /**
     * Connecting is asynchronous, so requestLocationUpdates runs here with the request built by
     * the latest onStartUpdate; googleStart only gates the log line.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(@Nullable final Bundle bundle) {
            if (googleStart)
                logger.debug("GoogleApiClient connected");
            fusedLocationProvider.requestLocationUpdates(client, locationRequest, pendingIntent);
        }

        @Override
        public void onConnectionSuspended(final int cause) {
            logger.debug("GoogleApiClient suspended");
        }
    };

    /**
     * Returns the fix with the smallest accuracy radius, or null for an empty list; on ties the
     * earlier fix is kept. For example, radii 30, 12, 12 and 40 give the second fix.
     */
    private Location bestStopLocationFromBuffer(List<Location> currentBuff) {
        logger.debug("bestLocation b_size:" + currentBuff.size() + "");

        if (currentBuff.size() == 0) {
            return null;
        } else if (currentBuff.size() == 1) {
            return currentBuff.get(0);
        } else {
            Location l = currentBuff.get(0);
            for (Location loc : currentBuff) {
                if (loc.getAccuracy() < l.getAccuracy())
                    l = loc;
            }
            logger.debug("bestLocation l:" + l.toString());
            return l;
        }
    }

    /**
     * Guards unregisterReceiver, which throws for a receiver that is not registered.
     */
    private boolean registered = false;
    private void registerBroadcastListener() {
        registered = true;
        IntentFilter filter = new IntentFilter(LOCATION_UPDATE_ACTION);
        // From API 33, a receiver registered at runtime must declare whether it is exported; this
        // one is not, because the expected broadcasts are sent through this app's own
        // PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(lores, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(lores, filter);
        }
    }

    private void unregisterBroadcastListener() {
        if (registered) {
            registered = false;
            context.unregisterReceiver(lores);
        }
    }

    /**
     * Decodes a broadcast from either provider and forwards one Location to the subject. Fused
     * intents without a LocationResult are ignored, and only the last location of a batched result
     * is used.
     */
    private BroadcastReceiver lores = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean fused = intent.getBooleanExtra("fusedProvider", false);
            if (fused && !LocationResult.hasResult(intent))
                return;
            logger.debug("location updated");
            Location l = null;
            if (fused) {
                LocationResult result = LocationResult.extractResult(intent);
                l = result.getLastLocation();
            } else
                l = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
            // A provider enabled/disabled broadcast carries no location.
            if (l != null)
                broadcastPublisher.onNext(l);
        }
    };

    /**
     * Receives each Position that survives both transformers, with the SOS and assist flags
     * already applied.
     */
    public interface LocationEventListener {
        void sendPosition(@Nonnull Position position);
    }

    /**
     * Drops fixes that add little to the previously emitted one, but only in auto mode and outside
     * SOS or assist. In parking mode it lets just the first fix through and swaps it for the
     * frozen position.
     */
    private class AutoFilterTransformer implements ObservableTransformer<Location, Location> {

        @Override
        public ObservableSource<Location> apply(Observable<Location> upstream) {
            return
                    upstream
                            .filter(new Predicate<Location>() {
                                @Override
                                public boolean test(Location location) throws Exception {
                                    if (sosRequest || assistRequest) {
                                        logger.debug("a=f POS SKIP=> " + false);
                                        return true;
                                    }

                                    if (!autoIntervalSettings) {
                                        logger.debug("a=f POS SKIP=> " + false);
                                        return true;
                                    }

                                    // Once freezeLocation is set, every further fix is dropped
                                    // until parking ends and clears it.
                                    if (parkingMode) {
                                        logger.debug("p=t POS SKIP=>" + (freezeLocation == null));
                                        return freezeLocation == null;
                                    }

                                    // With no usable reference yet, including a position at 0,0,
                                    // the fix is let through.
                                    if (currentPosition == null ||
                                            (currentPosition.getLatitude() == 0 && currentPosition.getLongitude() == 0)) {
                                        logger.debug("POS SKIP=> " + false);
                                        return true;
                                    }

                                    float[] d = {0};
                                    Location.distanceBetween(
                                            currentPosition.getLatitude(),
                                            currentPosition.getLongitude(),
                                            location.getLatitude(),
                                            location.getLongitude(),
                                            d
                                    );

                                    // Folds the bearing difference into 0..180. For example,
                                    // bearings of 350 and 10 degrees give 340, which folds to 20;
                                    // that exceeds 15 and lets the fix through.
                                    int bearingDelta = (int) Math.abs(location.getBearing() - currentPosition.getBearing());
                                    bearingDelta = bearingDelta >= 180 ? 360 - bearingDelta : bearingDelta;

                                    boolean allowed = false;
                                    // A moving fix passes if any one change is large enough: speed
                                    // by more than 1 m/s, bearing by more than 15 degrees,
                                    // position by more than 100 m, or 150 s of fix time. A slow
                                    // fix passes only once it is more than 50 m from the
                                    // reference.
                                    if (location.getSpeed() > MIN_ZERO_SPEED) {
                                        allowed = Math.abs(location.getSpeed() - currentPosition.getSpeed()) > MIN_DELTA_SPEED ||
                                                bearingDelta > MIN_DELTA_BEARING ||
                                                d[0] > MIN_MOVING_DISTANCE ||
                                                location.getTime() - currentPosition.getTime() >= MOVING_POSITION_INTERVAL;
                                    } else {
                                        allowed = d[0] > MIN_DISTANCE;
                                    }
                                    logger.debug("POS SKIP=>" + !allowed);
                                    return allowed;
                                }
                            })
                            .map(new Function<Location, Location>() {
                                @Override
                                public Location apply(Location location) throws Exception {
                                    // On the first fix after entering parking, the most accurate
                                    // buffered fix replaces it (or the fix is kept if the buffer
                                    // is empty). It is stamped with the incoming fix time so the
                                    // position carries a current time; this modifies the buffered
                                    // Location object itself.
                                    if (!sosRequest && !assistRequest &&
                                            parkingMode) {
                                        //send freeze location
                                        logger.debug("send freeze");

                                        freezeLocation = bestStopLocationFromBuffer(buffer);
                                        if (freezeLocation == null)
                                            freezeLocation = location;
                                        freezeLocation.setTime(location.getTime());
                                        location = freezeLocation;
                                    }
                                    return location;
                                }
                            })
                            .doOnNext(new Consumer<Location>() {
                                @Override
                                public void accept(Location location) throws Exception {
                                    // Updated only for fixes that passed, so comparisons are made
                                    // against the last reported position, including a frozen one.
                                    currentPosition = location;
                                }
                            });
        }
    }

    /**
     * Throttles raw fixes, switches between the normal and bad-signal intervals, keeps only fixes
     * accurate enough, and in auto mode detects standing still to enter and leave parking mode.
     */
    private class UpdateIntervalTransformerExtend implements ObservableTransformer<Location, Location> {
        @Override
        public ObservableSource<Location> apply(Observable<Location> upstream) {
            // The window is 90% of currentInterval as it stands when onStart composes the chain,
            // for example 2700 ms for 3000 ms; later interval changes do not alter it.
            return upstream
                    .throttleFirst((long) (0.9 * currentInterval), TimeUnit.MILLISECONDS)
                    .doOnNext(new Consumer<Location>() {
                        @Override
                        public void accept(Location location) throws Exception {
                            // Runs before the accuracy filter, so every throttled fix, even one
                            // rejected later, can change the interval; the 20-minute check is only
                            // made when a fix arrives.
                            if (location.getAccuracy() <= MIN_ACCURACY)
                                timeGoodGps = location.getTime();

                            // Restarting through onStartUpdate() re-reads the preference and
                            // clears both modes. The return skips only the bad-signal check below;
                            // the fix still flows on.
                            if (badSignalMode && location.getAccuracy() <= MIN_ACCURACY) {
                                //возвращаем обычный интервал
                                badSignalMode = false;
                                parkingMode = false;
                                logger.debug("INCREASE FREQUENCY GPS");
                                onStopUpdate();
                                onStartUpdate();
                                return;
                            }


                            // With timeGoodGps at t, the first fix arriving after t plus 1200000
                            // ms switches to 30 s requests; badSignalMode stops this from
                            // repeating on later fixes.
                            if (!badSignalMode
                                    && timeGoodGps + BAD_SIGNAL_INTERVAL < System.currentTimeMillis()) {
                                //увеличиваем интервал
                                badSignalMode = true;
                                logger.debug("REDUCE FREQUENCY GPS");
                                onStopUpdate();
                                onStartUpdate(LOCATION_UPDATE_BAD_GPS_INTERVAL);
                            }

                        }
                    })
                    .filter(new Predicate<Location>() {
                        // SOS takes precedence over assist when both are pending. For example,
                        // with a request at 10000, a fix at 11500 with a 300 m radius is rejected,
                        // but the same fix at 12500 passes because 2500 exceeds 2000.
                        @Override
                        public boolean test(Location location) throws Exception {
                            //пропускаем локации, которые меньше по точности, чем минимальная
                            if (sosRequest)
                                return location.getAccuracy() <= MIN_ACCURACY_SOS || location.getTime() - sosRequestTime > SOS_ACCURACY_TIMEOUT;
                            else if (assistRequest)
                                return location.getAccuracy() <= MIN_ACCURACY_SOS || location.getTime() - assistRequestTime > SOS_ACCURACY_TIMEOUT;
                            else
                                return location.getAccuracy() <= MIN_ACCURACY;
                        }
                    })
                    .doOnNext(new Consumer<Location>() {
                        @Override
                        public void accept(Location location) throws Exception {
                            //не учитываем локации для изменения интервала, если интервал фиксированный
                            if (!autoIntervalSettings)
                                return;

                            logger.debug("change interval block");
                            // A slow fix with no active run starts one at its fix time. The same
                            // fix then falls into the next block and becomes the first buffer
                            // entry.
                            if (firstTimestampWithZeroSpeed == 0 && location.getSpeed() < MIN_ZERO_SPEED) {
                                logger.debug("1");
                                firstTimestampWithZeroSpeed = location.getTime();
                                buffer.clear();
                            }

                            // Each slow fix joins the buffer. If it lies more than 50 m from any
                            // buffered fix, the run ends and the buffer is emptied, so buffered
                            // fixes stay within 50 m of one another.
                            if (firstTimestampWithZeroSpeed != 0
                                    && location.getSpeed() < MIN_ZERO_SPEED &&
                                    !parkingMode) {

                                logger.debug("2");
                                buffer.add(location);
                                for (Location l : buffer) {

                                    if (location.distanceTo(l) > MIN_DISTANCE) {
                                        firstTimestampWithZeroSpeed = 0;
                                        break;
                                    }
                                }
                                if (firstTimestampWithZeroSpeed == 0) {
                                    logger.debug("2.1");
                                    buffer.clear();
                                }


                            }
                            // A speed of exactly 1.4 m/s passes none of these speed tests and
                            // leaves the run unchanged.
                            if (location.getSpeed() > MIN_ZERO_SPEED) {
                                logger.debug("3");
                                //объект движется, сбрасываем буфер
                                firstTimestampWithZeroSpeed = 0;
                                buffer.clear();

                            }


                            // Idle time is the wall-clock time now minus the run's first fix time.
                            // After more than 2 minutes, parking starts with 20 s requests, and
                            // the next fix reaching AutoFilterTransformer is replaced by the
                            // frozen position.
                            if (firstTimestampWithZeroSpeed > 0
                                    && System.currentTimeMillis() - firstTimestampWithZeroSpeed > IDLE_TIME_DETECT
                                    && !parkingMode) {
                                //время простоя превышено
                                logger.debug("REDUCE FREQUENCY");
                                //переходим в режим парковки и увеличиваем интервал
                                parkingMode = true;
                                onStopUpdate();
                                onStartUpdate(LOCATION_UPDATE_MAX_INTERVAL);
                            } else if (parkingMode) {
                                // In parking, distance is measured from the frozen position.
                                // Parking ends, returning to 3 s requests, on movement faster than
                                // 1.4 m/s (which cleared the run above) or on a slow fix more than
                                // 50 m away; clearing freezeLocation lets the next parking freeze
                                // a new spot.
                                float[] d = {0};
                                Location.distanceBetween(
                                        freezeLocation.getLatitude(),
                                        freezeLocation.getLongitude(),
                                        location.getLatitude(),
                                        location.getLongitude(),
                                        d
                                );
                                lastFreezeLocation = location;
                                if (firstTimestampWithZeroSpeed == 0 || d[0] > MIN_DISTANCE) {
                                    //выходим из режима парковки и уменьшаем интервал детектирования
                                    logger.debug("INCREASE FREQUENCY");
                                    parkingMode = false;
                                    freezeLocation = null;
                                    onStopUpdate();
                                    onStartUpdate(LOCATION_UPDATE_INTERVAL);

                                }
                            }
                        }
                    });
        }
    }
}
