/*
 * An OutputStream that writes directly into a RandomAccessFile opened for reading and writing.
 * Callers can seek, read back, resize, or overwrite any position, not just append. When
 * synchronous writes are on, every write and flush forces the data to the storage device.
 */
package com.android.tcplugins.FileSystem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RandomBufferedFileOutputStream extends OutputStream
{
    protected RandomAccessFile file;
    protected boolean syncOnWrite;

    public RandomBufferedFileOutputStream(String path) throws IOException
    {
        this(path, false);
    }

    public RandomBufferedFileOutputStream(String path, boolean synchronousWrites) throws IOException
    {
        this(new File(path), synchronousWrites);
    }

    public RandomBufferedFileOutputStream(File file) throws IOException
    {
        this(file, false);
    }

    /**
     * All other constructors lead here. Mode "rw" creates a missing file and keeps existing
     * contents, so old bytes beyond the written range remain unless setLength trims them.
     */
    public RandomBufferedFileOutputStream(File file, boolean synchronousWrites) throws IOException
    {
        file = file.getAbsoluteFile();
        this.file = new RandomAccessFile(file, "rw"); //$NON-NLS-1$
        this.syncOnWrite = synchronousWrites;
    }

    /**
     * Reads from the current file pointer. It returns -1 at end of file, as RandomAccessFile does,
     * and 0 when an IOException occurs.
     */
    public int read(byte[] buffer, int offset, int count)
    {
        try
        {
            return file.read(buffer, offset, count);
        }
        catch (IOException e)
        {}
        return 0;
    }

    @Override
    public void write(byte[] buffer) throws IOException
    {
        file.write(buffer);
        // Syncing after each write makes writes slow but durable.
        if (syncOnWrite)
            file.getFD().sync();
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException
    {
        file.write(buffer, offset, count);
        if (syncOnWrite)
            file.getFD().sync();
    }

    @Override
    public void write(int oneByte) throws IOException
    {
        file.write(oneByte);
        if (syncOnWrite)
            file.getFD().sync();
    }

    @Override
    public void close() throws IOException
    {
        file.close();
    }

    /**
     * With syncOnWrite off, this does nothing, because every write already went straight to the
     * file.
     */
    @Override
    public void flush() throws IOException
    {
        if (syncOnWrite)
            file.getFD().sync();
    }

    /**
     * Later reads and writes start at this offset; seeking past the end and then writing grows the
     * file.
     */
    public void seek(long offset) throws IOException
    {
        file.seek(offset);
    }

    public void setLength(long length) throws IOException
    {
        file.setLength(length);
    }

    public long length() throws IOException
    {
        return file.length();
    }

    public long getFilePointer() throws IOException
    {
        return file.getFilePointer();
    }
}
