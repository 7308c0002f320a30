/*
 * A multipart HTTP entity that reports upload progress. writeTo wraps the destination in a
 * counting stream, and every write adds its byte count to a running total. Each write then calls
 * both listener methods with that total, the entity's content length and the name given at
 * construction. The count restarts at zero on each writeTo call, because each call creates a fresh
 * stream.
 */
package com.calvodor.sdkbase;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

final class CustomMultipartEntity extends MultipartEntity {

public interface ProgressListener {
    void transferred(long num,long total);
    void infor(String name, long num,long total);
}

private ProgressListener listener;
private String name;

public CustomMultipartEntity(final ProgressListener listener, final String name) {
    super();
    this.listener = listener;
    this.name = name;
}

/**
 * Wraps the output so every byte written reports progress to the listener, under the name.
 */
public final void writeTo(final OutputStream outstream) throws IOException {
    // The content length is read once here and reported as the total with every progress callback.
    super.writeTo(new ProgressOutputStream(outstream, listener,name, getContentLength()));
}

private static final class ProgressOutputStream extends FilterOutputStream {

    private final ProgressListener listener;
    private long transferred;
    private final long totalSize;
    private final String strName;
    public ProgressOutputStream(final OutputStream out,final ProgressListener listener,final String name,final long totalSize) {
        super(out);
        this.listener = listener;
        this.strName =name;
        transferred = 0;
        this.totalSize = totalSize;
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        // write to the wrapped stream directly: FilterOutputStream's own
        // version would call this.write(int) once per byte
        out.write(b, off, len);
        // For example, writes of 4096 and then 1000 bytes report 4096 and then 5096 against the
        // same total.
        transferred += len;

        listener.transferred(transferred, this.totalSize);
        listener.infor(strName,transferred, this.totalSize);
    }

    public final void write(int b) throws IOException {
        out.write(b);
        // Single-byte writes advance the count by one and notify the listener every time.
        transferred++;

        listener.transferred( transferred, this.totalSize);
        listener.infor(strName,transferred, this.totalSize);
    }
}
}
