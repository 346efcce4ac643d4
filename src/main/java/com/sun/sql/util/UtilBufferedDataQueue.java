/*
 * Keeps unread bytes between start and end of a single array: reads and skips advance start,
 * writes advance end, and empty resets both.
 */
package com.sun.sql.util;

// First-in first-out byte queue: written at the end, read and skipped from the front.
public
class UtilBufferedDataQueue
{
    private byte[] data;
    private int    start;
    private int    end;

    public
    UtilBufferedDataQueue(int capacity)
    {
        data = new byte[capacity];
    }

    public void
    write(byte[] b, int off, int len)
    {
        // Only a write that would pass the array's end moves the unread bytes into a new array,
        // twice the size or exactly unread plus len if larger: capacity 4 with 3 unread and len 10
        // gives 13.
        if (end + len > data.length)
        {
            byte[] grown = new byte[Math.max(2 * data.length, end - start + len)];
            System.arraycopy(data, start, grown, 0, end - start);
            end -= start;
            start = 0;
            data = grown;
        }
        System.arraycopy(b, off, data, end, len);
        end += len;
    }

    public int
    read(byte[] b, int off, int len)
    {
        // Returns fewer than len bytes, even 0, when less is queued.
        int n = Math.min(len, end - start);
        System.arraycopy(data, start, b, off, n);
        start += n;
        return n;
    }

    public void
    skip(int len)
    {
        start += Math.min(len, end - start);
    }

    public void
    empty()
    {
        start = 0;
        end = 0;
    }
}
