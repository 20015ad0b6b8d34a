/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.circularbuffer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.dalrolia.common.circularbuffer.exception.BufferOverflowException;
import com.dalrolia.common.circularbuffer.exception.CircularBufferException;
import com.dalrolia.common.circularbuffer.sender.QltIntlSender;
import com.dalrolia.common.circularbuffer.sender.QltSender;
import com.dalrolia.common.circularbuffer.sender.interfaces.Sender;

/**
 * Store-and-forward buffer: messages are kept as bytes in a ring, each as a 4-byte length and
 * its bytes, in memory or in a file, and a consumer thread sends the oldest one and removes it
 * once it has been sent. The file starts with a header holding the ring's capacity, its read and
 * write positions, the bytes used and the number of pending messages, so pending messages
 * outlive the process.
 */
public class CircularBufferManager {

    private static final Log log = LogFactory.getLog(CircularBufferManager.class);

    // the sender states, as TrkApiUA names them
    private static final int STATE_WAIT = 1;
    private static final int STATE_SEND = 2;
    private static final int STATE_ERROR = 3;
    private static final int STATE_STOP = 4;

    private static final int HEADER_SIZE = 40;

    private final String key;
    /** Null when the ring is in memory. */
    private RandomAccessFile file = null;
    private byte[] ring = null;
    private long capacity;
    private long readPosition = 0;
    private long writePosition = 0;
    private long usedBytes = 0;
    private long pendingCount = 0;
    private String charsetName = null;
    private String defaultCharsetName = Charset.defaultCharset().name();

    private Sender sender = null;
    private Sender backupSender = null;
    private String backupHost = null;
    private int backupPort = 0;
    private Thread consumer = null;
    private volatile boolean running = false;
    private boolean stopped = false;
    private int senderState = STATE_WAIT;
    private long stopDelay = 0;

    /** A ring of size bytes in memory. */
    public CircularBufferManager(String key, long size) {
        this.key = key;
        this.capacity = size;
        this.ring = new byte[(int) size];
    }

    /**
     * A ring of size bytes in a file, whose name gets ".dat" unless it already ends so.
     * @param clearFile false: an existing file keeps its pending messages (only false is written)
     * @param size the ring's bytes; 0 or less keeps an existing file's capacity
     * @param syncWrites false: the system flushes the writes to disk (only false is written)
     */
    public CircularBufferManager(String key, boolean clearFile, String fileName, long size, boolean syncWrites)
            throws CircularBufferException {
        this.key = key;
        String path = fileName.endsWith(".dat") ? fileName : fileName + ".dat";
        try {
            file = new RandomAccessFile(path, "rw");
            if (file.length() >= HEADER_SIZE) {
                readHeader();
                if (size > 0 && size != capacity) {
                    resize(size);
                }
            } else {
                capacity = Math.max(size, 0);
                file.setLength(HEADER_SIZE + capacity);
                writeHeader();
            }
        } catch (IOException e) {
            throw new CircularBufferException("Can't use the buffer file " + path, e);
        }
    }

    public synchronized void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    public synchronized void setDefaultCharsetName(String defaultCharsetName) {
        this.defaultCharsetName = defaultCharsetName;
    }

    /**
     * Starts the daemon thread that sends the pending messages through the sender; after a
     * failure it tries the backup server, else waits sleepTime ms, and it logs a warning every
     * alertPeriod failures.
     */
    public synchronized void startWithQltSender(Sender sender, final long sleepTime, long stopDelay,
            final int alertPeriod) {
        this.sender = sender;
        this.stopDelay = stopDelay;
        running = true;
        consumer = new Thread(new Runnable() {
            public void run() {
                consume(sleepTime, alertPeriod);
            }
        }, "CircularBuffer-" + key);
        consumer.setDaemon(true);
        consumer.start();
    }

    /** The backup server, reached by a sender of the same kind as the main one. */
    public synchronized void setServerBKUP(String host, int port) {
        backupHost = host;
        backupPort = port;
        backupSender = null;
    }

