// Stand-in for com.gprinter.command.EscCommand (gprinter SDK): builds ESC/POS bytes (text in GBK).
package com.gprinter.command;

import java.nio.charset.Charset;
import java.util.Vector;

public class EscCommand {

	public enum JUSTIFICATION {
		/**
		 * Only LEFT and CENTER exist here, while the SDK's enum also has RIGHT.
		 */
		LEFT(0), CENTER(1);

		private final byte value;

		JUSTIFICATION(int value) {
			this.value = (byte) value;
		}
	}

	public enum FONT {
		/**
		 * Only FONTA exists here, while the SDK's enum also has FONTB.
		 */
		FONTA(0);

		private final byte value;

		FONT(int value) {
			this.value = (byte) value;
		}
	}

	public enum ENABLE {
		OFF, ON
	}

	private final Vector<Byte> mCommand = new Vector<Byte>();

	public EscCommand() {
		add(0x1B, '@'); // ESC @ 初始化
	}

	private void add(int... bytes) {
		for (int b : bytes) {
			mCommand.add((byte) b);
		}
	}

	/** ESC d n：打印并走纸n行 */
	public void addPrintAndFeedLines(byte n) {
		add(0x1B, 'd', n);
	}

	/** LF：打印并换行 */
	public void addPrintAndLineFeed() {
		add(0x0A);
	}

	/** ESC a n */
	public void addSelectJustification(JUSTIFICATION just) {
		add(0x1B, 'a', just.value);
	}

	/** ESC ! n：字体、加粗、倍高、倍宽、下划线 */
	public void addSelectPrintModes(FONT font, ENABLE emphasized, ENABLE doubleHeight, ENABLE doubleWidth,
			ENABLE underline) {
		int n = font.value;
		if (emphasized == ENABLE.ON) {
			n |= 0x08;
		}
		if (doubleHeight == ENABLE.ON) {
			n |= 0x10;
		}
		if (doubleWidth == ENABLE.ON) {
			n |= 0x20;
		}
		if (underline == ENABLE.ON) {
			n |= 0x80;
		}
		add(0x1B, '!', n);
	}

	public void addText(String text) {
		for (byte b : text.getBytes(Charset.forName("GBK"))) {
			mCommand.add(b);
		}
	}

	public Vector<Byte> getCommand() {
		return mCommand;
	}
}
