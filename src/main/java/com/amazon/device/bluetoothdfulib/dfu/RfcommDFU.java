package com.amazon.device.bluetoothdfulib.dfu;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.bluetoothdfulib.R;
import com.amazon.device.bluetoothdfulib.Utils;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuCancelledException;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuException;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuHostLowBatteryException;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuInvalidAuthenticationException;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuLinkLossException;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuLowBatteryException;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuUnsupportedDeviceException;
import com.amazon.device.bluetoothdfulib.service.DsnHmacWebService;
import com.amazon.device.bluetoothdfulib.tasks.Broadcast;
import com.amazon.device.bluetoothdfulib.tasks.DfuUpdateTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RfcommDFU extends DFU
{
	private static final String TAG = "dfu.api";
	
	
	public static final int ERROR_NONE = 0;
	public static final int ERROR_UNKNOWN = 1;
	public static final int ERROR_INVALID = 2;
	public static final int ERROR_CHECKSUM = 3;
	public static final int ERROR_INVALID_AUTHENTICATION = 4;
	public static final int ERROR_MALFORMED = -1;
	public static final byte CMD_STATUS = 0x02;
	public static final byte CMD_SPI_WRITE = 0x05;
	public static final byte CMD_ERASE = 0x03;
	public static final byte CMD_REFLASH = 0x06;
	public static final byte CMD_RESET = 0x07;
	public static final byte CMD_FACTORY_RESET = 0x0c;
	public static final byte CMD_VERSION = 0x08;
	public static final byte CMD_BATTERY = 0x09;
	public static final byte CMD_SERIAL_NUMBER = 0x0D;
	private static final byte CMD_ECHO = 0x00;
	private static final byte CMD_DEVICE_STATUS = 0x01;
	private static final byte CMD_SPI_READ = 0x04;
	private static final byte CMD_VERSION_AUDIENCE = 0x0A;
	private static final byte AUDIENCE_IMAGE_TYPE = 0x41;
	public static final int RESPONSE_BUFFER_UNKNOWN = -1;
	public static final int RESPONSE_BUFFER_READY = 0;
	public static final int RESPONSE_BUFFER_ERASING = 1;
	public static final int RESPONSE_BUFFER_COPYING = 3;
	private static final int FLASH_ERASE_TIMEOUT = 30 * 1000;
	private static final int LOG_BYTES_PER_LINE = 50;
	private static final int LOG_MAX_BYTES = 2000;
	private static final int THUNDER_LEGACY_FIRMWARE_VERSION = 45;
	private static final long RECONNECT_REPORT_INTERVAL = 333; // ms

	// Static reflection, required for using hidden methods
	private static final Method sServiceChannel;
	private static final Method sSetBluetoothSocketContext;
	private static final Constructor<BluetoothSocket> sBluetoothSocket;


	/**
	 * Standard SPP Service UUID
	 */
	private static final UUID BLUETOOTH_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	static {
		try {
			// getServiceChannel and the hidden BluetoothSocket constructor are required. If either
			// is missing, class initialisation fails and RfcommDFU cannot be used at all.
			// setContext is optional and stays null when absent.
			sServiceChannel = BluetoothDevice.class.getMethod("getServiceChannel", new Class[]{ParcelUuid.class});
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("BluetoothDevice.getServiceChannel not found!", e);
		}
		Method setContext = null;
		try {
			setContext = BluetoothSocket.class.getMethod("setContext", Context.class);
		}
		catch (NoSuchMethodException ex)
		{
			// Not found, no method
		}
		sSetBluetoothSocketContext = setContext;
		
		try {
			// Argument order: socket type, file descriptor, auth, encrypt, device, port, service
			// UUID.
			sBluetoothSocket = BluetoothSocket.class.getDeclaredConstructor(
					Integer.TYPE, Integer.TYPE, Boolean.TYPE, Boolean.TYPE, BluetoothDevice.class, Integer.TYPE, ParcelUuid.class);
			sBluetoothSocket.setAccessible(true);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("BluetoothSocket constructor not found!", e);
		}
	}

	private BluetoothSocket mSocket = null;
	
	private Connection mConnection = null;

	private Boolean mReconnected = false;
	
	/**
	 * Direct buffer for payload data
	 */
	private final static int BUFFER_SIZE = 2048;
	private ByteBuffer mSendBufferPayload = ByteBuffer.allocate(BUFFER_SIZE);
	/**
	 * Framed buffer for the wire
	 */
	private ByteBuffer mSendBufferCommand = ByteBuffer.allocate(BUFFER_SIZE);
	FirmwareImage audienceFirmwareImage = null;
	public class Response
	{
		public int command;
		public int errorCode;
		public byte[] data;

	}
	public class Connection
	{
		private static final byte CHAR_START = (byte) 0xf0;
		private static final byte CHAR_END = (byte) 0xf1;
		private static final byte CHAR_ESCAPE = (byte) 0xf2;
		private static final int ERASE_PAUSE_MS = 2000;
		private InputStream mInput;
		private OutputStream mOutput;

		protected Connection(BluetoothSocket socket)
		{
			setSocket(socket);
		}

		/**
		 * Streams from a previous socket are closed before the new ones are taken. If the new
		 * socket fails, the fields keep the old closed streams or stay null.
		 */
		private void setSocket(BluetoothSocket socket)
		{
			if (mInput != null)
			{
				try {mInput.close();} catch (IOException e){Log.w(TAG, "Exception closing an old input stream", e);}
			}
			if (mOutput != null)
			{
				try {mOutput.close();} catch (IOException e){Log.w(TAG, "Exception closing an old output stream", e);}
			}
			try {
				mInput = socket.getInputStream();
				mOutput = socket.getOutputStream();
				
			} catch (IOException e) {Log.e(TAG, "Unable to open Input/Output streams on the socket", e);}
		}

		public void reset() throws DfuException
		{
			send(CMD_RESET);
			receive(CMD_RESET, 0);
		}

		public void wipe() throws DfuException
		{
			send(CMD_FACTORY_RESET);
			receive(CMD_FACTORY_RESET, 0);
		}
		
		public String getSerialNumber() throws DfuException 
		{
			send(CMD_SERIAL_NUMBER);
			Response r = receive(CMD_SERIAL_NUMBER);
			// Empty data or a first byte of 0xFF yields null instead of a string.
			return (r.data != null && r.data.length != 0 && r.data[0]!= (byte)0xFF)?(new String(r.data)):null;
		}
		
		public byte[] getEcho(byte[] data) throws DfuException
		{
			send(CMD_ECHO, data);
			Response r = receive(CMD_ECHO);
			return (r==null)?null:r.data;
		}
		
		public int getBatteryLevel() throws DfuException
		{
			send(CMD_BATTERY);
			Response r = receive(CMD_BATTERY, 1);
			checkForError(r, "CMD_BATTERY");
			
			// data[0] is a signed byte, so a reply above 127 comes back negative.
			return (r.data.length == 0) ? -1 : r.data[0];
		}
		
		public void sendNop() throws DfuException
		{
			// send a throw away command just to be used as a "wakeup/settle" command
			send(CMD_BATTERY);
			receive();
		}
		
		
		public String getMCUVersion() throws DfuException
		{
			send(CMD_VERSION);
			Response r = receive(CMD_VERSION);
			checkForError(r, "CMD_VERSION");
			
			return new String(r.data);
		}

		public String getAudienceVersion() throws DfuException
		{
			send(CMD_VERSION_AUDIENCE);
			Response r = receive();

			String audienceVersion;
			if (r == null) {audienceVersion = null;}
			else
			{
				String audiencePartialVersion = new String(r.data);

				/*
				 * An "M70." version string shorter than 59 bytes is incomplete:
				 * perform a subsequent read and concatenate the received bytes to the version string.
				 */
				if (audiencePartialVersion.contains("M70.") && r.data.length < 59)
				{
					mLogger.info("Perform a new read because audience return <59 characters: %s", r.data);

					Response r2 = receive();
					if (r2 != null)
						audienceVersion = new String(r.data) + new String(r2.data);
					else
						audienceVersion = new String(r.data);
				}
				else
				{
					audienceVersion = new String(r.data);
				}
			}

			return audienceVersion;
		}

		public void spiErase(int timeout_ms) throws DfuException
		{
			send(CMD_ERASE);
			
			receive(CMD_ERASE, 0);
			
			// The status is polled every ERASE_PAUSE_MS, and the timeout is only checked after
			// each pause. The actual wait can exceed timeout_ms by up to one pause plus one status
			// round trip. An interrupt is logged and polling continues.
			Long startTime = System.currentTimeMillis();

			// bit 0 of the SPI status is set while the erase is busy
			while((getSpiStatus() & 0x01) != 0)
			{
				try
				{
					Thread.sleep(ERASE_PAUSE_MS);
				}
				catch (InterruptedException e)
				{
					Log.wtf(TAG, "Thread interrupted while waiting for the SPI Erase command to complete!");
				}
				if (System.currentTimeMillis() > startTime + timeout_ms)
				{
					throw new DfuException("Failed to erase the flash within "+(timeout_ms/1000)+" seconds");
				}
			}
		}

		public void spiFlash() throws DfuException {
			send(CMD_REFLASH);
			Response r = receive(CMD_REFLASH, 0);
			checkForError(r, "CMD_REFLASH");
		}
		
		private byte[] littleEndian(int number)
		{
			// The lowest byte comes first: 0x0001F400 becomes 00 F4 01 00.
			byte[] b = new byte[4];
			b[0] = (byte)((number >> 0)  & 0xff);
			b[1] = (byte)((number >> 8)  & 0xff);
			b[2] = (byte)((number >> 16) & 0xff);
			b[3] = (byte)((number >> 24) & 0xff);
			return b;
		}
		
		/**
		 * Writes the firmware header sector at location 0:
		 * 				Offset	Length	Format	Description
		 * 				0x0 	4 	int	Firmware size in bytes
		 * 				0x4 	4 	int	CRC of the firmware
		 * 				0x8 	1 	byte	Firmware image type
		 *
		 * If an authentication hash is given, a 0xFF marker byte follows, then the hash bytes.
		 * The rest of the sector is filled with 0xFF.
		 */
		public void spiWriteFirmwareHeader(FirmwareImage image, int maxSectorSize, byte imageId, String dsnHmac)
			throws DfuException
		{
			// Header fields are written with ByteBuffer's default big-endian order, unlike the
			// little-endian sector address from littleEndian(). A size of 0x1F400 is stored as 00
			// 01 F4 00.
			ByteBuffer buff = ByteBuffer.allocate(maxSectorSize);
			int size = image.getLength();
			mLogger.debug("size = %s bytes (0x%X)", size, size);
			int crc = image.getCrc();
			mLogger.debug("crc = 0x%X", crc);
			mLogger.debug("type = 0x%X", imageId);
			mLogger.debug("sector size = %d", maxSectorSize);
			// put a four byte int in the beginning of the buffer
			buff.putInt(size);
			// put a four byte int for the CRC
			buff.putInt(crc);
			// the next byte is the type
			buff.put(imageId);
			// If there is authentication hash, we add it to this header.
			// Otherwise, we leave this section filled up with 0xFF
			if (!TextUtils.isEmpty(dsnHmac)) {
                mLogger.info("Authentication hash added to header.");
				// Hash bytes start at offset 10, after the 0xFF marker at offset 9. They must fit
				// in maxSectorSize - 10 bytes or put throws.
				buff.put((byte) 0xFF);
				byte[] hmacBytes = Utils.hexStringToByteArray(dsnHmac);
				for (byte b : hmacBytes) {
					buff.put(b);
				}
			}
			else {
                mLogger.info("No authentication hash added to this header.");
			}
			// dump the rest of the sector as 0xFF
			while(buff.remaining() > 0)
				buff.put((byte)0xFF);
			// The header always occupies the sector at address 0. This is why sendFile() shifts
			// every image sector up by one sector.
			spiWriteSector(0x000000, buff.array(), 0, maxSectorSize, true, true);
		}
		public void spiWriteSector(int location, byte[] data, int offset, int maxSectorSize, boolean log, boolean throwExceptionOnFailure) throws DfuException
		{
			// The packet is always the 4-byte address plus a full maxSectorSize. A short final
			// chunk is followed by zeros from allocate(), because send() uses the whole array.
			ByteBuffer buff = ByteBuffer.allocate(maxSectorSize + 4);
			buff.put(littleEndian(location));
			// write in the actual data for that location
			buff.put(data, offset, ((data.length-offset) > maxSectorSize) ? maxSectorSize : (data.length-offset));
			send(CMD_SPI_WRITE, buff.array(), log);
			Response r = receive(log, CMD_SPI_WRITE);
			// @TODO - what if it fails? retry?
			if (throwExceptionOnFailure)
				checkForError(r, "CMD_SPI_WRITE(sector="+location+")");
		}
		
		public byte[] spiReadSector(int location) throws DfuException {
			send(CMD_SPI_READ, littleEndian(location));
			Response r = receive();
			// @TODO - what if it fails? retry?
			return (r==null)?null:r.data;
		}
		
		
		
		
		public int getSpiStatus() throws DfuException
		{
			send(CMD_STATUS);
			Response r = receive(CMD_STATUS, 1);
			// A missing or empty reply gives -1, which has bit 0 set. spiErase() therefore keeps
			// polling on it until its timeout.
			return (r == null || r.data.length == 0) ? -1 : r.data[0];
		}
		
		
		
		public Response sendCommand(byte command, byte[] data) throws DfuException
		{
			if (data == null)
			{
				send(command);
			}
			else
			{
				send(command, data);
			}
			return receive();
		}
		
		private void send(byte command) throws DfuException
		{
			// A command without arguments still carries one zero data byte.
			send(command, new byte[]{0});
		}

		private void send(byte command, byte[] data) throws DfuException
		{
			send(command, data, true);
		}
		
		private void send(byte command, byte[] data, boolean enableLogging) throws DfuException
		{
			// Both buffers are fields of the outer class and are reused by every send. Command,
			// zero byte, data and checksum must fit in BUFFER_SIZE, and each escaped byte takes
			// two bytes in the framed buffer. Otherwise put throws BufferOverflowException.
			mSendBufferPayload.clear();
			mSendBufferCommand.clear();

			// The payload is command, a zero byte, then the data, followed by a 16-bit sum of all
			// those bytes taken as unsigned. For send(CMD_BATTERY) the payload is 09 00 00, the
			// checksum is 0x0009, and the frame on the wire is F0 09 00 00 00 09 F1 (7 bytes).
			int checksum = 0;
			
			mSendBufferPayload.put(command);
			mSendBufferPayload.put((byte)0);
			mSendBufferPayload.put(data);
			
			int payloadLength = mSendBufferPayload.position();
			mSendBufferPayload.position(0);
			for(int i = 0; i < payloadLength; i++)
			{
				int unsigned = mSendBufferPayload.get() & 0xff;
				checksum += unsigned;
			}
			mSendBufferPayload.position(payloadLength);

			// ByteBuffer defaults to big-endian, so the checksum's high byte goes first. Sums
			// above 0xFFFF keep only their low 16 bits.
			mSendBufferPayload.putShort((short) (checksum & 0xffff));
			
			payloadLength = mSendBufferPayload.position();
			mSendBufferPayload.position(0);
			
			// now we byte stuff and frame the payload
			mSendBufferCommand.put(CHAR_START);
			// Frame layout: START, the byte-stuffed payload, END. Any payload byte equal to START,
			// END or ESCAPE is sent as ESCAPE followed by the byte XOR 0xF2, so 0xF0 becomes F2
			// 02, 0xF1 becomes F2 03 and 0xF2 becomes F2 00. The receiver undoes this in
			// receive().
			for(int i = 0; i < payloadLength; i++)
			{
				byte b = mSendBufferPayload.get();
				switch(b)
				{
				case CHAR_START:
				case CHAR_END:
				case CHAR_ESCAPE:
					mSendBufferCommand.put(CHAR_ESCAPE);
					mSendBufferCommand.put((byte) (b ^ CHAR_ESCAPE));
					break;
				default:
					mSendBufferCommand.put(b);
				}
			}
			mSendBufferCommand.put(CHAR_END);
			
			if (mLogger != null && enableLogging)
			{			
				String message = String.format("  send %d bytes (chk=0x%04x) ", mSendBufferCommand.position(), 0xffff & checksum);
				for(int i = 0; i < mSendBufferCommand.position(); i++)
				{
					
					// Logs the first LOG_BYTES_PER_LINE bytes and the last seven bytes of the frame,
					// with ".." marking the skipped middle.
					if (i < LOG_BYTES_PER_LINE | (i > mSendBufferCommand.position() - 8))
					{
						message += String.format("%02X ", mSendBufferCommand.array()[i]);
					}
					else if (i == LOG_BYTES_PER_LINE)
					{
						message += ".. ";
					}
				}
				mLogger.debug(message);
			}
			
			try
			{
				mOutput.write(mSendBufferCommand.array(), 0, mSendBufferCommand.position());
			}
			catch(IOException e)
			{
				throw new DfuException("Unable to write to the RFCOMM link");
			}
		}

		/**
		 * Read into the buffer and return a parsed response
		 * @return
		 * @throws DfuException 
		 */
		private Response receive() throws DfuException
		{
			return receive(true);
		}

		/**
		 * Logging control for irregular usage
		 * @param enableLogging
		 * @return
		 * @throws DfuException
		 */
		private Response receive(boolean enableLogging) throws DfuException
		{
			return receive(enableLogging, -1, -1);
		}
		/**
		 * Read into the buffer and return a parsed response
		 * @param expectedCommand the command we expect to be reported in the response. Use -1 for no check
		 * @return
		 * @throws DfuException 
		 */
		private Response receive(boolean enableLogging, int expectedCommand) throws DfuException { return receive(enableLogging, expectedCommand, -1); }
		/**
		 * Read into the buffer and return a parsed response
		 * @param expectedCommand the command we expect to be reported in the response. Use -1 for no check
		 * @return
		 * @throws DfuException 
		 */
		private Response receive(int expectedCommand) throws DfuException { return receive(true, expectedCommand, -1); }
		/**
		 * Read into the buffer and return a parsed response
		 * @param expectedCommand the command we expect to be reported in the response. Use -1 for no check
		 * @param expectedDataSize the command data size we expect to be reported in the response. Use -1 for no check
		 * @return
		 * @throws DfuException 
		 */
		private Response receive(int expectedCommand, int expectedDataSize) throws DfuException { return receive(true, expectedCommand, expectedDataSize); }
		/**
		 * Read into the buffer and return a parsed response
		 * @param enableLogging allow logging the results or not
		 * @param expectedCommand the command we expect to be reported in the response. Use -1 for no check
		 * @param expectedDataSize the command data size we expect to be reported in the response. Use -1 for no check
		 * @return
		 * @throws DfuException 
		 */
		private Response receive(boolean enableLogging, int expectedCommand, int expectedDataSize) throws DfuException
		{
			try {
				byte[] readBuffer = new byte[BUFFER_SIZE];
				int length = mInput.read(readBuffer);
				
				if (mLogger != null && enableLogging)
			    {
					String message = "  reply ";
			    	for(int i = 0; i < length; i++)
			    	{
			    		message += String.format("%02X ", readBuffer[i]);
			    		// Stops after LOG_BYTES_PER_LINE + 2 bytes, i.e. 52 bytes for a value of 50.
			    		if (i > LOG_BYTES_PER_LINE)
			    		{
			    			message += "..";
			    			break;
			    		}
			    	}
					mLogger.debug(message);
			    }

				
				// run through the data and discover the command packet , waiting for the CHAR_START and CHAR_END to define the bounds
				ByteBuffer responseBuffer = ByteBuffer.allocate(length);
				
				// byte stuffing
				boolean escapedLast = false;
				boolean finishedPacket = false;
				Response r = null;
				// Only the bytes returned by this single read are parsed. A START clears what was
				// collected, and parsing stops at the first END, so any bytes after it are
				// dropped. If no END arrived, whatever was unstuffed so far is parsed as the
				// packet.
				for(int i = 0; i < length; i++)
				{
					byte readByte = readBuffer[i];
					

					switch (readByte)
					{
					case CHAR_START:
						responseBuffer.clear();
						break;
					case CHAR_END:
						finishedPacket = true;
						break;
					case CHAR_ESCAPE:
						// escape the next byte
						escapedLast = true;
						break;
					default:
						// handle escaped tokens
						if (escapedLast)
						{
							readByte = (byte)(readByte ^ CHAR_ESCAPE);
							escapedLast = false;
						}
						responseBuffer.put(readByte);
					}
					if (finishedPacket)
						break;// stop processing the buffer, let's process this packet
				}
				// An empty packet (no bytes between frame markers, or nothing read) returns null
				// rather than throwing. Callers that dereference r.data rely on a packet always
				// being present.
				if (responseBuffer.position() != 0)
				{
					// now process the unescaped packet
					
					byte[] packetData = responseBuffer.array();
					// The unstuffed packet is command, error code, data, then a 2-byte checksum.
					// Four bytes is therefore the floor, with zero data bytes.
					if (responseBuffer.position() < 4) // packet must be at least COMMAND::STATUS::<DATA>::CHECKSUM
					{
						throw new DfuException("Response formatting error. Replies must be 6 bytes minimum");
					}
					// strips the command and error code and ignores the checksum
					byte[] dataBuffer = new byte[responseBuffer.position() - 2 - 1 - 1];
					// Data excludes the first two bytes and the trailing two checksum bytes. The
					// checksum is not compared. Example: F0 09 00 5A 00 63 F1 gives command 9,
					// error 0, data {0x5A}.
					System.arraycopy(packetData, 2, dataBuffer, 0, dataBuffer.length);
					r = new Response();
					// Command and error code are stored sign-extended from bytes. Values 0x80 and
					// above appear negative, and -1 cannot be the command echo of any command sent
					// here.
					r.command = packetData[0];
					r.errorCode = packetData[1];
					r.data = dataBuffer;

					// The size and command-echo checks below sit inside this block, so they only
					// run when a logger is set.
					if (mLogger != null)
				    {
						// Log error code for analysis
						switch (r.errorCode)
						{
							case RfcommDFU.ERROR_INVALID:
								mLogger.info(" device reported invalid command");
								break;
							case RfcommDFU.ERROR_UNKNOWN:
								mLogger.info(" device reported an unknown error");
								break;
							case RfcommDFU.ERROR_CHECKSUM:
								mLogger.info(" device reported a checksum error");
								break;
							case RfcommDFU.ERROR_INVALID_AUTHENTICATION:
								mLogger.info(" device reported invalid authentication");
								break;
						}
				        
				        // Sanity check: verify the size of the reply data
				        if (expectedDataSize != -1 && r.data.length != expectedDataSize)
				        {
							throw new DfuException("Expected "+expectedDataSize+" bytes in the response, but received "+r.data.length+" instead.");
				        }
				        // Check that the command received back is the same as our send command
				        if (expectedCommand != -1 && r.command != expectedCommand)
				        {
							throw new DfuException(String.format("Expected command 0x%02X echoed in the response, but received 0x%02X\n", expectedCommand, r.command));
				        }
				    }
				}
				return r;
			} catch (IOException e) {throw new DfuLinkLossException();}
		}
		private void checkForError(Response r, String commandMnemonic) throws DfuException
		{
			// A missing response and an authentication error map to distinct exceptions. Every
			// other non-zero code becomes a generic DfuException.
			if (r == null)
			{
				throw new DfuException("Failed to receive a response for command "+commandMnemonic);
			}
			if (r.errorCode == RfcommDFU.ERROR_INVALID_AUTHENTICATION)
			{
				throw new DfuInvalidAuthenticationException();
			}
			else if (r.errorCode != RfcommDFU.ERROR_NONE)
			{
				throw new DfuException("The command "+commandMnemonic+" returned error code "+r.errorCode);
			}
		}
	}

	public RfcommDFU(String macAddress) throws DfuException {
		super(macAddress);
	}
	
	@Override
	public void factoryReset() throws DfuException
	{
		getConnection().wipe();
	}
	
	@Override
	public String getSoftwareVersion() throws DfuException
	{
		return getConnection().getMCUVersion();
	}
	
	@Override
	public String getSerialNumber() throws DfuException
	{
		return getConnection().getSerialNumber();
	}
	
	@Override
	public int getBatteryLevel() throws DfuException
	{
		return getConnection().getBatteryLevel();
	}
	
	/**
	 * Returns false both when no socket is open and when closing failed. The fields are cleared in
	 * either case, so a later getConnection() throws.
	 */
	private boolean tryClose() {
		boolean ok = false;

		if (mSocket != null)
		{
			try {mSocket.close();
				if (mLogger!=null)mLogger.info("Closed RFComm");
			}
			catch (IOException e) {
			    mConnection = null;
			    mSocket = null;
			    return false;
			}
		    mConnection = null;
		    mSocket = null;
		    ok = true;
		}
		
		return ok;
	}
	@Override
	public boolean release() {
		Log.d(TAG, "Releasing connection to "+Utils.maskMACAddress(mDevice.getAddress()));
		boolean ok = tryClose();
		// The address is released from sDevicesInUse even if closing the socket failed.
		sDevicesInUse.remove(mDevice.getAddress());
		
		return ok;
	}
	
	@Override
	public void close() throws DfuException
	{
		// This throws when called with no open socket, because tryClose() returns false then.
		if (!tryClose()) throw new DfuException("Failed to close bluetooth socket");
	}
	
	@Override
	public boolean isConnected()
	{
		return (mSocket == null) ? false : mSocket.isConnected();
	}
	
    
	public Connection getConnection() throws DfuException {
		if (mConnection == null)
			throw new DfuException("Attempted to send commands on a closed connection");
		return mConnection;
	}

	@Override
	public void open() throws DfuException
	{
		open(false, true);
	}
	
	public void openWithRetry() throws DfuException
	{
		// Only one retry, after 3 s. A second failure propagates to the caller.
		try
		{
			open();
		}
		catch (DfuException ex)
		{
			mLogger.info("Failed connecting over RFCOMM to device with exception " + ex.getMessage() + ". Trying to reconnect the device in 3 seconds");
			sleep(3000);
			open();
		}
	}
	public synchronized void open(boolean authenticated, boolean encrypted) throws DfuException {

		int port;
		// Query the service channel (aka port) that we should connect to
		try
		{
			port = (Integer) sServiceChannel.invoke(mDevice, new ParcelUuid(BLUETOOTH_SPP_UUID));
		}
		catch (Exception e)
		{
			mLogger.error("Exception invoking getServiceChannel from BluetoothDevice", e);
			throw new DfuException("Exception getting SCN - " + e.getMessage());
		}
		
		// A failed channel lookup becomes port 0, which makes the socket connect by the SPP
		// service record instead of by channel.
		if (port == BluetoothDevice.ERROR) port = 0;
		open(authenticated, encrypted, port);
	}
	private void open(boolean authenticated, boolean encrypted, int port) throws DfuException {
		
		mLogger.info("Opening RFComm authenticated=%s, encrypted=%s, port=%s", authenticated, encrypted, (port>0)?"port "+port:"Service Record "+ BLUETOOTH_SPP_UUID.toString());
		
		ParcelUuid uuid = new ParcelUuid(BLUETOOTH_SPP_UUID);
		// The UUID is passed only when no port is known. With a positive port it is null.
		try
		{
			// Connect to the port if one is known, otherwise to the SPP service record UUID
			mSocket = sBluetoothSocket.newInstance(BluetoothSocket.TYPE_RFCOMM, -1/*fd*/, authenticated, encrypted, mDevice, port, (port>0) ? null : uuid);
		}
		catch (Exception ex)
		{
			mLogger.error("Exception creating new instance of BluetoothSocket - " + ex.getMessage(), ex);
			throw new DfuException("Unable to instantiate RFCOMM Socket");
		}
	
		try
		{
			// setContext, when present, must be applied before connect().
			setBluetoothSocketContext();
			mSocket.connect();
			Log.d(TAG, "BT connection established, data transfer link open.");
		} catch (IOException e)
		{
			try {mSocket.close();} catch (IOException e2) {mLogger.error("Exception while closing connection - " + e2.getMessage(), e2);}
			mLogger.error("Exception while establishing connection - " + e.getMessage(), e);
			throw new DfuException("Failed to connect over RFCOMM to "+mDevice.getName());
		}
		mConnection = new Connection(mSocket);
	}
	
	private void setBluetoothSocketContext()
	{
		if (mContext != null && mSocket != null && sSetBluetoothSocketContext != null)
		{
			try
			{
				sSetBluetoothSocketContext.invoke(mSocket, mContext);
			}
			catch (Exception ex)
			{
				mLogger.error("exception when calling BluetoothSocket.setContext()");
			}
		}
	}
	

	private Connection open(boolean encrypted) throws DfuException {
		mLogger.info("Opening %s RFComm by Service Record UUID with Android API", encrypted?"secured":"unsecured");

		try {
			if (encrypted)
			{
				mSocket = mDevice.createRfcommSocketToServiceRecord(BLUETOOTH_SPP_UUID);
			}
			else
			{
				mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(BLUETOOTH_SPP_UUID);
			}
		} catch (IOException e) {throw new DfuException("Unable to retrieve RFCOMM link to device from UUID "+BLUETOOTH_SPP_UUID.toString());}
		
		try
		{
			setBluetoothSocketContext();
			mSocket.connect();
			Log.d(TAG, "BT connection established, data transfer link open.");
		} catch (IOException e)
		{
			try {mSocket.close();} catch (IOException e2) {}
			throw new DfuException("Failed to connect over RFCOMM to "+mDevice.getName());
		}
		mConnection = new Connection(mSocket);
		return mConnection;
	}
	
	public void reConnect(final Context context, final long firmwareFlashTimeMS, final long timeout, final ProgressLogger childLogger) throws DfuException
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED");
		
		// queue a countdown latch until the device is reconnected
		// when it reconnects the receiver releases it (with countDown())
		final CountDownLatch latch = new CountDownLatch(1);
		mReconnected = false;
		final long startTime = System.currentTimeMillis();
		
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
				if (state == BluetoothProfile.STATE_CONNECTED)
				{
					// Intercept the new BluetoothDevice instance to have the right service channel number to connect to
					// We also need to verify that our device is indeed the device that is being reconnected.
					// Sometimes other devices show up and we need to ignore those.
					BluetoothDevice connectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Connection events from other devices are ignored. Only a device with the
					// same address releases the latch.
					if (connectedDevice.getAddress().contentEquals(mDevice.getAddress()))
					{
						childLogger.info("Received reconnection event from our device %s, we can pursue", Utils.maskMACAddress(mDevice.getAddress()));
						// The reconnected device object replaces mDevice, so the next
						// getServiceChannel() call queries the fresh instance.
						mDevice = connectedDevice;
						mReconnected = true;
						latch.countDown();
					}
					else
						childLogger.info("Received reconnection intent from another device %s, keep waiting!", Utils.maskMACAddress(connectedDevice.getAddress()));
				}
			}
		};
		
		// The socket is closed before the receiver is registered. An event arriving between the
		// two calls is not seen.
		close();
		context.registerReceiver(receiver, filter);
		
		try
		{
			do
			{
				// The short await wakes the loop every RECONNECT_REPORT_INTERVAL ms to update
				// progress. Exit happens on reconnect or once timeout ms have passed.
				latch.await(RECONNECT_REPORT_INTERVAL , TimeUnit.MILLISECONDS);
				long millis = System.currentTimeMillis();
			
				// Progress only moves while inside the estimated flash time and stays below 1.
				// After that it stops advancing until reconnect or timeout.
				if (millis < startTime + firmwareFlashTimeMS) childLogger.setProgress((float)(millis - startTime)/firmwareFlashTimeMS);
			}
			while(!mReconnected && System.currentTimeMillis() < startTime + timeout);
			
			if (!mReconnected)
			{
				throw new DfuException("Device " +  Utils.maskMACAddress(mDevice.getAddress())+ " failed to reconnect within "+(timeout/1000)+" seconds");
			}
		}
		catch
		(
			InterruptedException e
		) 
		{
			throw new DfuException("Failed to receive into device connection intent");
		} 
		finally
		{
			context.unregisterReceiver(receiver);
		}
		
		// Pause before opening after the profile reports connected.
		sleep(500);
		
		// Now that we know it's reconnected, we can open it
		childLogger.info("Trying to re-open the device");
		openWithRetry();
	}
	public Connection reOpen(int timeout) throws DfuException
	{
		close();
		
		Long startTime = System.currentTimeMillis();
		//reconnect to the device
		while (true)
		{
			// Every attempt, including the first, is preceded by a 2 s pause. The timeout is only
			// checked after a failed attempt.
			sleep(2000);
			
			try
			{
				open();
				return getConnection();
			}
			catch (DfuException e)
			{
				if (System.currentTimeMillis() > startTime + timeout)
					throw new DfuException("Failed to reconnect within "+(timeout/1000)+" seconds");
			}
		}
	}

	private static void sleep(int ms)
	{
		try {Thread.sleep(ms);} catch (InterruptedException e) {Log.e(TAG, "Failed to complete sleep", e);}
	}
	@Override
	public void startDFU(DfuUpdateTask task, ProgressLogger rootLogger) throws DfuException
	{
		throwIfCancelled(task);
		rootLogger.setProgress(0f);

        // Log the package version on the top level logger
        try
        {
            String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
    		rootLogger.info("Starting BluetoothDFU update task %s Build:%d", version, versionCode);
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            rootLogger.error(TAG, ex);
        }
        
		if (isConnected())
		{
			rootLogger.info("Closing prior connection");
			close();
		}
		
		
		
		// Connect
		rootLogger.info("connecting to %s", getDeviceString());
		
		openWithRetry();
		rootLogger.incrementProgress(0.01f);
		
		sleep(200);
		rootLogger.incrementProgress(0.01f);

		rootLogger.info("Verifying battery level");


		// A battery at or below MIN_BATTERY_LEVEL refuses the update, as does a host at or below it.
		int batteryLevel = getBatteryLevel();

        // Verify the remote battery level to start and continue with update
		if (batteryLevel <= MIN_BATTERY_LEVEL)
        {
            throw new DfuLowBatteryException();
        }

        rootLogger.info("Verifying host battery level");

		float hostBattery = getHostBatteryLevel();

		// Verify the host battery level to start and continue with update
		if (hostBattery <= MIN_BATTERY_LEVEL)
		{
			throw new DfuHostLowBatteryException();
		}

		rootLogger.incrementProgress(0.01f);

		rootLogger.info("Retrieving MCU version and determine the device type"); 
		
		// Version is a device type specific string
		String version = getSoftwareVersion();
		rootLogger.incrementProgress(0.01f);
		DeviceType deviceType = DeviceType.getDeviceTypeFromVersionText(version);
		int versionValue = deviceType.getVersionInt(version);
		rootLogger.info("Device %s is currently running firmware version %d", deviceType.imageType, versionValue);
		rootLogger.incrementProgress(0.01f);
		setDeviceDisplayName(deviceType);

		String dsn = null;
		String dsnHmac = null;
		// Thunder V1 gets no serial number or hash, so its header carries no authentication bytes.
		if (deviceType != DeviceType.DEVICE_TYPE_THUNDER_V1)
		{
			dsn = getSerialNumber();
			dsnHmac = getHashFromDsn(rootLogger, dsn);
		}
		// Cached before the support checks, so an unsupported device is still recorded. It is
		// cached again with the new version after a successful update.
		DeviceCache.getInstance().put(getDeviceMac(), dsn, versionValue, batteryLevel);

		throwIfCancelled(task);

		if (deviceType == DeviceType.DEVICE_TYPE_HURLEY_V1)
		{
			rootLogger.info("Summary: Hurley 256k v%s. Not supported anymore", versionValue);
			throw new DfuUnsupportedDeviceException();
		}
			
		// MCU Updater
		if (task.mMcuFirmwareImage == null)
		{
			// Load the MCU firmware image from the assets
			FirmwareImage firmwareImage = FirmwareImage.getFirmwareImageFromAssets(mContext, deviceType.imageType);
			
			// Thunder devices running firmware older than the legacy version are not supported
			if (deviceType == DeviceType.DEVICE_TYPE_THUNDER_V1 && versionValue < THUNDER_LEGACY_FIRMWARE_VERSION)
			{
				// Thunder devices below THUNDER_LEGACY_FIRMWARE_VERSION are rejected even when no
				// newer image exists. Otherwise the asset image is used only if it is strictly
				// newer.
				throw new DfuUnsupportedDeviceException();
			}
			else if (firmwareImage.getVersion() > versionValue)
			{
				task.mMcuFirmwareImage = firmwareImage;
                rootLogger.info("Summary: Updating %s from v%s to v%s", deviceType.imageType, versionValue, task.mMcuFirmwareImage.getVersion());
			}
		}
		if (task.mMcuFirmwareImage == null)
		{
			rootLogger.info("Summary: %s is running v%s. No update available", deviceType.imageType, versionValue);
		}
		
		rootLogger.incrementProgress(0.01f);
		
		if (task.mMcuFirmwareImage != null)
		{
			float remainingProgress = (audienceFirmwareImage == null) ? 0.97f : 0.5f;
			ProgressLogger childLogger = rootLogger.createChild(remainingProgress);
			updateMcu(task, childLogger, deviceType, task.mMcuFirmwareImage, dsnHmac);
			rootLogger.setProgress(remainingProgress);
			DeviceCache.getInstance().put(getDeviceMac(), dsn, task.mMcuFirmwareImage.getVersion(), batteryLevel);
		}
		
		// finished, close the connection
		close();
		
		if (task.mBroadcastCompletion)
			Broadcast.sendDfuCompleted(mContext, getDeviceMac());
		
		rootLogger.setProgress(1f);
	}
		


    private void updateMcu(DfuUpdateTask task, ProgressLogger childLogger, DeviceType deviceType, FirmwareImage firmwareImage, String dsnHmac) throws DfuException
	{
		throwIfCancelled(task);
		if (task.mVerifyImageSignature)
		{
			childLogger.info("Verifying that image %s signature corresponds to %s", firmwareImage.getName(), deviceType.imageType);
			firmwareImage.verifyImageSignature(deviceType.imageSignature);
			childLogger.debug("Image file signature %s is valid", task.toString(deviceType.imageSignature));
		}
		else
			childLogger.info("Skipping image signature verification");
		childLogger.incrementProgress(0.02f);
		Resources res = mContext.getResources();

		// Set progress text to downloading
		if (deviceType == DeviceType.DEVICE_TYPE_THUNDER_V1)
			childLogger.display(res.getString(R.string.controller_update_download_text), firmwareImage.getVersion(), mDeviceNameShort);
		else
			childLogger.display(res.getString(R.string.remote_update_download_text), firmwareImage.getVersion(), mDeviceNameShort);

		// MCU Send File
		long millisecondsToSend = (long) (deviceType.millisecondPerByteWritten * firmwareImage.getLength());
		childLogger.info("Sending MCU firmware %s (estimated at %s seconds)", firmwareImage.getName(), millisecondsToSend / 1000);

		ProgressLogger child = childLogger.createChild(.5f);		
		sendFile(task, child, firmwareImage, deviceType.sectorSize, deviceType.imageId, dsnHmac);
		childLogger.setProgress(0.5f);


		childLogger.info("Verifying battery level > %d prior to flashing" , MIN_BATTERY_LEVEL);
		childLogger.info("Verifying host battery level > %d prior to flashing" , MIN_BATTERY_LEVEL);
		
		// Verify battery level again
		if (getBatteryLevel() <= MIN_BATTERY_LEVEL)
			throw new DfuLowBatteryException();

		childLogger.info("Verifying host battery level");

		float hostBattery = getHostBatteryLevel();

		// Verify the host battery level to start and continue with update
		if (hostBattery <= MIN_BATTERY_LEVEL)
		{
			throw new DfuHostLowBatteryException();
		}

		childLogger.incrementProgress(0.02f);
		
		// Set progress text to applying
		if (deviceType == DeviceType.DEVICE_TYPE_THUNDER_V1)
			childLogger.display(res.getString(R.string.controller_update_apply_text), mDeviceNameShort);
		else
			childLogger.display(res.getString(R.string.remote_update_apply_text), mDeviceNameShort);
		
		throwIfCancelled(task);

		waitForPermissionToContinue(task, childLogger, deviceType,
				firmwareImage);

		// Both batteries are checked again here because the permission wait can last up to an
		// hour.
		throwIfCancelled(task);

		// get the battery level requirement check again after permission to continue has been granted
		if (getBatteryLevel() <= MIN_BATTERY_LEVEL)
			throw new DfuLowBatteryException();

		childLogger.info("Verifying host battery level");

		hostBattery = getHostBatteryLevel();

		// Verify the host battery level to start and continue with update
		if (hostBattery <= MIN_BATTERY_LEVEL)
		{
			throw new DfuHostLowBatteryException();
		}

        doDeviceFlash(task, childLogger, deviceType, firmwareImage);
	}

	private void waitForPermissionToContinue(DfuUpdateTask task,
			ProgressLogger childLogger, DeviceType deviceType,
			FirmwareImage firmwareImage) throws DfuException {

		// After we have downloaded, if the flash has not been allowed yet, wait for permission
		if (!task.getAllowFlash())
		{
			try
			{
				childLogger.info("Latching to Await permission");
				// If the latch times out after 60 minutes, or is released without permission, the
				// check below treats it as a cancellation.
				task.getAllowFlashLatch().await(60, TimeUnit.MINUTES);	// Latch for up to 60 minutes.
				childLogger.info("Latch Released");
			}
			catch (InterruptedException ie)
			{
				throw new DfuCancelledException();
			}

			if (!task.getAllowFlash())
				throw new DfuCancelledException();
		}
	}

	private void doDeviceFlash(DfuUpdateTask task, ProgressLogger childLogger, DeviceType deviceType,
			FirmwareImage firmwareImage) throws DfuException {

		throwIfCancelled(task);
		
		// Trigger the reflash
		childLogger.info("Requesting the device to apply the update");
		getConnection().spiFlash();
		
		childLogger.incrementProgress(0.02f);
		
		// Wait for the device to reconnect
		long millisecondsToApply = (long)(deviceType.millisecondPerByteFlashed * firmwareImage.getLength());
		
		// The reconnect timeout is 30 % above the estimate. With 0.5 ms per byte and 100000 bytes,
		// the estimate is 50000 ms and the timeout is 65000 ms.
		long timeout = (long) (millisecondsToApply * 1.30);
		
		childLogger.info("Waiting for the device to apply the image and reconnect (estimated at %d seconds)", millisecondsToApply / 1000);
		ProgressLogger child = childLogger.createChild(.99f);
		reConnect(mContext, millisecondsToApply, timeout, child);

		childLogger.setProgress(.99f);
		
		sleep(200);
		
		childLogger.info("Get version info again");
		// Version is a device type specific string
		String version = getSoftwareVersion();
		int newVersion = deviceType.getVersionInt(version);
		childLogger.info("MCU new version = %s", version);
		// The device must report exactly the image version. A higher or lower version is a
		// failure.
		if (newVersion != firmwareImage.getVersion())
		{
			throw new DfuException("The device failed to update to version "+firmwareImage.getVersion()+" and returned version: "+version);
		}
		
		childLogger.setProgress(1f);
	}

	private void throwIfCancelled(DfuUpdateTask task)
			throws DfuCancelledException {
		if (task.isCancelled())
		{
			throw new DfuCancelledException();
		}
	}

	private void sendFile(DfuUpdateTask task, ProgressLogger dfuLogger, FirmwareImage flash, int maxSectorSize, byte imageId, String dsnHmac) throws DfuException
	{
		dfuLogger.info("Erasing external flash");
		getConnection().spiErase(FLASH_ERASE_TIMEOUT);
		dfuLogger.info("Writing header");
		getConnection().spiWriteFirmwareHeader(flash, maxSectorSize, imageId, dsnHmac);
		
		dfuLogger.info("Writing image");
		int currentPosition = 0;
		while (currentPosition < flash.getLength())
		{
			throwIfCancelled(task);
			int length = flash.getLength() - currentPosition;
			if (length > maxSectorSize)
				length = maxSectorSize;
			// The address is shifted by one sector to leave room for the header. With
			// maxSectorSize 256 and a 600-byte image, sectors go to 256 (bytes 0-255), 512
			// (256-511) and 768 (512-599, followed by 168 zero bytes). Logging is limited to
			// chunks starting within the first LOG_MAX_BYTES bytes.
			getConnection().spiWriteSector(currentPosition + maxSectorSize, flash.getBuffer(), currentPosition, maxSectorSize, currentPosition < LOG_MAX_BYTES, true);
			currentPosition += length;
			float progress = (float)currentPosition / flash.getLength();
			dfuLogger.setProgress(progress);
		}
		dfuLogger.info(String.format("%d[Bytes]",currentPosition));
	}

    private void setDeviceDisplayName(DeviceType deviceType) {
        Resources res = mContext.getResources();
        if (deviceType == DeviceType.DEVICE_TYPE_THUNDER_V1) {
            mDeviceNameFull = res.getString(R.string.controller_name_full);
            mDeviceNameShort = res.getString(R.string.controller_name_short);
        } else {
            mDeviceNameFull = res.getString(R.string.remote_name_full);
            mDeviceNameShort = res.getString(R.string.remote_name_short);
        }
    }

	public float getHostBatteryLevel()
	{
		// Returns 0 when level or scale is missing, which the callers treat as a low host battery.
		float batteryLevel = 0;
		// Pulling the battery status from the sticky broadcast intent
		// We pass in a null broadcast receiver so that no receiver is registered;
		// the call only retrieves the sticky data.
		Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// Pull out the level from the sticky intent
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		// Pull out the max possible from the sticky intent.
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);


		// Compute the percent from the values retrieved above.
		if (level != -1 && scale != -1)
			batteryLevel = (float)level/(float)scale * 100.0f;


		// Return the battery percent out of 100 to the caller
		return batteryLevel;
	}

	String getHashFromDsn(ProgressLogger logger, String dsn) throws DfuInvalidAuthenticationException {

		String dsnHmac = null;

		// Results are cleared before the call, so the loop below cannot pick up a previous
		// request's result.
		mDsnHmacWebServiceHasResults = false;
		mDsnHmacWebServiceResult = null;
		mDsnHmacWebServiceErrorCode = 0;

		DsnHmacWebService mgr = getDsnHmacWebService();
		if (mgr == null) {
			logger.error("Unable to initialize the DSN/HMAC web service manager, the Context was null.");
			throw new DfuInvalidAuthenticationException(); // TODO: need to add another exception
		}

		// wait up to 1 second for the service to be ready to use (needs an Amazon access token)
		boolean isReady = mgr.waitUntilReady(1000);
		if (!isReady) {
			logger.error("Unable to initialize the DSN/HMAC web service manager, Amazon access token not available.");
			throw new DfuInvalidAuthenticationException(); // TODO: need to add another exception
		}

		mgr.callWebService(DsnHmacWebService.DeviceType_Hurley2, dsn, mOnDsnHmacWebServiceListener);

		final int max_wait_time = 2000;  // in millisecond
		int loop_wait = 50; // in millisecond
		int loop_count = 0;

		while (!mDsnHmacWebServiceHasResults) {

			// Throws once loop_count * loop_wait exceeds max_wait_time, i.e. after 41 pauses of 50
			// ms (about 2.05 s).
			if (max_wait_time < loop_count*loop_wait) {
				logger.error("Timed out waiting for the DSN/HMAC web service");
				throw new DfuInvalidAuthenticationException(); // TODO: need to add another exception
			}

			try {
				Thread.sleep(loop_wait);
				loop_count++;
			}
			catch (InterruptedException e) {
				logger.error("Thread was interrupted waiting for the DSN/HMAC web service");
				throw new DfuInvalidAuthenticationException(); // TODO: need to add another exception
			}

		}

		if (mDsnHmacWebServiceResult.getSignature() != null)
			dsnHmac = mDsnHmacWebServiceResult.getSignature();
		else {

			// A 403 starts a token refresh, but this call still fails. Only a retried update can
			// use the new token.
			if (mDsnHmacWebServiceErrorCode == 403) {
				logger.error("DSN/HMAC web service error code 403. Refreshing key now.... please retry update.");
				mgr.retryAmazonTokenRetrieval();
			}

            String err = "DSN/HMAC web service error code " + mDsnHmacWebServiceErrorCode;
			logger.error(err);
			throw new DfuInvalidAuthenticationException();

		}

		return dsnHmac;
	}

	DsnHmacWebService getDsnHmacWebService()
	{
		// Created lazily. If construction fails, the exception is logged and null is returned,
		// which getHashFromDsn() turns into an authentication failure.
		if (mDsnHmacWebService == null) {
			try {
				mDsnHmacWebService = new DsnHmacWebService();
			} catch (Exception e) {
				Log.e(TAG, "Unable to create the DSN/HMAC web service manager", e);
			}
		}

		return mDsnHmacWebService;
	}


	DsnHmacWebService.OnWebServiceListener mOnDsnHmacWebServiceListener = new DsnHmacWebService.OnWebServiceListener() {
		@Override
		public void onSuccess(DsnHmacWebService.WebServicePayload payload) {
			Log.d(TAG, "DsnHmacWebService.onSuccess(): DSN = " + payload.getDeviceSerialNumber() + ", signature received = " + (payload.getSignature() != null));
			mDsnHmacWebServiceResult = payload;
			mDsnHmacWebServiceErrorCode = 0;
			// Set last: the volatile write publishes the two fields above to getHashFromDsn().
			mDsnHmacWebServiceHasResults = true;
		}

		@Override
		public void onError(int errCode, DsnHmacWebService.WebServicePayload payload) {
			Log.d(TAG, "DsnHmacWebService.onError(): error code = " + errCode + ", DSN = " + payload.getDeviceSerialNumber());
			mDsnHmacWebServiceResult = payload;
			mDsnHmacWebServiceErrorCode = errCode;
			mDsnHmacWebServiceHasResults = true;
		}
	};

	private DsnHmacWebService mDsnHmacWebService;

	/**
	 * Written from the web service callback and polled by getHashFromDsn() on the calling thread.
	 */
	private volatile boolean mDsnHmacWebServiceHasResults;

	private DsnHmacWebService.WebServicePayload mDsnHmacWebServiceResult = null;

	private int mDsnHmacWebServiceErrorCode = 0;

    private String mDeviceNameShort = "";

    private String mDeviceNameFull = "";
}
