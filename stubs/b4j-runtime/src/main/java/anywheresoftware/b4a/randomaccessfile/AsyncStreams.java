package anywheresoftware.b4a.randomaccessfile;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import anywheresoftware.b4a.BA;

/**
 * Stand-in runtime: reads a stream in the background. In prefix mode every message is a 4-byte
 * length followed by that many bytes; each raises <event>_NewData(bytes). The end of the stream
 * raises <event>_Terminated, a failure <event>_Error. Only the reader of the stream given last
 * raises events: one that is closed or replaced stops quietly.
 */
public class AsyncStreams {
	private volatile InputStream in;
	private OutputStream out;
	private volatile boolean closed = true;

	public void InitializePrefix(final BA ba, InputStream in, final boolean bigEndian, OutputStream out, String eventName) {
		this.in = in;
		this.out = out;
		closed = false;
		final String event = eventName.toLowerCase(Locale.ROOT);
		final InputStream stream = in;
		final DataInputStream din = new DataInputStream(in);
		Thread t = new Thread(() -> {
			try {
				while (true) {
					int len = din.readInt();
					if (!bigEndian)
						len = Integer.reverseBytes(len);
					byte[] data = new byte[len];
					din.readFully(data);
					if (!current(stream))
						return;
					raise(ba, stream, event + "_newdata", (Object) data);
				}
			} catch (EOFException e) {
				raise(ba, stream, event + "_terminated");
			} catch (IOException e) {
				raise(ba, stream, event + "_error");
			}
		}, "AsyncStreams");
		t.setDaemon(true);
		t.start();
	}

	/** The event runs on the UI thread, and only if the stream is still the current one then. */
	private void raise(final BA ba, final InputStream stream, final String event, final Object... params) {
		ba.runOnUiThread(() -> {
			if (current(stream))
				ba.raiseEvent(this, event, params);
		});
	}

	private boolean current(InputStream stream) {
		return !closed && in == stream;
	}

	public boolean IsInitialized() {
		return !closed;
	}

	public void Close() {
		closed = true;
		try {
			in.close();
			out.close();
		} catch (IOException e) {
		}
	}
}
