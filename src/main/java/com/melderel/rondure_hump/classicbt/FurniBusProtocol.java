/*
 * Builds outgoing key packets and parses incoming LED packets, both guarded by a complemented-sum
 * checksum. buildBluetoothPackage makes an 8-byte frame: a fixed header byte, two fixed bytes, the
 * keycode big-endian and a checksum. getLednumberAndStatus reads a header byte whose low four bits
 * give the payload size, reads the rest through BluetoothIO, and checks it. It then stores the LED
 * code and status that the getters return afterwards.
 */
package com.melderel.rondure_hump.classicbt;

public class FurniBusProtocol {

	private byte size;
	private int status = -1;
	private int ledCode = 0;

	private BluetoothIO bIO = null;

	public FurniBusProtocol(BluetoothIO btIO) {
		bIO = btIO;
	}

	public byte[] buildBluetoothPackage(int keycode) {
		byte[] bytes = new byte[8];
		size = 4;
		// size is fixed at 4, giving 4-32+1 = -27, already below 128, so bytes[0] is -27.
		if (size - 32 + 1 < 128) {
			bytes[0] = (byte) (size - 32 + 1);
		} else {
			bytes[0] = (byte) ((size - 32 + 1) - 256);
		}

		bytes[1] = -2;
		bytes[2] = 22;
		bytes[3] = (byte) (keycode >>> 24);
		bytes[4] = (byte) (keycode >>> 16);
		bytes[5] = (byte) (keycode >>> 8);
		bytes[6] = (byte) keycode;

		// For keycode 0: -27 + -2 + 22 = -7 and ~(-7) = 6, so bytes[7] is 6.
		bytes[7] = (byte) calcChecksum(bytes);

		return bytes;
	}

	/**
	 * Adds each byte but the last as a signed value and returns the complement; callers keep only
	 * the low byte.
	 */
	public int calcChecksum(byte[] bytes) {
		int sum = 0;
		for (int i = 0; i < (bytes.length - 1); i++) {
			sum += bytes[i];
		}

		return ~sum;
	}

	public int getStatus() {
		return status;
	}

	public int getLedCode() {
		return ledCode;
	}

	/**
	 * @return 如果收到的包的长度不够，返回-2；数据校验错误，返回-3；数据正常，返回0；
	 */
	public int getLednumberAndStatus() {
		int result = -1;
		byte[] AddressAndSize = new byte[1];
		int len = bIO.read(AddressAndSize);

		// Returns -1 when no header byte was available.
		if (len >= AddressAndSize.length) { // 至少读到了一个字节
			byte checkSum = AddressAndSize[0];

			int size = AddressAndSize[0] & 0x0f; // 低四位表示data的长度

			// size + data(size + 1) + checkSum(1)
			byte[] data = new byte[size + 2];
			// For header 0x06 the size is 6 and 8 bytes are asked for: data[2..5] hold the LED
			// code, data[6] the status, data[7] the checksum. This read also takes only what is
			// already available, so a shorter result gives -2.
			len = bIO.read(data);
			if (len >= data.length) {

				// sum for check : Address + size + data[size +1]
				for (int i = 0; i < size + 1; i++) {
					checkSum = (byte) (data[i] + checkSum);
				}

				Boolean correctCheckSum = (data[size + 1] == (byte) ~checkSum);
				if (!correctCheckSum) {
					return -3;
				}

				int LEDcode = 0;
				// Packs up to four bytes from data[2] big-endian, at most size-2 of them, so size
				// 2 or less gives code 0.
				for (int i = 0; i < size - 2 && i < 4; i++) {
					LEDcode <<= 8;
					LEDcode += (data[i + 2] & 0xFF);
				}

				// get status
				if (size > 5) {
					status = data[6];
				} else {
					status = -1;
				}

				ledCode = LEDcode;
				result = 0;

			} else {
				result = -2;// invalid data
			}
		}

		return result;
	}
}
