package net.quasanor.prometheus.detexcore.tracker.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.quasanor.prometheus.detexcore.tracker.entity.Position;
import net.quasanor.prometheus.detexcore.tracker.entity.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Control transmission of SOS message and reception
 */
public class ClientController {
    /* maximum size of one photo part */
    private static final int MAX_PHOTO_BODY_LENGTH = 4095;

    private final Logger logger = LoggerFactory.getLogger(ClientController.class.getSimpleName());
    private Context context;
    private String uniqueId;

    private AtomicBoolean sendPartPhotoState;
    private AtomicBoolean sendPhotoState;

    private volatile long packageTimestamp = 0;
    private Disposable subscriptionNetworkPing = Disposables.disposed();

    private OnEventListener mListener;

    /* times of pending SOS and assist positions */
    private AtomicLong pendingSosTime = new AtomicLong(0);
    private AtomicLong pendingAssistTime = new AtomicLong(0);

    private Connection.OnStreamListener ioHandler = new Connection.OnStreamListener() {
        @Override
        public void onConnected() {
            logger.debug("onConnected");
            /* Send Login */
            connection.write(Protocol.createLoginMessage(uniqueId, null));

            mListener.onOpenSession(clientIdTimestamp);

            packageTimestamp = System.currentTimeMillis();
        }

        @Override
        public void onDisconnected() {
            logger.debug("sessionClosed");
            mListener.onCloseSession(clientIdTimestamp);

            packageTimestamp = 0;
            pendingSosTime.set(0);
            pendingAssistTime.set(0);
            // no answer to a photo part comes from a closed session
            sendPartPhotoState.set(false);
        }

        @Override
        public void onReadMessage(final String read) {
            try {
                logger.debug("messageReceived: " + read);
                final Protocol.Answer answer = Protocol.parseAnswer(read);

                if (answer != null) {
                    logger.debug("messageReceived => " + answer.toString());
                    switch (answer.getHeader()) {
                        // Convey a code of answer to the command of positioning;
                        case "AD":
                            int statusSosPos = Integer.parseInt(answer.getData());
                            mListener.onAnswerPosition(answer.getTime(), statusSosPos);

                            if (answer.getTime() == pendingSosTime.get()) {
                                pendingSosTime.set(0);
                                if (statusSosPos == 1) {
                                    mListener.onSosSent(answer.getTime());
                                }
                            }

                            if (answer.getTime() == pendingAssistTime.get()) {
                                pendingAssistTime.set(0);
                                if (statusSosPos == 1) {
                                    mListener.onAssistSent(answer.getTime());
                                }
                            }

                            break;
                        // Convey a code of answer to the command of the black box;
                        case "AB":
                            int statusBTask = Integer.parseInt(answer.getData());
                            mListener.onAnswerBBox(answer.getTime(), statusBTask);
                            break;
                        // Convey a code of answer to the command of transmission of messages
                        // in the mobile device;
                        case "M":
                            mListener.onRecvMessage(answer.getTime(), answer.getData());

                            logger.debug(Protocol.createAnswerMessage(answer.getTime(), 1));
                            connection.write(Protocol.createAnswerMessage(answer.getTime(), 1));

                            break;
                        // Convey a code of answer to the command of transmission of messages
                        // to other device;
                        case "AM":
                            mListener.onAnswerMessage(answer.getTime(), Integer.parseInt(answer.getData()));
                            break;
                        // Convey a code of answer to the command of  authorization/verification
                        // and the attributes of account.
                        case "AL":
                            logger.debug("LOGIN: " + answer);
                            if (Integer.parseInt(answer.getData()) != 1) {
                                connection.close();
                            }
                            break;
                        case "AI":
                            sendPartPhotoState.set(false);

                            String[] npp_data = answer.getData().split(";");
                            if (npp_data.length == 1) {
                                mListener.onAnswerPhoto(answer.getTime(), Integer.parseInt(answer.getData()));
                            }

                            break;
                    }
                }
            } catch (final Exception e) {
                logger.error(Log.getStackTraceString(e));
            }
        }

        @Override
        public void onError(final Throwable t) {
            mListener.onCloseSession(clientIdTimestamp);
            pendingSosTime.set(0);
            pendingAssistTime.set(0);
        }
    };

    private long clientIdTimestamp = System.currentTimeMillis();
    private final Connection connection;

    /**
     * ClientController constructor
     *
     * @param host     - server host
     * @param port     - server port
     * @param uniqueId - ID mobile device
     */
    public ClientController(final Context context, final OnEventListener l, final String host, final int port, String uniqueId) {
        this.context = context;
        this.mListener = l;
        this.uniqueId = uniqueId;

        this.sendPartPhotoState = new AtomicBoolean(false);
        this.sendPhotoState = new AtomicBoolean(false);

        /* create io-handler */
        connection = new Connection(host, port, ioHandler);
    }

    /**
     * Startup of a daemon for the maintenance of a communication session
     */
    public void start() {
        if (!connection.isConnected()) {
            logger.debug("start()");
            sendPartPhotoState.set(false);
            sendPhotoState.set(false);
            connection.connect();
        }

        if (!subscriptionNetworkPing.isDisposed()) subscriptionNetworkPing.dispose();

        subscriptionNetworkPing = Observable.interval(20, TimeUnit.SECONDS)
                .doOnNext(new Consumer<Long>() {
                    @Override
                    public void accept(Long m) throws Exception {
                        if (packageTimestamp > 0) {
                            if (packageTimestamp + (60 * 1000) < System.currentTimeMillis()) {
                                try {
                                    logger.debug("LPC sendPing");
                                    sendPing();
                                } catch (Exception e) {
                                    logger.debug("ping sp: " + e.getMessage());
                                }
                            }
                        }
                    }
                })
                .subscribe(new Consumer<Long>() {
                               @Override
                               public void accept(Long m) throws Exception {

                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) throws Exception {
                                   logger.debug("ping: " + throwable.getMessage());
                               }
                           }
                );
    }

