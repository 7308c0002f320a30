/*
 * Binder interface for the connect and disconnect calls. A caller in another process gets a Proxy,
 * which writes the interface token and the string arguments into a Parcel. The Stub on the service
 * side checks that token, reads the arguments back in the same order and calls its own method.
 * Within one process, asInterface returns the Stub itself, so calls skip parceling.
 */
package com.calvodor.sdkbase;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LPSServiceAIDL extends IInterface {
	public abstract void connect(String mHost, String mPort, String topic, String pwd) throws RemoteException;

	public abstract void disconnect() throws RemoteException;

	public static abstract class Stub extends Binder implements LPSServiceAIDL {
		public Stub() {
			// Registers the descriptor, so queryLocalInterface finds this object for callers in
			// the same process.
			this.attachInterface(this, "com.calvodor.sdkbase.LPSServiceAIDL");
		}

		/**
		 * Cast an IBinder object into an LPSServiceAIDL interface, generating 
		 * a proxy if needed.
		 */
		public static LPSServiceAIDL asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface("com.calvodor.sdkbase.LPSServiceAIDL");
			if (((iin != null) && (iin instanceof LPSServiceAIDL))) {
				return ((LPSServiceAIDL) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString("com.calvodor.sdkbase.LPSServiceAIDL");
				return true;
			}
			case TRANSACTION_connect: {
				data.enforceInterface("com.calvodor.sdkbase.LPSServiceAIDL");
				// Reads must follow the Proxy's write order: host, port, topic, password.
				java.lang.String _arg0;
				_arg0 = data.readString();
				java.lang.String _arg1;
				_arg1 = data.readString();
				java.lang.String _arg2;
				_arg2 = data.readString();
				java.lang.String _arg3;
				_arg3 = data.readString();
				this.connect(_arg0, _arg1, _arg2, _arg3);
				// Writes the success marker that the Proxy's readException checks.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_disconnect: {
				data.enforceInterface("com.calvodor.sdkbase.LPSServiceAIDL");
				this.disconnect();
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements LPSServiceAIDL {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void connect(String mHost, String mPort, String topic, String pwd) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.calvodor.sdkbase.LPSServiceAIDL");
					_data.writeString(mHost);
					_data.writeString(mPort);
					_data.writeString(topic);
					_data.writeString(pwd);
					// Flags 0 make this a blocking call that waits for the service's reply.
					mRemote.transact(Stub.TRANSACTION_connect, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			@Override
			public void disconnect() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.calvodor.sdkbase.LPSServiceAIDL");
					mRemote.transact(Stub.TRANSACTION_disconnect, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * These codes are shared by Proxy and Stub; their order fixes the wire protocol, so both
		 * sides must use the same numbering.
		 */
		static final int TRANSACTION_connect = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_disconnect = (IBinder.FIRST_CALL_TRANSACTION + 1);
	}

}