    public void writeMessage(String message) throws BufferOverflowException, CircularBufferException {
        byte[] bytes;
        try {
            bytes = message.getBytes(getCharsetName());
        } catch (UnsupportedEncodingException e) {
            throw new CircularBufferException("Unknown charset " + getCharsetName(), e);
        }
        synchronized (this) {
            append(bytes);
            try {
                writeHeader();
            } catch (IOException e) {
                throw new CircularBufferException("Can't write in the buffer " + key, e);
            }
            notifyAll();
        }
    }

    /** True once nothing is pending, the message being sent included. */
    public synchronized boolean isBufferFileEmpty() {
        return pendingCount == 0;
    }

    public synchronized long getPendingMessagesCount() {
        return pendingCount;
    }

    /** Gives the ring a new capacity in bytes, keeping the pending messages. */
    public synchronized void resize(long bytes) throws CircularBufferException {
        List<byte[]> messages = new ArrayList<byte[]>();
        long position = readPosition;
        long needed = 0;
        try {
            for (long i = 0; i < pendingCount; i++) {
                byte[] message = messageAt(position);
                messages.add(message);
                position = (position + 4 + message.length) % capacity;
                needed += 4 + message.length;
            }
            if (needed > bytes) {
                throw new BufferOverflowException("The " + needed + " bytes pending don't fit in " + bytes + " bytes");
            }
            capacity = bytes;
            if (file == null) {
                ring = new byte[(int) bytes];
            } else {
                file.setLength(HEADER_SIZE + bytes);
            }
            readPosition = 0;
            writePosition = 0;
            usedBytes = 0;
            pendingCount = 0;
            for (byte[] message : messages) {
                append(message);
            }
            writeHeader();
        } catch (IOException e) {
            throw new CircularBufferException("Can't resize the buffer " + key, e);
        }
    }

    /** The share of the ring, in percent, that holds pending messages. */
    public synchronized double getRateAvailableForReading() {
        return (capacity == 0) ? 0 : usedBytes * 100.0 / capacity;
    }

    public synchronized int getSenderState() {
        return senderState;
    }

    public synchronized void consumerStopSending() {
        stopped = true;
        senderState = STATE_STOP;
        notifyAll();
    }

    public synchronized void consumerResumeSending() {
        stopped = false;
        notifyAll();
    }

