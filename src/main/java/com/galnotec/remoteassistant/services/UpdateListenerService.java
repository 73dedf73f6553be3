package com.galnotec.remoteassistant.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.galnotec.remoteassistant.ApiConnection;
import com.galnotec.remoteassistant.BuildConfig;
import com.galnotec.remoteassistant.CacheHelper;
import com.galnotec.remoteassistant.Utils;
import com.galnotec.remoteassistant.webapi.Command;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;

/**
 * Service that listens broadcasted updates from a server.
 */
public class UpdateListenerService extends Service {

    /**
     * The single live listener thread. It is replaced on each reconnect and cleared when the
     * service is destroyed.
     */
    private SocketThread _socketThread;
    private Looper _serviceLooper;

    /**
     * The listener starts once per service instance here. onStartCommand starts nothing, so
     * repeated start requests never add a second thread.
     */
    public void onCreate() {
        super.onCreate();
        _socketThread = new SocketThread();
        _socketThread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This sticky mode lets the system recreate the service after it is killed. That runs
        // onCreate again, which restarts the listener.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The interrupt ends the listener's select loop, or its wait before a reconnect; the
        // cleared field keeps onSocketConnectionDropped from starting another listener.
        synchronized (this) {
            if (_socketThread != null) {
                _socketThread.interrupt();
                _socketThread = null;
            }
        }
    }

    /**
     * Runs on the socket thread, from listen(). It waits, then either stops the service when
     * offline or starts a fresh SocketThread. Only onDestroy interrupts the thread, which ends the
     * wait at once, and then nothing more is started. The old thread finishes its run afterwards.
     */
    private void onSocketConnectionDropped() {
        try {
            // A 15000 ms (15 s) pause between attempts, so a host that fails at once is not
            // retried in a tight loop.
            Thread.sleep(15000);
        } catch (InterruptedException e) {}

        synchronized (this) {
            if (_socketThread == null) {
                return;
            }
            if (!Utils.hasInternetConnection(this)) {
                stopSelf();
            } else {
                _socketThread = new SocketThread();
                _socketThread.start();
            }
        }
    }


    /**
     * Treats the bytes of one read() call as one message. Empty content is skipped. Decode and
     * JSON errors are swallowed, so a bad message never ends the listener.
     */
    private void parseServerMessage(byte[] buff) {
        Gson gson = new Gson();
        Command message = null;

        try {
            String content = IOUtils.toString(buff, "UTF-8");
            if (!TextUtils.isEmpty(content)) {
                // The first character is dropped and only the rest is parsed as JSON.
                String json = content.substring(1, content.length());
                message = gson.fromJson(json, Command.class);
                dispatchServerMessage(message);
            }
        } catch (JsonSyntaxException | IOException e) {

        }
    }

    /**
     * Only two message types act. "DeviceEventReceived" with an empty address does nothing, and
     * every other type is ignored, as is a message that parsed to nothing or has no type.
     */
    private void dispatchServerMessage(Command message) {
        if (message != null && !message.shouldBeIgnored()) {
            String msgType = message.getType();
            if ("ControllerConnected".equals(msgType)) {
                CacheHelper.setIsConnectedToController(this, true);
            } else if ("DeviceEventReceived".equals(msgType)) {
                String devAddress = message.getChangedDeviceAddress();
                if (!TextUtils.isEmpty(devAddress)) {
                    Intent updateDevice = new Intent(this, DeviceHistoryRequestService.class);
                    updateDevice.putExtra(DeviceHistoryRequestService.EXTRA_DEVICE_ADDRESS_TO_UPDATE, devAddress);
                    startService(updateDevice);
                }
            }
        }
    }

    /**
     * One non-blocking connection to HOSTNAME on port 53700. It connects, sends the greeting once,
     * then only reads.
     */
    private final class SocketThread extends Thread {
        private static final String HOSTNAME = "dispatcher.example";

        /**
         * select() returns at least every second, so the interrupted check in the loop runs even
         * when no data arrives.
         */
        private static final int TIMEOUT_SELECT_MS = 1000;

        private volatile boolean _isStarted;
        private volatile boolean _shouldStop;

        private Selector selector;
        private SocketChannel channel;

        public SocketThread() {
            super(SocketThread.class.getSimpleName());
        }

        @Override
        public void run() {
            listen();
        }

