// Stand-in for com.gprinter.aidl.GpService (the gprinter SDK's AIDL interface of its print
// service): the printer calls the app makes, with the Stub that GpPrintService binds.
package com.gprinter.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface GpService extends IInterface {

	/** Opens a port: portType 3 = Wi-Fi (address, port), 4 = Bluetooth (MAC). Returns a GpCom.ERROR_CODE ordinal. */
	int openPort(int printerId, int portType, String address, int port) throws RemoteException;

	void closePort(int printerId) throws RemoteException;

	/** GpCom.STATE_* */
	int getPrinterConnectStatus(int printerId) throws RemoteException;

	/** 0 = ready; bit 1 offline, 2 no paper, 4 cover open, 8 error */
	int queryPrinterStatus(int printerId, int timeout) throws RemoteException;

	/** Sends Base64-encoded ESC/POS bytes. Returns a GpCom.ERROR_CODE ordinal. */
	int sendEscCommand(int printerId, String b64) throws RemoteException;

	abstract class Stub extends Binder implements GpService {
		private static final String DESCRIPTOR = "com.gprinter.aidl.GpService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static GpService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			return (GpService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
