package com.dropbox.sync.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Accessor for the content of a single file.
 *
 * <p>
 * For each {@code DbxFile} you have open, the Sync API will keep a copy of the
 * file's content on local disk cache. Use {@link #update} to update this content to the latest
 * version.  You can also initiate content reads with {@link #getReadStream},
 * which are useful for obtaining the latest cached version (or waiting for
 * a first version to download if there is none cached), or determine when a
 * newer version of the file is available with {@link DbxFile.Listener}.
 * </p>
 *
 * <p>
 * To be notified at runtime when there is a newer version of file content
 * available, you can use {@link #addListener} or {@link
 * #removeListener}.
 * </p>
 */
public class DbxFile
{
    /**
     * Tag for every log line from this class; it is the class's full name.
     */
    private static final String TAG = DbxFile.class.getName();
    private static final String WRITE_TEMP_FILE_PREFIX = "write";

    /**
     * Each DbxFile holds one native handle, opened in the constructor and released only by
     * close().
     */
    private final NativeClient mNativeClient;
    private final long mNativeHandle;
    private final int mNativeFlags;

    /**
     * The local file that backs the streams now open. It is shared by all read streams, or it is
     * the temp file of the single write stream. It is null when no stream is open.
     */
    private File mNativeFile = null;
    private TrackedFileOutputStream mWriteStream = null;
    /**
     * Counts threads that have passed the read check but are still blocked waiting for content. A
     * write or an update is refused while this is non-zero.
     */
    private int mWaitingForRead = 0;
    private final Set mReadStreams = new HashSet();

    /**
     * A copy-on-write set, so that iterators used for dispatch see a fixed snapshot and never fail
     * while listeners are added or removed.
     */
    private final CopyOnWriteArraySet mListeners = new CopyOnWriteArraySet();

    private DbxPath mPath;
    private CoreLogger mLog;

    DbxFile(NativeClient client, DbxPath path, int flags) throws DbxException
    {
        this.mLog = new CoreLogger(client.getApp().getEnv());
        this.mPath = path;
        this.mNativeClient = client;
        this.mNativeFlags = flags;
        try {
            // If this throws, mIsOpen stays false. close() then has nothing to release, and
            // finalize() does not complain.
            mNativeHandle = client.openFileHandle(path, mNativeFlags);
        } catch(NativeException e) {
            throw DbxException.from("Failed to open file.", e);
        }
        mLog.d(TAG, "DbxFile(" + mPath.log() + ") opened.");
        mIsOpen = true;
    }

    /**
     * Closes this file and any streams still open on it. It is important to close your
     * <code>DbxFile</code> when you are done with it. {@link #close}
     * is idempotent, that is it will not cause an error if it is called twice.
     */

    public void close()
    {
        // The streams are captured under the lock but closed outside it. Closing a stream calls
        // back into finishRead/finishWrite, which change mReadStreams.
        final TrackedFileOutputStream writeStream;
        final List readStreams;
        synchronized(this) {
            if (!mIsOpen) {
                return;
            } else {
                mLog.d(TAG, "DbxFile(" + mPath.log() + ") closed.");
                // Cleared before the streams are closed. finishRead and finishWrite do not check
                // mIsOpen, so they still release their native resources.
                mIsOpen = false;
                mListeners.clear();
                writeStream = mWriteStream;
                // Copied so the loop below does not iterate mReadStreams while each close()
                // removes its stream from that set.
                readStreams = new ArrayList(mReadStreams);
            }
        } // synchronized

        try {
            if (writeStream != null) {
                try {
                    writeStream.close();
                } catch (IOException e) {
                    mLog.w(TAG, "Failed to close write stream when DbxFile is closed", e);
                } // try
            } // if

            for (Iterator it = readStreams.iterator(); it.hasNext();) {
                TrackedFileInputStream readStream = (TrackedFileInputStream)it.next();
                try {
                    readStream.close();
                } catch (IOException e) {
                    mLog.w(TAG, "Failed to close write stream when DbxFile is closed", e);
                } // try
            } // for
        } finally {
            try {
                // In a finally block, so the native handle is released even if closing a stream
                // throws an unchecked exception.
                mNativeClient.closeFileHandle(mNativeHandle);
            } catch (NativeException e) {
                mLog.e(TAG, "Failed to close DbxFile.", e);
            }
        } // try
    }

    @Override
    protected void finalize()
    {
        // Flags a DbxFile that was dropped without close(), since its native handle would
        // otherwise stay open.
        if (mIsOpen) {
            throw new RuntimeException("DbxFile was finalized without being closed.");
        }
    }

    /**
     * Returns the path of this {@code DbxFile}.
     * @return the path
     */
    public DbxPath getPath()
    {
        return mPath;
    }

    /**
     * @return {@code true} if this {@code DbxFile} was opened with thumbnail flags.
     */

    public boolean isThumb()
    {
        return NativeClient.isOpenThumbFlags(mNativeFlags);
    }

    /**
     * Returns a {@code FileInputStream} for reading the latest locally-cached version of
     * the file.
     *
     * <p>
     * If there are no versions available, this method will block and wait for a
     * version to download before returning.
     * </p>
     *
     * <p>
     * You can call this more than once to read the same file concurrently.
     * </p>
     *
     * <p>
     * While any read streams are open, calling {@link #getWriteStream} and
     * {@link #update} will throw an <code>IllegalStateException</code>.
     * </p>
     *
     * <p>
     * You can always check for the availability of newer file content using
     * {@link #addListener} or {@link #update}.
     * </p>
     *
     * @return the {@code FileInputStream} for the locally-cached content
     * @throws DbxException if awaiting for file ready fails
     */

    public FileInputStream getReadStream() throws DbxException
    {
        // Register as a waiting reader so that no write stream can be opened
        // while this thread waits for the file to become ready.

        synchronized(this) {
            checkStateForRead();
            // Registered before the blocking wait. A writer or updater arriving meanwhile is then
            // rejected instead of replacing the content this reader is waiting for.
            ++mWaitingForRead;
        }
        try {
            // Blocks outside the lock, so other threads can still use this object during the wait.
            awaitReadyForRead();
        } catch (Throwable e) {
            synchronized(this) {
                // Undo the registration on any failure, or writes and updates would stay blocked
                // forever.
                --mWaitingForRead;
            }
            throw e;
        }

        synchronized(this) {
            --mWaitingForRead;
            // Checked again because the file may have been closed during the wait.
            checkStateForRead();

            // Only the first concurrent reader asks the native layer for the read file. Later
            // readers share mNativeFile, and the last finishRead releases it.
            if (mReadStreams.isEmpty()) {
                CoreAssert.isTrue(mNativeFile == null);
                try {
                    mNativeFile = mNativeClient.getReadFile(mNativeHandle);
                } catch (NativeException e) {
                    throw DbxException.from("Failed to open DbxFile for reading.",e);
                }
            }

            TrackedFileInputStream stream;
            try {
                stream = new TrackedFileInputStream(mNativeFile);
                mReadStreams.add(stream);
            } catch (FileNotFoundException e) {
                throw mLog.logAndThrow(TAG, new IllegalStateException("Bad cache file for reading.", e));
            } finally {
                // Close immediately on failure.
                if (mReadStreams.isEmpty()) {
                    try {
                        mNativeFile = null;
                        mNativeClient.closeReadFile(mNativeHandle);
                    } catch (NativeException e) {
                        mLog.e(TAG, "Failed to close readable file for DbxFile '" + mPath.log() + "':", e);
                    } // try
                } // if
            } // try

            return stream;
        } // synchronized
    }

    /**
     * Returns the contents of the file in {@code String} format.
     *
     * <p>
     * Equivalent to {@code new String(data, "UTF-8")}.
     * </p>
     *
     * @return contents of the file as {@code String}
     * @throws IOException if opening a read stream fails, {@link FileInputStream#read} fails, or
     * {@code UTF-8} decoding fails
     * @see #getReadStream
     */
    public String readString() throws IOException
    {
        final FileInputStream stream = getReadStream();
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {
            // 64 KiB copy buffer.
            final byte[] transferBuffer = new byte[CoreIOUtil.DEFAULT_COPY_BUFFER_SIZE];
            CoreIOUtil.copyStreamToStream(stream, buffer, transferBuffer, /*listener*/null);
            buffer.flush();
        } finally {
            try {
                // The read stream is closed before decoding, which lets a writer in as soon as the
                // bytes are in memory.
                stream.close();
            } finally {
                buffer.close();
            } // try
        } // try

        return new String(buffer.toByteArray(), "UTF-8");
    }

    /**
     * Returns a {@code FileOutputStream} for writing new version of file content.
     *
     * <p>
     * When closed, this stream will hand the written content over to be
     * written to the file. The content will be a copy of exactly
     * what was written to the stream.
     * </p>
     *
     * <p>
     * While any write stream is open, calling {@link #getReadStream} and {@link #getWriteStream} will
     * throw an <code>IllegalStateException</code>.
     * </p>
     *
     * @return the {@code FileOutputStream} for writing new contents of the file
     * @throws DbxException if the temp file can't be created
     * @see #writeFromExistingFile
     */

    synchronized public FileOutputStream getWriteStream() throws DbxException
    {
        checkStateForWrite();
        // checkStateForWrite has just ensured no read stream is open, so no read file can be held.
        CoreAssert.isTrue(mNativeFile == null);

        File tempFile;
        try {
            tempFile = mNativeClient.createTempFile(WRITE_TEMP_FILE_PREFIX);
        } catch (IOException e) {
            throw DbxException.from("Failed to create temp file.", e);
        }

        // Not in append mode: the new content fully replaces the old.
        return getTrackedFileOutputStream(tempFile, false);
    }

    /**
     * Returns a {@code FileOutputStream} appending new DbxFile content to already existing one.
     *
     * <p>
     * Returned stream has all already existing file content already written - i.e. it
     * basically behaves as if returned by {@link FileOutputStream#FileOutputStream(File, boolean)
     * FileOutputStream(file, true)} where <code>file</code> represents file local cache.
     * </p>
     *
     * <p>
     * When closed, this stream will hand the written content over to be
     * written to the file. The content will be a copy of exactly
     * what was written to the stream.
     * </p>
     *
     * <p>
     * While a write stream is open, calling {@link #getReadStream} and {@link #getAppendStream} will  throw an
     * <code>IllegalStateException</code>.
     * </p>
     *
     * @return the {@code FileOutputStream} for writing new contents of the file
     * @throws IOException if reading the cached content or creating the temp file fails
     * @see #getWriteStream
     */

    synchronized public FileOutputStream getAppendStream() throws IOException
    {
        checkStateForWrite();

        // Called while holding this object's lock, so every other synchronized call on this
        // DbxFile waits until the content is ready.
        awaitReadyForRead();
        CoreAssert.isTrue(mReadStreams.isEmpty());
        CoreAssert.isTrue(mNativeFile == null);
        File file;
        try {
            // The cached content is copied into a fresh temp file. The returned stream then
            // appends to that copy, never to the cache file.
            file = mNativeClient.getReadFile(mNativeHandle);
        } catch (NativeException e) {
            throw DbxException.from("Failed to open Dbxfile for reading.",e);
        }

        FileInputStream inputStream = null;
        final File tempFile;
        try {
            inputStream = new FileInputStream(file);

            try {
                tempFile = mNativeClient.createTempFile(WRITE_TEMP_FILE_PREFIX);
            } catch (IOException e) {
                throw DbxException.from("Failed to create temp file.", e);
            }

            FileOutputStream writeStream = null;
            boolean ok = false;
            try {
                writeStream = new FileOutputStream(tempFile);
                final byte[] transferBuffer = new byte[CoreIOUtil.DEFAULT_COPY_BUFFER_SIZE];
                // No progress listener; the copy runs to the end of the stream.
                CoreIOUtil.copyStreamToStream(inputStream, writeStream, transferBuffer, /*listener*/null);
                writeStream.flush();
                ok = true;
            } catch (FileNotFoundException e) {
                throw mLog.logAndThrow(TAG, new IllegalStateException("Bad temp file for writing.", e));
            } finally {
                if (writeStream != null) {
                    try {
                        writeStream.close();
                    } catch (IOException e) {
                        mLog.e(TAG, "Failed to close temp file for DbxFile '" + mPath.log() + "':", e);
                    } // try
                } // if
                // A partly copied temp file is removed so it never reaches the sync core.
                if (!ok) {
                    if (!tempFile.delete()) {
                        mLog.e(TAG, "Failed to delete temp file for DbxFile '" + mPath.log() + "'.");
                    } // if
                } // if
            } // try
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    mLog.e(TAG, "Failed to close readable file for DbxFile '" + mPath.log() + "':", e);
                } // try
            } // if
            if (file != null) {
                try {
                    // The native read file is released here even though no TrackedFileInputStream
                    // was created, so no finishRead will release it.
                    mNativeClient.closeReadFile(mNativeHandle);
                } catch (NativeException e) {
                    mLog.e(TAG, "Failed to close readable file for DbxFile '" + mPath.log() + "':", e);
                } // try
            } // if
            CoreAssert.isTrue(mReadStreams.isEmpty());
        } // try

        // true opens the temp file in append mode, so new bytes follow the copied content.
        return getTrackedFileOutputStream(tempFile, true);
    }

    /**
     * Writes the contents of the given <code>File</code> as the new contents of this file.
     *
     * @param source the file holding the new contents
     * @param fastAppend flag passed to the sync core along with the file
     *
     * @throws DbxException if the write fails
     */
    synchronized public void writeFromExistingFile(File source, boolean fastAppend) throws DbxException
    {
        checkStateForWrite();

        try {

            // Refused while any read or write stream is open, because checkStateForWrite ran
            // first.
            mNativeClient.writeFile(mNativeHandle, source, fastAppend);

        } catch (NativeException e) {
            throw DbxException.from("Failed to write to DbxFile.", e);
        }
    }

    /**
     * Convenience method for writing a {@code String} to the file as its new contents.
     *
     * @param data the new contents
     * @throws IOException if opening a write stream fails,
     * {@code UTF-8} encoding fails, {@link FileOutputStream#write} fails, {@link FileOutputStream#flush} fails, or
     * {@link FileOutputStream#close} fails
     * @see #getWriteStream
     */

    public void writeString(String data) throws IOException
    {
        // Closing a FileOutputStream automatically flushes its contained DbxFile.
        FileOutputStream fileStream = getWriteStream();
        try {
            byte[] bytes = data.getBytes("UTF-8");
            fileStream.write(bytes);
            // The flush is inside the try and the close in finally, so the stream is released even
            // if encoding or writing throws.
            fileStream.flush();
        } finally {
            fileStream.close();
        }
    }

    /**
     * Appends the given <code>String</code> to the content of the file.
     *
     * <p>Convenience method built on {@link #getAppendStream}.
     *
     * @param addon String to append to the content
     * @throws IOException if opening the append stream fails,
     * {@code UTF-8} encoding fails, {@link FileOutputStream#write} fails, {@link FileOutputStream#flush} fails, or
     * {@link FileOutputStream#close} fails
     * @see #getAppendStream()
     */

    public void appendString(String addon) throws IOException
    {
        FileOutputStream writeStream = getAppendStream();
        try {
            byte[] bytes = addon.getBytes("UTF-8");
            writeStream.write(bytes);
            writeStream.flush();
        } finally {
            writeStream.close();
        }
    }

    /**
     * Retrieves information about the file.
     *
     * @throws DbxException if the acquisition of file info fails.
     */
    public DbxFileInfo getInfo() throws DbxException
    {
        checkClosed();
        try {
            return mNativeClient.getFileInfo(mNativeHandle);
        } catch (NativeException e) {
            throw DbxException.from("Failed to get file info for.",e);
        }
    }

    /**
     * Blocks until a version of the file is available in the local file
     * cache.
     *
     * @throws DbxException if waiting for the file fails.
     */

    void awaitReadyForRead() throws DbxException
    {
        checkClosed();
        mLog.d(TAG, "Awaiting DbxFile(" + mPath.log() + ") ready for read.");
        try {
            mNativeClient.awaitFileReady(mNativeHandle);
        } catch (NativeException e) {
            throw DbxException.from("Await file ready for read failed.", e);
        }
    }

    /**
     * Updates the file to a newer version if one is available.
     *
     * <p/> Any read and write streams must be closed before updating, or an
     * {@code IllegalStateException} will be thrown.
     *
     * @return {@code true} if the file was updated.
     * @throws DbxException if the update fails
     * @see #addListener
     */

    synchronized public boolean update() throws DbxException
    {
        checkStateForUpdate();
        mLog.d(TAG, "Updating DbxFile(" + mPath.log() + ").");
        try {
            // checkStateForUpdate guarantees no stream or waiting reader, so the cached file can
            // change underneath nobody.
            return mNativeClient.updateFileHandle(mNativeHandle);
        } catch (NativeException e) {
            throw DbxException.from("Failed to update file.", e);
        }
    }

    /**
     * Returns the sync status of the file.
     *
     * @throws DbxException if the file status fails.
     * @see #update
     * @see #getNewerStatus
     */

    synchronized public DbxFileStatus getSyncStatus() throws DbxException
    {
        checkClosed();
        try {
            return mNativeClient.getFileStatus(mNativeHandle);
        } catch (NativeException e) {
            throw DbxException.from("Getting sync status failed.", e);
        }
    }

    /**
     * Returns the sync status of the newer version of the file.
     *
     * @throws DbxException if the file status fails.
     * @see #update
     * @see DbxFile.Listener
     */

    synchronized public DbxFileStatus getNewerStatus() throws DbxException
    {
        checkClosed();
        try {
            return mNativeClient.getNewerFileStatus(mNativeHandle);
        } catch (NativeException e) {
            throw DbxException.from("Getting newer sync status failed on.", e);
        }
    }

    /**
     * Interface for a callback to be called when the file changes.
     *
     * <p>While dispatching the callback, the <code>DbxFile</code> may have been changed by another thread.
     * Thus, if your client code cached file information to compare to the updated version, your callback code should
     * re-obtain this information i.e. by calling <code>DbxFile.getInfo()</code>.
     */

    public interface Listener
    {
        /**
         * Called when the file changes.
         */

        public void onFileChange(DbxFile file);
    }

    /**
     * Adds a listener to be called whenever the file changes. Has no effect
     * if the file is already closed.
     *
     * @param listener
     *            the listener to add
     * @see Listener#onFileChange
     */

    synchronized public void addListener(final Listener listener)
    {
        // A closed file silently ignores listener changes. A null listener is rejected even then.
        if (listener == null) {
            throw new IllegalArgumentException("Listener must be non-null.");
        }
        if (!mIsOpen) {
            return;
        }
        // One native listener serves all Java listeners. It is installed when the first listener
        // is added and cleared when the last is removed.
        if (mListeners.isEmpty()) {
            mNativeClient.setFileListener(mNativeHandle, new NativeClient.FileListener() {
                    @Override
                    public void onFileChange()
                    {
                        dispatchFileChangeCallback();
                    }
                });
        }
        mListeners.add(listener);
    }

    /**
     * Removes a listener previously added with
     * {@link #addListener}. Removing an unregistered listener has no effect.
     *
     * @see #addListener
     */

    synchronized public void removeListener(Listener listener)
    {
        if (listener == null) {
            throw new IllegalArgumentException("Listener must be non-null.");
        }
        if (!mIsOpen) {
            return;
        }
        if (mListeners.remove(listener) && mListeners.isEmpty()) {
            mNativeClient.setFileListener(mNativeHandle, null);
        }
    }

    /*
     * Dispatch the user callback
     */

    final void dispatchFileChangeCallback()
    {
        // The iterator is taken now, so the listeners called are those registered when the change
        // arrived, even if the set changes or is cleared before the callback runs.
        final Iterator iterator = mListeners.iterator();

        CoreAndroidUtil.postUserCallback(new Runnable(){
             public void run()
             {
                 while(iterator.hasNext()) {
                     ((Listener)iterator.next()).onFileChange(DbxFile.this);
                 }
             }
        });
    }

    /*
     * State checkers
     */

    private synchronized void checkClosed()
    {
        if (!mIsOpen) {
            throw new IllegalStateException("DbxFile is already closed.");
        }
    }

    private synchronized void checkStateForRead()
    {
        checkClosed();
        // Readers may coexist with each other, but not with a writer.
        if (mWriteStream != null) {
            throw new StreamExclusionException(
                    "A write stream is open for this file.  Close that stream first.");
        }
    }

    private synchronized void checkStateForWrite()
    {
        checkClosed();

        if (mWriteStream != null) {
            throw new StreamExclusionException("A write stream is already open for this file."
                    + "  Close that stream first.");
        }
        if (mWaitingForRead > 0) {
            throw new StreamExclusionException("Can't get a write stream while read streams are"
                    + " waiting to open.");
        }
        if (!mReadStreams.isEmpty()) {
            throw new StreamExclusionException("Can't get a write stream while read streams are"
                    + " still open.");
        }
    }

    private synchronized void checkStateForUpdate()
    {
        checkClosed();

        if (mWriteStream != null) {
            throw new StreamExclusionException("Can't update the file when a write stream is open.");
        }
        if (mWaitingForRead > 0) {
            throw new StreamExclusionException("Can't update a file while read streams are waiting to open.");
        }
        if (!mReadStreams.isEmpty()) {
            throw new StreamExclusionException("Can't update the file when a read stream is open.");
        }
    }

    /**
     * Precondition: mWriteStream is null on entry. The finally block relies on this to tell
     * whether the constructor below failed.
     */
    private synchronized TrackedFileOutputStream getTrackedFileOutputStream(File file, boolean append)
    {
        try {
            TrackedFileOutputStream stream = new TrackedFileOutputStream(file, append);
            mNativeFile = file;
            mWriteStream = stream;
            return stream;
        } catch (FileNotFoundException e) {
            throw mLog.logAndThrow(TAG, new IllegalStateException("Bad temp file for writing.", e));
        } finally {
            // Still null only when opening the stream failed; the temp file is then orphaned, so
            // it is deleted.
            if (mWriteStream == null) {
                if (!file.delete()) {
                    mLog.e(TAG, "Failed to delete temp file for DbxFile '" + mPath.log() + "'.");
                } // if
            }
        }
    }

    final synchronized void finishRead(TrackedFileInputStream stream) throws DbxException
    {
        // Each stream is removed once, since TrackedFileInputStream calls this only on its first
        // close().
        CoreAssert.isTrue(mReadStreams.contains(stream));
        mReadStreams.remove(stream);
        // The last reader out releases the shared native read file.
        if (mReadStreams.isEmpty()) {
            mNativeFile = null;
            try {
                mNativeClient.closeReadFile(mNativeHandle);
            } catch (NativeException e) {
                throw DbxException.from(e);
            }
        }
    }

    final synchronized void finishWrite(TrackedFileOutputStream stream) throws DbxException
    {
        CoreAssert.isTrue(mWriteStream == stream);

        boolean written = false;
        try {
            // The temp file is handed to the sync core and is not deleted on success.
            mNativeClient.writeFile(mNativeHandle, mNativeFile, true);
            written = true;
        } catch (NativeException e) {
            throw DbxException.from("Failed to finish write on close.", e);
        } finally {
            // The temp file is only deleted if the write failed.
            if (!written && !mNativeFile.delete()) {
                mLog.e(TAG, "Unable to delete temp file after write on DbxFile '"+
                            mPath.log() + "'.");
            }
            // Cleared even when the write fails, so a failed close still lets new streams be
            // opened.
            mNativeFile = null;
            mWriteStream = null;
        }
    }

    class TrackedFileInputStream extends FileInputStream
    {
        private boolean mOpen = true;

        TrackedFileInputStream(File file) throws FileNotFoundException
        {
            super(file);
        }

        @Override
        public void close() throws IOException
        {
            // The flag is switched under the stream's own lock, so repeated or concurrent close()
            // calls reach finishRead only once. finishRead then takes the DbxFile lock without
            // holding the stream lock.
            super.close();
            synchronized(this) {
                if (!mOpen) {
                    return;
                } else {
                    mOpen = false;
                }
            }
            finishRead(this);
        }

        @Override
        protected void finalize() throws Throwable
        {
            super.finalize();
            if (mOpen) {
                throw new RuntimeException("Read stream was finalized without being closed");
            }
        }
    }

    class TrackedFileOutputStream extends FileOutputStream
    {
        private boolean mOpen = true;

        TrackedFileOutputStream(File file, boolean append) throws FileNotFoundException
        {
            super(file, append);
        }

        @Override
        public void close() throws IOException
        {
            // Same once-only guard as the read stream. finishWrite runs at most once per stream.
            super.close();
            synchronized(this) {
                if (!mOpen) {
                    return;
                } else {
                    mOpen = false;
                }
            }
            finishWrite(this);
        }

        @Override
        protected void finalize() throws Throwable
        {
            super.finalize();
            if (mOpen) {
                throw new RuntimeException("Write stream was finalized without being closed");
            }
        }
    }

    /**
     * Only the constructor sets this to true, and only after the native handle opened. close()
     * sets it back to false.
     */
    boolean mIsOpen = false;

    /**
     * Thrown when a file operation is requested that has been invalidated by
     * the current state of streams opened from this file.
     */

    public static class StreamExclusionException extends IllegalStateException
    {
        private static final long serialVersionUID = 1L;

        StreamExclusionException(String message)
        {
            super(message);
        }
    }
}
