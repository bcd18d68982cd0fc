/*
 * Forwards positions, position batches, text messages and photo uploads to a ClientController
 * built from an id, address and port, and starts or stops that controller as the network comes and
 * goes. setUpCredentials has to run before connect or any send method, because those use
 * controller without a null check. Photo uploads run as subscriptions held in compositeDisposable,
 * which setUpCredentials and close both clear.
 */
package net.quasanor.prometheus.detexcore.tracker;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import net.quasanor.prometheus.detexcore.tracker.entity.Position;
import net.quasanor.prometheus.detexcore.tracker.entity.TextMessage;
import net.quasanor.prometheus.detexcore.tracker.net.ClientController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkProvider {
    private final Logger logger = LoggerFactory.getLogger(NetworkProvider.class.getSimpleName());

    /**
     * Package-private; passed to every ClientController that setUpCredentials creates.
     */
    OnEventListener mListener;
    /**
     * mId, mAddress and mPort hold the last credentials, and setUpCredentials compares against
     * them to decide whether to build a new controller.
     */
    private String mId;
    private String mAddress;
    private int mPort;
    private Context context;
    private ClientController controller;
    /**
     * Holds pending photo-upload subscriptions; clear() disposes them, so an upload still waiting
     * on its thread is dropped.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    public NetworkProvider(Context context, OnEventListener listener) {
        this.context = context;
        this.mListener = listener;
        logger.debug("create");
    }

    /**
     * A null position is ignored; any other position is forwarded on its own.
     */
    public void sendPosition(Position position) {
        if (position != null) {
            logger.debug("LPC sendPosition: " + position.getTime());
            controller.sendPosition(position);
        }
    }

    /**
     * Any exception, including one from a null array or an unset controller, is logged at debug
     * level and swallowed.
     */
    public void sendPositions(Position[] data) {
        try {
            logger.debug("SPC sendPositions: " + data.length);
            controller.sendBBox(data);
        } catch (Exception e) {
            logger.debug("bbox sp: " + e.getMessage());
        }
    }

    public void sendMessage(final TextMessage message) {
        try {
            // TextUtils.isEmpty is true for null or zero-length, so a message without a path goes
            // out as plain text at once and only one with a path goes down the photo route.
            if (TextUtils.isEmpty(message.getPath())) {
                controller.sendMessage(message);
            } else {
                // Copied into finals so the anonymous consumer can capture them.
                final String path = message.getPath();
                final String text = message.getText();
                final Long time = message.getTime();

                // photos are uploaded off the main thread, on one that lives on: the connection's
                // pipe breaks once the thread that wrote to it last has ended
                Disposable subscriptionSendPhoto = Observable.just("")
                        .observeOn(Schedulers.single())
                        .doOnNext(new Consumer<String>() {
                            @Override
                            public void accept(String value) throws Exception {
                                try {
                                    controller.sendPhoto(path, text, time);
                                } catch (Exception e) {
                                    // An upload error is logged here and does not reach the error
                                    // consumer below.
                                    logger.error(e.getMessage());
                                }
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String value) throws Exception {
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                            }
                        });
                // Kept so that setUpCredentials or close can cancel the upload.
                compositeDisposable.add(subscriptionSendPhoto);
            }
        } catch (Exception e) {
            logger.debug("textMsg sp" + e.getMessage());
        }
    }


    /**
     * Always stops a connected controller, but builds a new one only when id, address or port
     * differs. Example: two calls with id "a", the same address and port 5000 stop the controller
     * on the second call and keep it, so connect restarts that same instance; the first call ever
     * builds one because mId is still null.
     */
    public void setUpCredentials(String id, String address, int port) {
        compositeDisposable.clear();

        if (controller != null && controller.isConnected()) {
            controller.stop();
        }
        if (!(mId != null && mId.equals(id) && mAddress != null && mAddress.equals(address) && mPort == port)) {
            this.mId = id;
            this.mAddress = address;
            this.mPort = port;
            controller = new ClientController(context, mListener, mAddress, mPort, mId);
        }
    }


    /**
     * Needs setUpCredentials first; controller is dereferenced directly.
     */
    public void connect() {
        logger.debug("connect");
        controller.start();
    }

    public boolean isConnected() {
        return controller != null && controller.isConnected();
    }


    /**
     * Does nothing until setUpCredentials has created a controller.
     */
    public void networkEnabled() {
        if (controller != null) {
            controller.start();
        }
    }

    public void networkDisabled() {
        if (controller != null) {
            controller.stop();
        }
    }


    /**
     * Stops the controller but keeps it, so a later connect can start it again with the same
     * credentials.
     */
    public void close() {
        logger.debug("onStop");
        compositeDisposable.clear();

        if (controller != null) {
            controller.stop();
        }
    }

    /**
     * Adds nothing to ClientController.OnEventListener; it lets callers of this class pass a
     * listener without naming ClientController.
     */
    public interface OnEventListener extends ClientController.OnEventListener {

    }
}
