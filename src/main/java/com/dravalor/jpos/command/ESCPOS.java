package com.dravalor.jpos.command;

/**
 * ESC/POS commands, each a new array.
 */
public class ESCPOS {

	/* DLE EOT n : real-time status */
	public byte[] DLE_EOT(int n) {
		return new byte[] {0x10, 0x04, (byte) n};
	}

	/* ESC a n : justification */
	public byte[] ESC_a(int n) {
		return new byte[] {0x1b, 0x61, (byte) n};
	}

	/* GS ! n : character size */
	public byte[] GS_EXCLAMATION(int n) {
		return new byte[] {0x1d, 0x21, (byte) n};
	}

	/* ESC E n : emphasized mode */
	public byte[] ESC_E(int n) {
		return new byte[] {0x1b, 0x45, (byte) n};
	}

	/* ESC - n : underline mode */
	public byte[] ESC_HYPHEN(int n) {
		return new byte[] {0x1b, 0x2d, (byte) n};
	}
}
