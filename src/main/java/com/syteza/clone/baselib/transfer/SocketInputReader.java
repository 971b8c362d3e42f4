package com.syteza.clone.baselib.transfer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads whole frames from a command socket's stream.
 */
public class SocketInputReader {
    private final PushbackInputStream in;
    private final DataInputStream data;

    public SocketInputReader(InputStream stream) {
        in = new PushbackInputStream(stream, 1);
        data = new DataInputStream(in);
    }

    /**
     * Waits until at least one byte can be read; a stream that has ended throws EOFException.
     */
    public boolean ready() throws IOException {
        if (in.available() > 0) {
            return true;
        }
        int next = in.read();
        if (next < 0) {
            throw new EOFException("socket stream ended");
        }
        in.unread(next);
        return true;
    }

    /**
     * Blocks until n bytes have been read; throws EOFException if the stream ends first.
     */
    public byte[] readToLength(int n) throws IOException {
        byte[] bytes = new byte[n];
        data.readFully(bytes);
        return bytes;
    }

    public void close() throws IOException {
        in.close();
    }
}