    /** Stops the consumer, waiting at most the stop delay, and closes the file. */
    public void close() throws CircularBufferException {
        Thread thread;
        synchronized (this) {
            running = false;
            senderState = STATE_STOP;
            notifyAll();
            thread = consumer;
        }
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(stopDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            if (backupSender != null) {
                backupSender.close();
            }
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
                throw new CircularBufferException("Can't close the buffer " + key, e);
            }
        }
    }

    private void consume(long sleepTime, int alertPeriod) {
        int failures = 0;
        while (running) {
            try {
                byte[] message = nextToSend();
                if (message == null) {
                    continue;
                }
                Exception error = send(new String(message, getCharsetName()));
                if (error == null) {
                    removeOldest(message.length);
                    failures = 0;
                } else {
                    failures++;
                    synchronized (this) {
                        senderState = STATE_ERROR;
                    }
                    if (alertPeriod > 0 && failures % alertPeriod == 0) {
                        log.warn("Buffer " + key + ": " + failures + " failed tries to send, " + pendingCount
                                + " messages pending: " + error);
                    }
                    Thread.sleep(sleepTime);
                }
            } catch (InterruptedException e) {
                // close() ends the loop
            } catch (IOException e) {
                if (running) {
                    log.error("Buffer " + key + " unreadable, its consumer stops", e);
                }
                return;
            }
        }
    }

    /** Waits for a message to send; null once the buffer is closed. */
    private synchronized byte[] nextToSend() throws InterruptedException, IOException {
        while (running && (stopped || pendingCount == 0)) {
            senderState = stopped ? STATE_STOP : STATE_WAIT;
            wait();
        }
        if (!running) {
            return null;
        }
        senderState = STATE_SEND;
        return messageAt(readPosition);
    }

    /** The bytes of the message whose length starts at the position. */
    private byte[] messageAt(long position) throws IOException {
        return get((position + 4) % capacity, ByteBuffer.wrap(get(position, 4)).getInt());
    }

    /** Sends to the server, else to the backup one; gives the error when neither took it. */
    private Exception send(String message) {
        try {
            sender.sendMessage(message);
            return null;
        } catch (Exception e) {
            Sender backup = getBackupSender();
            if (backup != null) {
                try {
                    backup.sendMessage(message);
                    return null;
                } catch (Exception ignored) {
                    // the main server's error is reported
                }
            }
            return e;
        }
    }

    private synchronized Sender getBackupSender() {
        if (backupSender == null && backupHost != null) {
            backupSender = (sender instanceof QltIntlSender) ? new QltIntlSender(backupHost, backupPort, charsetName)
                    : new QltSender(backupHost, backupPort);
        }
        return backupSender;
    }

    /** Removes the oldest message, whose bytes the consumer has just sent. */
    private synchronized void removeOldest(int length) throws IOException {
        readPosition = (readPosition + 4 + length) % capacity;
        usedBytes -= 4 + length;
        pendingCount--;
        writeHeader();
    }

    private void append(byte[] bytes) throws BufferOverflowException, CircularBufferException {
        long needed = 4 + bytes.length;
        if (needed > capacity - usedBytes) {
            throw new BufferOverflowException("No room for " + needed + " bytes in the buffer " + key + ": "
                    + (capacity - usedBytes) + " of " + capacity + " bytes free");
        }
        try {
            put(writePosition, ByteBuffer.allocate(4).putInt(bytes.length).array());
            put((writePosition + 4) % capacity, bytes);
        } catch (IOException e) {
            throw new CircularBufferException("Can't write in the buffer " + key, e);
        }
        writePosition = (writePosition + needed) % capacity;
        usedBytes += needed;
        pendingCount++;
    }

    private String getCharsetName() {
        return (charsetName != null) ? charsetName : defaultCharsetName;
    }

    private void put(long position, byte[] bytes) throws IOException {
        int first = (int) Math.min(bytes.length, capacity - position);
        store(position, bytes, 0, first);
        store(0, bytes, first, bytes.length - first);
    }

    private byte[] get(long position, int length) throws IOException {
        byte[] bytes = new byte[length];
        int first = (int) Math.min(length, capacity - position);
        load(position, bytes, 0, first);
        load(0, bytes, first, length - first);
        return bytes;
    }

    private void store(long position, byte[] bytes, int offset, int length) throws IOException {
        if (file == null) {
            System.arraycopy(bytes, offset, ring, (int) position, length);
        } else if (length > 0) {
            file.seek(HEADER_SIZE + position);
            file.write(bytes, offset, length);
        }
    }

    private void load(long position, byte[] bytes, int offset, int length) throws IOException {
        if (file == null) {
            System.arraycopy(ring, (int) position, bytes, offset, length);
        } else if (length > 0) {
            file.seek(HEADER_SIZE + position);
            file.readFully(bytes, offset, length);
        }
    }

    private void writeHeader() throws IOException {
        if (file != null) {
            file.seek(0);
            file.write(ByteBuffer.allocate(HEADER_SIZE).putLong(capacity).putLong(readPosition)
                    .putLong(writePosition).putLong(usedBytes).putLong(pendingCount).array());
        }
    }

    private void readHeader() throws IOException {
        byte[] bytes = new byte[HEADER_SIZE];
        file.seek(0);
        file.readFully(bytes);
        ByteBuffer header = ByteBuffer.wrap(bytes);
        capacity = header.getLong();
        readPosition = header.getLong();
        writePosition = header.getLong();
        usedBytes = header.getLong();
        pendingCount = header.getLong();
    }
}