    public void stop() {
        if (!subscriptionNetworkPing.isDisposed()) subscriptionNetworkPing.dispose();

        logger.debug("stop()");
        sendPartPhotoState.set(false);
        sendPhotoState.set(false);
        connection.close();
    }

    /**
     * Transmission of a package with the coordinates to server
     *
     * @param position - position data
     */
    public void sendPosition(Position position) {
        if (pendingSosTime.get() != 0 || pendingAssistTime.get() != 0) {
            return;
        }

        if (connection.isConnected()) {
            // only a position that is sent awaits its answer
            if (position.isSos()) {
                pendingSosTime.set(position.getTime());
            }
            if (position.isAssist()) {
                pendingAssistTime.set(position.getTime());
            }
            connection.write(Protocol.createPositionMessage(position.getTime(), position));
        }

        packageTimestamp = System.currentTimeMillis();
    }

    /**
     * Transmission of a package of messages from the black box to server
     *
     * @param bBox - array of positions from the black box
     */
    public void sendBBox(Position[] bBox) {
        if (connection.isConnected() && bBox != null && bBox.length > 0) {
            connection.write(Protocol.createBlackBox(bBox[0].getTime(), Arrays.asList(bBox)));
        }
        packageTimestamp = System.currentTimeMillis();
    }

    /**
     * Transmission of a text message to server
     *
     * @param message - text message
     */
    public void sendMessage(TextMessage message) {
        if (connection.isConnected()) {
            connection.write(Protocol.createMessage(message.getTime(), message));
        }
        packageTimestamp = System.currentTimeMillis();
    }

    /**
     * Transmission of a photo to server, split into parts
     *
     * @param photoPath - path to the photo file
     */
    public void sendPhoto(final String photoPath, final String extension, final long idMessage) {
        if (connection.isConnected() && !sendPhotoState.get()) {
            sendPhotoState.set(true);

            byte[] buffer = null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.fromFile(new File(photoPath)));

                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);

                buffer = bos.toByteArray();

            } catch (Exception e) {
                logger.debug("send photo=> " + e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    bitmap.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (buffer != null && buffer.length > 0) {
                long packageNumber = Math.round(Math.ceil(buffer.length * 1.0 / MAX_PHOTO_BODY_LENGTH));
                for (int packageCount = 0, positionBuffer = 0; positionBuffer < buffer.length && connection.isConnected(); ) {
                    /* wait for the server to acknowledge the previous part, while the connection lasts */
                    if (sendPartPhotoState.get()) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }

                        continue;
                    }

                    byte[] smallBuffer = null;
                    if (buffer.length > MAX_PHOTO_BODY_LENGTH) {
                        logger.debug("0 SPLIT BUFFER => " + MAX_PHOTO_BODY_LENGTH);
                        smallBuffer = Arrays.copyOfRange(buffer, positionBuffer,
                                Math.min(MAX_PHOTO_BODY_LENGTH + positionBuffer, buffer.length));
                    } else {
                        logger.debug("0 SPLIT BUFFER => " + buffer.length);
                        smallBuffer = Arrays.copyOfRange(buffer, positionBuffer, buffer.length + positionBuffer);
                    }
                    logger.debug("1 SPLIT BUFFER => " + smallBuffer.length);

                    String info = Protocol.createPhotoHeader(smallBuffer.length, packageCount, packageNumber - 1, idMessage, extension);

                    connection.writeStringAndBytes(info, smallBuffer);

                    positionBuffer += smallBuffer.length;
                    packageCount++;

                    sendPartPhotoState.set(true);
                }
            }
            sendPhotoState.set(false);
        }

        packageTimestamp = System.currentTimeMillis();
    }

    public void sendPing() {
        packageTimestamp = System.currentTimeMillis();
        if (connection.isConnected()) {
            connection.write(Protocol.createPingMessage(packageTimestamp / 1000));
        }
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    /**
     * Interface, for callbacks of different events generated by server
     */
    public interface OnEventListener {
        /**
         * Call when the session is opened (with server)
         */
        void onOpenSession(long idTimestamp);

        /**
         * Call when the session is closed (with server)
         */
        void onCloseSession(long idTimestamp);

        /**
         * Call when an answer from the server comes on the sent coordinates
         */
        void onAnswerPosition(long idMessage, int flag);

        /**
         * Call when an answer from the server comes on the transmitted messages
         */
        void onAnswerMessage(long idMessage, int flag);

        /**
         * Call when an answer from the server comes on the transmitted messages form the black box
         */
        void onAnswerBBox(long idMessage, int flag);

        /**
         * Call when an answer from the server comes on the transmitted photo
         */
        void onAnswerPhoto(long idMessage, int flag);

        /**
         * Call when a new text messages comes from the server
         */
        void onRecvMessage(long idMessage, String text_message);

        /**
         * Call when the server confirms the SOS message
         */
        void onSosSent(long idMessage);

        /**
         * Call when the server confirms the SOS message assistance
         */
        void onAssistSent(long idMessage);
    }
}
