// Stand-in for com.gprinter.command.GpCom (gprinter SDK): result codes, connect states and the
// connect-status broadcast.
package com.gprinter.command;

public class GpCom {

	/** Broadcast sent on every connect-state change, with the state in CONNECT_STATUS. */
	public static final String ACTION_CONNECT_STATUS = "action.connect.status";
	public static final String CONNECT_STATUS = "connect.status";
	public static final String PRINTER_ID = "printer.id";

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_VALID_PRINTER = 5;

	public enum ERROR_CODE {
		SUCCESS, FAILED, INVALID_DEVICE_PARAMETERS, DEVICE_ALREADY_OPEN, INVALID_PORT_NUMBER,
		INVALID_IP_ADDRESS, INVALID_BLUETOOTH_ADDRESS, PORT_IS_NOT_OPEN
	}

	public static String getErrorText(ERROR_CODE code) {
		switch (code) {
		case SUCCESS:
			return "成功";
		case INVALID_DEVICE_PARAMETERS:
			return "无效的参数";
		case DEVICE_ALREADY_OPEN:
			return "端口已打开";
		case INVALID_PORT_NUMBER:
			return "无效的端口号";
		case INVALID_IP_ADDRESS:
			return "无效的IP地址";
		case INVALID_BLUETOOTH_ADDRESS:
			return "无效的蓝牙地址";
		case PORT_IS_NOT_OPEN:
			return "端口未打开";
		default:
			return "失败";
		}
	}
}
