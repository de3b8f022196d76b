/*
 * Collects byte arrays into a fixed-capacity array, appending each whole array after the current
 * length or refusing it.
 */
package com.dh.bluelock.object;

public final class PacketBuffer
{
    private byte[] buffer;

    private int capacity;

    private int length;

    public final int getCapacity()
    {
        return capacity;
    }

    /**
     * Returns the internal array, which is capacity bytes long; only the first getLength bytes are
     * data.
     */
    public final byte[] getBuffer()
    {
        return buffer;
    }

    public final int getLength()
    {
        return length;
    }

    public PacketBuffer(@SuppressWarnings("hiding") int capacity, @SuppressWarnings("hiding") byte[] buffer) {
        this.capacity = capacity;
        this.buffer = new byte[capacity];
        // An initial array longer than capacity is refused, leaving the buffer empty.
        append(buffer);
    }

    public final boolean append(byte[] data) {
        // Appending is all or nothing: at capacity 20 and length 16, 5 bytes are refused
        // untouched, while 4 bytes fill the buffer.
        if (length + data.length > capacity) {
            return false;
        }

        int appendLen = data.length;
        for (int i = 0; i < appendLen; i++) {
            buffer[length + i] = data[i];
        }

        this.length += appendLen;
        return true;
    }

    public final boolean isFull() {
        boolean full = false;
        if (length >= capacity) {
            full = true;
        }

        return full;
    }
}
