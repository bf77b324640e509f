// Stand-in for the PBX host: an output stream that keeps only the last bytes written.
package de.vertico.commons.io;

import java.io.OutputStream;

public class CircularByteArrayOutputStream extends OutputStream {

    private final byte[] buffer;
    private long count;

    public CircularByteArrayOutputStream(final int size) {
        buffer = new byte[Math.max(size, 0)];
    }

    @Override
    public synchronized void write(final int b) {
        if (buffer.length > 0) {
            buffer[(int) (count++ % buffer.length)] = (byte) b;
        }
    }

    public synchronized byte[] toByteArray() {
        final int length = (int) Math.min(count, buffer.length);
        final byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = buffer[(int) ((count - length + i) % buffer.length)];
        }
        return bytes;
    }
}
