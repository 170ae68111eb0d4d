/*
 * Copies bytes between streams and files, optionally skipping a prefix, stopping at a byte limit
 * and reporting progress to a listener no more often than every 10 ms. Each file method opens its
 * file, hands the work to copyStreamToStream and closes the file in a finally block, where close
 * errors are logged rather than thrown. Failures are wrapped so the exception type tells which
 * side failed: ReadException or WriteException for streams, FileReadException or
 * FileWriteException for files.
 */
package com.dropbox.sync.android;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CoreIOUtil {
    public static final int DEFAULT_COPY_BUFFER_SIZE = 65536;
    /**
     * Minimum gap, in milliseconds of SystemClock.elapsedRealtime, between two progress callbacks
     * during one copy.
     */
    private static final long MIN_MILLIS_BETWEEN_CALLBACKS = 10;
    static final String TAG = CoreIOUtil.class.getName();

    /**
     * Copies the whole stream: nothing is skipped and Long.MAX_VALUE is the limit.
     */
    public static void copyStreamToStream(InputStream inStream, OutputStream outStream, byte[] buffer, CoreIOUtil.ProgressListener cb) throws CoreIOUtil.ReadException, CoreIOUtil.WriteException {
        copyStreamToStream(inStream, outStream, buffer, 0L, Long.MAX_VALUE, cb);
    }

    /**
     * Discards up to bytes from the stream, falling back to a one-byte read when skip makes no
     * progress, and returns early at end of stream; zero or negative counts do nothing. For
     * example, with 100 to skip, a skip of 40 leaves 60, and a following skip of 0 plus a
     * successful read leaves 59.
     */
    public static void skip(InputStream inStream, long bytes) throws IOException {
        long skipped;
        if (bytes > 0) {
            while (bytes > 0 && (skipped = inStream.skip(bytes)) >= 0) {
                if (skipped != 0) {
                    bytes -= skipped;
                } else if (inStream.read() == -1) {
                    // End of stream reached.
                    return;
                } else {
                    // skip() made no progress, so one byte was consumed by read() instead.
                    bytes--;
                }
            }
        }
    }

    /**
     * Skips skipIn bytes, then copies at most copyLimit bytes, with each read capped by both the
     * buffer size and what remains of the limit. With a 64-byte buffer and a limit of 100, reads
     * ask for 64 and then 36; the next asks for 0, read returns 0 and the copy ends. Read errors,
     * including those from the skip, become ReadException, and write or flush errors become
     * WriteException.
     */
    public static void copyStreamToStream(InputStream in, OutputStream out, byte[] buffer, long skipIn, long copyLimit, CoreIOUtil.ProgressListener cb) throws CoreIOUtil.ReadException, CoreIOUtil.WriteException {
        long copied = 0;
        long lastCallbackMillis = 0;
        long lastCallbackCount = 0;
        try {
            skip(in, skipIn);
        } catch (IOException e) {
            throw new CoreIOUtil.ReadException(e);
        }
        while (true) {
            int nread;
            try {
                // The cast cannot overflow because the minimum is at most buffer.length.
                int toRead = (int) Math.min(buffer.length, copyLimit - copied);
                nread = in.read(buffer, 0, toRead);
            } catch (IOException e) {
                throw new CoreIOUtil.ReadException(e);
            }
            if (nread <= 0) {
                // Report the final count if the last chunk wasn't reported yet.
                if (cb != null && lastCallbackCount < copied) {
                    cb.onProgress(copied);
                }
                try {
                    out.flush();
                    return;
                } catch (IOException e) {
                    throw new CoreIOUtil.WriteException(e);
                }
            }
            try {
                out.write(buffer, 0, nread);
            } catch (IOException e) {
                throw new CoreIOUtil.WriteException(e);
            }
            copied += nread;
            if (cb != null) {
                // Progress callbacks are throttled to one per interval.
                long t = SystemClock.elapsedRealtime();
                if (t - lastCallbackMillis >= MIN_MILLIS_BETWEEN_CALLBACKS) {
                    cb.onProgress(copied);
                    lastCallbackCount = copied;
                    lastCallbackMillis = t;
                }
            }
        }
    }

    public static void copyFileToStream(File file, OutputStream out, byte[] buffer, long offset, long length, CoreIOUtil.ProgressListener cb) throws CoreIOUtil.FileReadException, CoreIOUtil.WriteException {
        FileInputStream input;
        try {
            input = new FileInputStream(file);
        } catch (IOException e) {
            throw new CoreIOUtil.FileReadException(e);
        }
        try {
            copyStreamToStream(input, out, buffer, offset, length, cb);
        } catch (CoreIOUtil.ReadException e) {
            // The ReadException itself becomes the cause, so getUnderlying on the
            // FileReadException returns that ReadException, not the first IOException.
            throw new CoreIOUtil.FileReadException(e);
        } finally {
            try {
                input.close();
            } catch (IOException closeError) {
                CoreLogger.getGlobal().e(TAG, "Failed to close FileInputStream: ", closeError);
            }
        }
    }

    public static void copyStreamToFile(InputStream input, File target, byte[] buffer, CoreIOUtil.ProgressListener cb) throws CoreIOUtil.FileWriteException, CoreIOUtil.ReadException {
        copyStreamToFile(input, target, buffer, 0L, Long.MAX_VALUE, cb);
    }

    /**
     * Opening with FileOutputStream creates the target or truncates it, so earlier content is
     * replaced, not appended to.
     */
    public static void copyStreamToFile(InputStream in, File target, byte[] buffer, long offset, long limit, CoreIOUtil.ProgressListener cb) throws CoreIOUtil.FileWriteException, CoreIOUtil.ReadException {
        FileOutputStream out;
        try {
            out = new FileOutputStream(target);
        } catch (IOException e) {
            throw new CoreIOUtil.FileWriteException(e);
        }
        try {
            copyStreamToStream(in, out, buffer, offset, limit, cb);
        } catch (CoreIOUtil.WriteException e) {
            throw new CoreIOUtil.FileWriteException(e);
        } finally {
            try {
                out.close();
            } catch (IOException closeError) {
                CoreLogger.getGlobal().e(TAG, "Failed to close FileInputStream: ", closeError);
            }
        }
    }

    public static void closeInput(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Receives the running total of bytes written, not the size of each chunk.
     */
    interface ProgressListener {
        void onProgress(long bytesCopied);
    }

    /**
     * An IOException that says which side of a copy failed; getUnderlying is the original error.
     */
    static class WrappedException extends IOException {
        WrappedException(IOException underlying) {
            super(underlying.getMessage(), underlying);
        }

        /**
         * The cast holds because the constructor only accepts an IOException as cause.
         */
        IOException getUnderlying() {
            return (IOException) getCause();
        }
    }

    static class ReadException extends WrappedException {
        ReadException(IOException e) {
            super(e);
        }
    }

    static class WriteException extends WrappedException {
        WriteException(IOException e) {
            super(e);
        }
    }

    static class FileReadException extends WrappedException {
        FileReadException(IOException e) {
            super(e);
        }
    }

    static class FileWriteException extends WrappedException {
        FileWriteException(IOException e) {
            super(e);
        }
    }
}
