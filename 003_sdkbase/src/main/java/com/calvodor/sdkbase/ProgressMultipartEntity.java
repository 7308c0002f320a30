/*
 * Multipart HTTP body that reports upload progress. writeTo wraps the destination stream, so every
 * byte the parent entity writes is counted and the running total is passed to the listener.
 */
package com.calvodor.sdkbase;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/** 自定义MultipartEntity */
final class ProgressMultipartEntity extends MultipartEntity {

	private final ProgressListener listener;
	
    public ProgressMultipartEntity(ProgressListener listener) { 
        super();

        this.listener = listener;
    }

    @Override
    public final void writeTo(OutputStream out) throws IOException { 
    	// A new counting stream is made on each writeTo call, so the count restarts at zero every
    	// time the entity is written.
    	super.writeTo(new ProgressOutputStream(out));
    }

    private final class ProgressOutputStream extends FilterOutputStream {

    	private OutputStream ostream;
    	private int bytesWritten;
    	private int allLength;
    	
        public ProgressOutputStream(OutputStream out) { 
            super(out);

            this.ostream = out;
            bytesWritten = 0;
            allLength = 0;
        }

        @Override
        public final void write(byte[] buffer, int offset, int length) throws IOException {
        	// Writes go straight to the wrapped stream. After each write the listener gets the
        	// cumulative byte count, not the chunk size.
        	this.ostream.write(buffer, offset, length);

        	bytesWritten += length;
        	listener.onProgress(bytesWritten);
        }

        @Override
        public final void write(int oneByte) throws IOException { 
        	this.ostream.write(oneByte);

        	bytesWritten++;
        	listener.onProgress(bytesWritten);
        }
    }
}
