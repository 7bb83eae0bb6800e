// Stand-in for the LG U+ bill socket interface (a billing service on the phone, not rebuilt), in
// the shape of its AIDL interface. The service behind it lives on the phone; a binder of it in
// this process is taken as it is.
package com.lguplus.common.bill;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBillSocket extends IInterface {
	boolean connect(String appId, String addr, int port) throws RemoteException;
	boolean writeBytes(byte[] data) throws RemoteException;
	int readBytes(byte[] buffer) throws RemoteException;
	String getLastErrorMsg() throws RemoteException;
	void close() throws RemoteException;

	abstract class Stub extends Binder implements IBillSocket {
		private static final String DESCRIPTOR = "com.lguplus.common.bill.IBillSocket";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IBillSocket asInterface(IBinder obj) {
			if (obj == null)
				return null;
			return (IBillSocket) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
