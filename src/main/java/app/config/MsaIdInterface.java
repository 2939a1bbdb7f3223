/*
 * Defines a Binder interface with three string id getters, two boolean queries and a shutdown
 * call, plus the stub and proxy that carry these calls across processes. A caller passes an
 * IBinder to asInterface and gets back either the local object or a proxy. Each proxy call writes
 * the descriptor token, sends a numbered transaction and reads the reply. On the service side,
 * onTransact checks the token, runs the matching method and writes the reply in the same order.
 * Both sides must use the same descriptor and codes 1 to 6.
 */
package app.config;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * id 接口
 */
public interface MsaIdInterface extends IInterface {

	String getPrimaryId() throws RemoteException;

	boolean isPrimarySupported() throws RemoteException;

	String getSecondaryId() throws RemoteException;

	String getTertiaryId() throws RemoteException;

	boolean isIdLimited() throws RemoteException;

	void shutdownService() throws RemoteException;

	/**
	 * Abstract: a service subclass supplies the six interface methods that onTransact dispatches
	 * to.
	 */
	abstract class MsaIdInterfaceStub extends Binder implements MsaIdInterface {
		/**
		 * Written first in every request and checked by enforceInterface, so the client and the
		 * service must agree on it exactly.
		 */
		private static final String DESCRIPTOR = "com.bun.lib.MsaIdInterface";
		static final int TRANSACTION_GET_OAID = 1;
		static final int TRANSACTION_IS_OAID_VALID = 2;
		static final int TRANSACTION_GET_VAID = 3;
		static final int TRANSACTION_GET_AAID = 4;
		static final int TRANSACTION_IS_TRACK_LIMITED = 5;
		static final int TRANSACTION_SHUTDOWN_SERVICE = 6;

		/**
		 * Returns null for a null binder, the binder's own object when queryLocalInterface finds
		 * it in this process, and otherwise a proxy that goes through transact.
		 */
		public static MsaIdInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof MsaIdInterface) {
				return (MsaIdInterface) iin;
			}
			return new MsaIdInterfaceStub.MsaIdInterfaceProxy(obj);
		}

		public static class MsaIdInterfaceProxy implements MsaIdInterface {
			public IBinder remote;

			public MsaIdInterfaceProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public String getPrimaryId() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 makes this a blocking call that waits for the reply; readException
					// rethrows an exception reported by the service before the string is read, and
					// the finally block recycles both parcels on every path.
					remote.transact(TRANSACTION_GET_OAID, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public boolean isPrimarySupported() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_IS_OAID_VALID, _data, _reply, 0);
					_reply.readException();
					// Booleans travel as ints, 1 for true and 0 for false, matching onTransact;
					// any non-zero value reads as true.
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getSecondaryId() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_GET_VAID, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getTertiaryId() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_GET_AAID, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean isIdLimited() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_IS_TRACK_LIMITED, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void shutdownService() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_SHUTDOWN_SERVICE, _data, _reply, 0);
					// No value follows in the reply, but readException still surfaces a failure on
					// the service side.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query without checking an interface token.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_GET_OAID: {
				// Each case rejects a request whose token differs from DESCRIPTOR, then writes the
				// no-exception marker before the result so that the proxy's readException and read
				// calls line up.
				data.enforceInterface(DESCRIPTOR);
				String _result = getPrimaryId();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}

			case TRANSACTION_IS_OAID_VALID: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = isPrimarySupported();
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}

			case TRANSACTION_GET_VAID: {
				data.enforceInterface(DESCRIPTOR);
				String _result = getSecondaryId();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}

			case TRANSACTION_GET_AAID: {
				data.enforceInterface(DESCRIPTOR);
				String _result = getTertiaryId();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}

			case TRANSACTION_IS_TRACK_LIMITED: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = isIdLimited();
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}

			case TRANSACTION_SHUTDOWN_SERVICE: {
				data.enforceInterface(DESCRIPTOR);
				shutdownService();
				reply.writeNoException();
				return true;
			}

			default: {
				// Lets Binder handle any code outside 1 to 6 and the descriptor query.
				return super.onTransact(code, data, reply, flags);
			}
			}
		}
	}
}