        private void listen() {
            // Without connectivity, no channel is opened and the reconnect delay starts at once.
            if (!Utils.hasInternetConnection(UpdateListenerService.this)) {
                onSocketConnectionDropped();
            } else {
                try { // selector usually throws IOExceptions
                    selector = Selector.open();

                    channel = SocketChannel.open();
                    channel.configureBlocking(false);

                    // Registered for OP_CONNECT before connect() so the selector reports when the
                    // handshake completes.
                    channel.register(selector, SelectionKey.OP_CONNECT);
                    try {
                        channel.connect(new InetSocketAddress(
                                HOSTNAME,
                                53700));
                    } catch (UnresolvedAddressException e) {
                        // An unresolvable host is handled like a dropped connection. The finally
                        // block still closes the selector and the channel after this return.
                        onSocketConnectionDropped();
                        return;
                    }

                    // Thread.interrupted() also clears the flag. The loop ends on the interrupt
                    // from onDestroy.
                    while (!Thread.interrupted()) {
                        selector.select(TIMEOUT_SELECT_MS);
                        Iterator<SelectionKey> keys = selector.selectedKeys().iterator();

                        while (keys.hasNext()) {
                            SelectionKey selectedKey = keys.next();
                            // The selector never removes keys from the selected set itself.
                            // Without this, the key would be handled again after the next select.
                            keys.remove();

                            if (!selectedKey.isValid()) {
                                continue;
                            }

                            if (selectedKey.isConnectable()) {
                                connect(selectedKey);
                                Log.d(BuildConfig.APPLICATION_ID, "I am connected to the server");
                            }
                            if (selectedKey.isWritable()) {
                                write(selectedKey);
                            }

                            if (selectedKey.isReadable()) {
                                read(selectedKey);
                            }
                        }
                    }
                } catch (IOException e) {
                    // Any I/O failure, including read errors rethrown by read(), schedules a
                    // reconnect from this thread. close() runs only after that call returns, that
                    // is, after the 15 s wait.
                    onSocketConnectionDropped();
                } finally {
                    close();
                }
            }
        }

        /**
         * finishConnect throws if the connection was refused, which ends the loop through the
         * IOException path. Registering an already registered channel again replaces its interest
         * set with OP_WRITE.
         */
        private synchronized void connect(SelectionKey key) throws IOException {
            SocketChannel channel = (SocketChannel) key.channel();
            if (channel.isConnectionPending()) {
                channel.finishConnect();
            }
            channel.configureBlocking(false);
            channel.register(selector, SelectionKey.OP_WRITE);
        }

        /**
         * The greeting is sent once. A non-blocking write can accept fewer bytes than given, hence
         * the loop. Switching to OP_READ stops the key from being selected as writable again.
         */
        private synchronized void write(SelectionKey key) throws IOException {
            SocketChannel channel = (SocketChannel) key.channel();

            ByteBuffer buf = ByteBuffer.wrap(ApiConnection.composeSocketGreetingJson(UpdateListenerService.this)
                    .getBytes("UTF-8"));
            while (buf.hasRemaining()) {
                channel.write(buf);
            }
            key.interestOps(SelectionKey.OP_READ);
        }

        /**
         * Drains what is available now into baos. The loop stops when read returns 0 (nothing more
         * yet) or -1 (peer closed). On -1 the channel is closed, nothing is parsed and an
         * EOFException makes listen() reconnect.
         */
        private synchronized void read(SelectionKey key) throws IOException {
            SocketChannel channel = (SocketChannel) key.channel();
            ByteBuffer readBuffer = ByteBuffer.allocate(512);
            byte[] buff;
            ((Buffer) readBuffer).clear();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int length;
            int totalLength = 0;

            try {
                while ((length = channel.read(readBuffer)) > 0) {
                    totalLength += length;
                    buff = new byte[length];

                    ((Buffer) readBuffer).flip();
                    readBuffer.get(buff);
                    baos.write(buff);
                    ((Buffer) readBuffer).flip();
                }
            } catch (IOException e) {
                // The key and channel are released before rethrowing, so listen() can reconnect.
                Log.d(BuildConfig.APPLICATION_ID, "Reading problem, closing connection");
                key.cancel();
                channel.close();
                throw e;
            }

            if (length == -1) {
                channel.close();
                key.cancel();
                throw new EOFException("The server closed the connection");

            } else {
                parseServerMessage(baos.toByteArray());
            }
        }

        /**
         * closeQuietly ignores a null selector or channel and any IOException on close.
         */
        private synchronized void close() {
            IOUtils.closeQuietly(selector);
            IOUtils.closeQuietly(channel);
        }
    }
}
