package com.amazon.device.bluetoothdfulib.tasks;

import android.content.Context;

import com.amazon.device.bluetoothdfulib.dfu.DFU;
import com.amazon.device.bluetoothdfulib.dfu.DeviceType;
import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;
import com.amazon.device.bluetoothdfulib.dfu.RfcommDFU;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuException;

import java.nio.ByteBuffer;

/**
 * Exercises the DFU service API.
 * 
 * <p>
 * Assumes the device is paired
 * </p>
 */
public class DfuTestApiTask extends DfuTask {

	public DfuTestApiTask(Context context, DFU dfu) {
		super(context, dfu, true);
	}

	@Override
	protected void run(DFU dfu, ProgressLogger logger) throws DfuException {

		logger.info("Running the DFU API validation");

		dfu.open();

		// Pause before the first command. The result is ignored, so an interrupted sleep just
		// shortens the wait.
		sleep(200);

		logger.info("==>Test get software version");

		String strVersion = dfu.getSoftwareVersion();
		logger.info("MCU Version = %s", strVersion);
		
		DeviceType type = DeviceType.getDeviceTypeFromVersionText(strVersion);
		logger.info("Device type = %s", type.imageType);

		// verify only logs an error, so every check below runs even after a failure.
		verify(type.getVersionInt(strVersion) > 0, logger, "The version number returned is null");

		logger.info("==>Test get battery");
		int battery = dfu.getBatteryLevel();
		logger.info("Battery level=%d", battery);

		logger.info("==>Test CMD_SERIAL_NUMBER");
		String serialNumber = dfu.getSerialNumber();
		logger.info("Serial Number=%s", serialNumber);

		// ThunderV1 devices are not required to report a serial number
		if (type != DeviceType.DEVICE_TYPE_THUNDER_V1) {
			verify(serialNumber != null, logger, "Device failed to return a serial number");
		}

		// A DFU that is not RFCOMM fails the cast inside this block, and the remaining checks are
		// skipped without reporting an error.
		try {

			RfcommDFU rfcommDfu = (RfcommDFU) dfu;

			byte[] data = new byte[] { 2, '3', 'E' };
			logger.info("==>Test CMD_ECHO: %s", toString(data));
			byte[] loopBackdata = rfcommDfu.getConnection().getEcho(data);
			verify(isEqual(data, loopBackdata), logger, "ERROR: Data received does not match: %s", toString(loopBackdata));

			// toString prints this payload as {02 F0 F1 F1 F2 04 FF}.
			data = new byte[] { 2, -16, -15, -15, -14, 4, -1 };
			logger.info("==>Test CMD_ECHO with escaped characters: %s", toString(data));
			loopBackdata = rfcommDfu.getConnection().getEcho(data);
			verify(isEqual(data, loopBackdata), logger, "ERROR: Data received does not match: %s", toString(loopBackdata));

			// The device is expected to reject this command code.
			byte cmd = 0x77;
			logger.info("==>Test invalid command 0x%02x", cmd);
			RfcommDFU.Response response = rfcommDfu.getConnection().sendCommand(cmd, null);
			verify(response.errorCode == RfcommDFU.ERROR_INVALID, logger, "Expecting the device to respond ERROR_INVALID to an invalid command");

			logger.info("==>Test CMD_STATUS");
			int flash_status = rfcommDfu.getConnection().getSpiStatus();
			verify(flash_status == RfcommDFU.RESPONSE_BUFFER_READY, logger, "Flash status is expected to report READY 0x%02x", RfcommDFU.RESPONSE_BUFFER_READY);

			// Each group below reopens the connection and erases flash first, so no group depends
			// on state left by the one before.
			rfcommDfu.close();

			// =============================================================

			// 30000 ms is the erase timeout
			logger.info("==>Test sending CMD_WRITE with an invalid image type");
			rfcommDfu.open();
			sleep(200);
			rfcommDfu.getConnection().spiErase(30000);
			// Image type 0x77 does not match the device's image id, so the device must reject the
			// header.
			byte[] header = createHeader(type.sectorSize, 100000, (byte) 0x77, 0x11223344);
			response = rfcommDfu.getConnection().sendCommand(RfcommDFU.CMD_SPI_WRITE, header);
			verify(response.errorCode == RfcommDFU.ERROR_INVALID, logger,
					"CMD_WRITE command should fail when image type is <> 0x%02x", type.imageId);
			rfcommDfu.close();

			// =============================================================

			logger.info("==>Test sending a header that is too large");
			rfcommDfu.open();
			sleep(200);
			rfcommDfu.getConnection().spiErase(30000);
			// The header is twice the sector size. Any non-zero error is accepted.
			header = createHeader(type.sectorSize * 2, 100000, type.imageId, 0x11223344);
			response = rfcommDfu.getConnection().sendCommand(RfcommDFU.CMD_SPI_WRITE, header);
			verify(response.errorCode != RfcommDFU.ERROR_NONE, logger,
					"CMD_WRITE command should fail when sending a header that is larger than supported", type.imageId);
			rfcommDfu.close();

			// =============================================================

			logger.info("==>Test flashing an image with an invalid CRC");
			rfcommDfu.open();
			sleep(200);
			rfcommDfu.getConnection().spiErase(30000);
			// The CRC is arbitrary, so the write should be accepted but the later CMD_REFLASH must
			// fail with ERROR_INVALID.
			header = createHeader(type.sectorSize, 1000, type.imageId, 0x11223344);
			response = rfcommDfu.getConnection().sendCommand(RfcommDFU.CMD_SPI_WRITE, header);
			verify(response.errorCode == RfcommDFU.ERROR_NONE, logger, "CMD_WRITE failed with error %d", response.errorCode);
			// 104 bytes in all: a 4-byte sector number for sector 256, then 100 bytes of 0x55.
			byte[] sector = createMockSector(256, 100, (byte)0x55);
			response = rfcommDfu.getConnection().sendCommand(RfcommDFU.CMD_SPI_WRITE, sector);
			verify(response.errorCode == RfcommDFU.ERROR_NONE, logger, "CMD_WRITE failed with error %d", response.errorCode);
			response = rfcommDfu.getConnection().sendCommand(RfcommDFU.CMD_REFLASH, null);
			verify(response.errorCode == RfcommDFU.ERROR_INVALID, logger, "CMD_REFLASH should return ERROR_INVALID");
			rfcommDfu.close();

			logger.info("Finished executing tests");

		} catch (ClassCastException e) {
			// The DFU is not RFCOMM. Just ignore the validations
			// specific to RFCOMM
		}
	}

