// Stand-in for the LG U+ bill service on the phone (a billing service, not rebuilt): the binder a
// test hands to bindService in its place. It opens no socket and calls no address: it keeps the
// request written to it and answers unpaid (a reply without the paycode), unless the test made it
// paid, when the request's paycode comes back at offset 4.
package billsocket;

import com.lguplus.common.bill.IBillSocket;

public class BillSocketService extends IBillSocket.Stub {
	private final boolean paid;
	/** Where the app asked to connect, as "appId addr:port" */
	public String connectedTo = null;
	/** The last request written */
	public byte[] request = null;

	public BillSocketService(boolean paid) {
		this.paid = paid;
	}

	@Override
	public boolean connect(String appId, String addr, int port) {
		connectedTo = appId + " " + addr + ":" + port;
		return true;
	}

	@Override
	public boolean writeBytes(byte[] data) {
		request = data.clone();
		return true;
	}

	/** Header (4 bytes: the reply's length) then the 11-byte paycode when paid */
	@Override
	public int readBytes(byte[] buffer) {
		if (request == null)
			return -1;
		buffer[3] = (byte) buffer.length;
		if (paid)
			System.arraycopy(request, 24, buffer, 4, Math.min(11, buffer.length - 4));
		return buffer.length;
	}

	@Override
	public String getLastErrorMsg() {
		return paid ? null : "not paid";
	}

	@Override
	public void close() {
	}
}
