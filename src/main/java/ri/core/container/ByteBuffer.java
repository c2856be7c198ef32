/*
 * Collects bytes into an array that grows on demand. _len counts the bytes used, and toBytes
 * copies just that prefix.
 */
package ri.core.container;

import java.util.Arrays;

/**
 * Growable byte array (not the java.nio class).
 */
public class ByteBuffer
{
    private byte[] _buf;
    private int _len = 0;

    public ByteBuffer()
    {
        this(64);
    }

    public ByteBuffer(int initialCapacity)
    {
        // The capacity is at least 16.
        _buf = new byte[Math.max(initialCapacity, 16)];
    }

    private void ensureRoom(int extra)
    {
        // The new size is double the old one, or exactly what is needed if that is more. For
        // example, a 16-byte buffer holding 10 that gets 40 more grows to max(32, 50) = 50.
        if(_len + extra > _buf.length)
            _buf = Arrays.copyOf(_buf, Math.max(_buf.length * 2, _len + extra));
    }

    public void append(byte b)
    {
        ensureRoom(1);
        _buf[_len++] = b;
    }

    public void append(byte[] ba)
    {
        // A null array appends nothing.
        if(ba == null) return;
        ensureRoom(ba.length);
        System.arraycopy(ba, 0, _buf, _len, ba.length);
        _len += ba.length;
    }

    /** An exact-length copy of what was appended. */
    public byte[] toBytes()
    {
        return Arrays.copyOf(_buf, _len);
    }
}