	/**
	 * Verifies the condition. In case it is false the error is logged
	 * 
	 * @param condition
	 *            condition to evaluate
	 * @param logger
	 *            event logger
	 * @param format
	 *            format string
	 * @param args
	 *            parameters for the format string
	 */
	private void verify(Boolean condition, ProgressLogger logger, String format, Object... args) {
		// The Boolean is unboxed, so a null condition would throw NullPointerException. All
		// callers pass primitive booleans.
		if (!condition) {
			logger.error(format, args);
		}
	}

	/**
	 * Populates a sector payload with a constant value
	 * 
	 */
	private byte[] createPayload(int size, byte value) {
		ByteBuffer data = ByteBuffer.allocate(size);
		while (data.remaining() > 0) {
			data.put(value);
		}

		return data.array();
	}

	/**
	 * Creates an header to use with CMD_WRITE
	 * 
	 * @param length
	 *            of the header
	 * @param imageSize
	 *            image size
	 * @param type
	 *            image type
	 * @param crc
	 *            image crc
	 * @return header
	 */
	private byte[] createHeader(int length, int imageSize, byte type, int crc) {
		// Layout: 4 zero bytes, then imageSize and crc as big-endian ints, then the type byte,
		// then 0xFF padding up to length. For example, a size of 1000 and a CRC of 0x11223344 give
		// bytes 4–11 = 00 00 03 E8 11 22 33 44. A length below 13 throws BufferOverflowException.
		ByteBuffer header = ByteBuffer.allocate(length);
		header.put(new byte[4]);
		header.putInt(imageSize);
		header.putInt(crc);
		header.put(type);
		while (header.remaining() > 0) {
			header.put((byte) 0xFF);
		}

		return header.array();
	}

	/**
	 * Creates a sector with arbitrary payload
	 * 
	 * @param sectorNum
	 *            sector number
	 * @param length
	 *            of the payload data
	 * @param data
	 *            to be filled in the payload
	 * @return sector
	 */
	private byte[] createMockSector(int sectorNum, int length, byte data) {
		// The sector number is written little-endian in the first 4 bytes, so 256 becomes 01 00 00
		// 00 in reverse order, i.e. 00 01 00 00. The remaining length bytes are filled with data.
		ByteBuffer sector = ByteBuffer.allocate(length + 4);
		for (int i = 0; i < 4; i++) {
			sector.put((byte) ((sectorNum >> 8 * i) & 0xFF));
		}

		while (sector.remaining() > 0) {
			sector.put(data);
		}

		return sector.array();
	}

}
