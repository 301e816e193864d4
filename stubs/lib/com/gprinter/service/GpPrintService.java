// Stand-in for com.gprinter.service.GpPrintService (gprinter SDK's print service): a printer
// without a device. openPort accepts and remembers the Wi-Fi address/port (or Bluetooth MAC) and
// reports the connection by the GpCom.ACTION_CONNECT_STATUS broadcast; sendEscCommand keeps the
// decoded ESC/POS bytes of every job, readable as plain text through printedText().
package com.gprinter.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class GpPrintService extends Service {

	private static final int PORT_WIFI = 3;
	private static final int PORT_BLUETOOTH = 4;

	private static int sState = GpCom.STATE_NONE;
	private static String sAddress;
	private static int sPort;
	private static final List<byte[]> sJobs = new ArrayList<byte[]>();

	private final GpService.Stub mBinder = new GpService.Stub() {

		@Override
		public int openPort(int printerId, int portType, String address, int port) {
			if (sState == GpCom.STATE_CONNECTED) {
				return GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN.ordinal();
			}
			if (portType == PORT_WIFI) {
				if (address == null || !address.matches("(\\d{1,3}\\.){3}\\d{1,3}")) {
					return GpCom.ERROR_CODE.INVALID_IP_ADDRESS.ordinal();
				}
				if (port <= 0 || port > 65535) {
					return GpCom.ERROR_CODE.INVALID_PORT_NUMBER.ordinal();
				}
			} else if (portType == PORT_BLUETOOTH) {
				if (!BluetoothAdapter.checkBluetoothAddress(address)) {
					return GpCom.ERROR_CODE.INVALID_BLUETOOTH_ADDRESS.ordinal();
				}
			} else {
				return GpCom.ERROR_CODE.INVALID_DEVICE_PARAMETERS.ordinal();
			}
			sAddress = address;
			sPort = port;
			setState(printerId, GpCom.STATE_CONNECTING);
			System.out.println("GpPrintService: connected to " + address + ":" + port);
			setState(printerId, GpCom.STATE_CONNECTED);
			broadcast(printerId, GpCom.STATE_VALID_PRINTER);
			return GpCom.ERROR_CODE.SUCCESS.ordinal();
		}

		@Override
		public void closePort(int printerId) {
			sAddress = null;
			setState(printerId, GpCom.STATE_NONE);
		}

		@Override
		public int getPrinterConnectStatus(int printerId) {
			return sState;
		}

		@Override
		public int queryPrinterStatus(int printerId, int timeout) {
			// 只有连接状态：未连接即“脱机”(bit 1)
			return sState == GpCom.STATE_CONNECTED ? 0 : 1;
		}

		@Override
		public int sendEscCommand(int printerId, String b64) {
			if (sState != GpCom.STATE_CONNECTED) {
				return GpCom.ERROR_CODE.PORT_IS_NOT_OPEN.ordinal();
			}
			byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
			synchronized (sJobs) {
				sJobs.add(bytes);
			}
			System.out.println("GpPrintService: printed on " + sAddress + ":" + sPort + "\n" + render(bytes));
			return GpCom.ERROR_CODE.SUCCESS.ordinal();
		}
	};

	private void setState(int printerId, int state) {
		sState = state;
		broadcast(printerId, state);
	}

	private void broadcast(int printerId, int state) {
		Intent intent = new Intent(GpCom.ACTION_CONNECT_STATUS);
		intent.putExtra(GpCom.CONNECT_STATUS, state);
		intent.putExtra(GpCom.PRINTER_ID, printerId);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/** 收到的打印任务（ESC/POS字节） */
	public static List<byte[]> receivedJobs() {
		synchronized (sJobs) {
			return new ArrayList<byte[]>(sJobs);
		}
	}

	/** 所有打印任务的文字内容，走纸/换行为换行符，其余控制命令略去 */
	public static String printedText() {
		StringBuilder sb = new StringBuilder();
		for (byte[] job : receivedJobs()) {
			sb.append(render(job));
		}
		return sb.toString();
	}

	/** 清空打印任务并断开（测试之间复位） */
	public static void reset() {
		synchronized (sJobs) {
			sJobs.clear();
		}
		sState = GpCom.STATE_NONE;
		sAddress = null;
	}

	private static String render(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		int i = 0;
		while (i < bytes.length) {
			int b = bytes[i] & 0xFF;
			if (b == 0x1B || b == 0x1D) {
				sb.append(new String(text.toByteArray(), Charset.forName("GBK")));
				text.reset();
				int cmd = i + 1 < bytes.length ? bytes[i + 1] : 0;
				if (b == 0x1B && cmd == '@') {
					i += 2;
				} else {
					if (b == 0x1B && cmd == 'd' && i + 2 < bytes.length) {
						for (int n = 0; n < bytes[i + 2]; n++) {
							sb.append('\n');
						}
					}
					i += 3;
				}
			} else if (b == 0x0A) {
				sb.append(new String(text.toByteArray(), Charset.forName("GBK")));
				text.reset();
				sb.append('\n');
				i++;
			} else {
				text.write(b);
				i++;
			}
		}
		sb.append(new String(text.toByteArray(), Charset.forName("GBK")));
		return sb.toString();
	}
}
