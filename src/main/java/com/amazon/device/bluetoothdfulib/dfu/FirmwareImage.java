/*
 * Loads a firmware image into memory, either from the app's assets, picked by file-name prefix, or
 * from a file path, and keeps its name, byte buffer and valid length together. The name also
 * carries the version: getVersionInt pulls the digits from a trailing "_<digits>.bin", and both
 * getVersion and getVersionFromAssets go through it. getCrc and verifyImageSignature check the
 * loaded bytes but read only the first mLength of them, because the buffer from the asset loader
 * is larger than the image.
 */
package com.amazon.device.bluetoothdfulib.dfu;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.amazon.device.bluetoothdfulib.Utils;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class FirmwareImage {


    /**
     * Matched with find(), so the pattern may start anywhere but must end the name; the captured
     * digits are the version, e.g. "Hurley2_17.bin" gives 17.
     */
    private static final String REGEXP_EXTRACT_VERSION_FROM_ASSETS = "_(\\d+).bin$";
    // Expected prefix
    public final static String PREFIX_HURLEY1 = "Hurley1";
    public final static String PREFIX_HURLEY2 = "Hurley2";
    public final static String PREFIX_THUNDER1 = "Thunder1";
    public static final String PREFIX_INIGO1 = "Inigo1";
    /**
     * Capacity of the buffer used for asset images; an asset larger than this makes ByteBuffer.put
     * throw BufferOverflowException, which is not caught here.
     */
    private static final int MAXIMUM_IMAGE_SIZE = 2000000;
    private static final String TAG = FirmwareImage.class.getSimpleName();

    /**
     * Name as given: a bare asset file name for asset images, the full path for file-system
     * images.
     */
    private String mUri;
    /**
     * Can be longer than mLength (asset images keep the whole 2,000,000-byte array), so only the
     * first mLength bytes are image data.
     */
    private byte[] mBuffer;
    private int mLength;

    protected FirmwareImage(String uri, byte[] buffer, int length) {
        mUri = uri;
        mBuffer = buffer;
        mLength = length;
    }

    public String getName() {
        return mUri;
    }

    public int getLength() {
        return mLength;
    }

    public byte[] getBuffer() {
        return mBuffer;
    }

    /**
     * CRC-32 over the valid bytes only; the unsigned 32-bit value is narrowed to int, so results
     * at or above 0x80000000 come back negative, e.g. 0xFFFFFFFF becomes -1.
     */
    public int getCrc() {
        CRC32 crc32 = new CRC32();
        crc32.update(mBuffer, 0, mLength);
        return (int) crc32.getValue();
    }

    public int getVersion() throws DfuException {
        return getVersionInt(mUri);
    }

    /**
     * Returns the version of the first asset in the asset root whose name is the prefix followed
     * by "_", or the prefix alone, in the order AssetManager.list gives; 0 when none matches. A
     * name equal to the bare prefix has no "_<digits>.bin" and makes getVersionInt throw.
     */
    public static int getVersionFromAssets(Context context, String supportedFilePrefix) throws DfuException {
        AssetManager assetManager = context.getAssets();

        try {
            String[] dfuFileList = assetManager.list("");

            for (String fileName : dfuFileList) {
                if (fileName.startsWith(supportedFilePrefix + "_") || fileName.contentEquals(supportedFilePrefix)) {
                    return getVersionInt(fileName);
                }
            }
        } catch (IOException e) {
            throw new DfuException("Failed to load asset file: " + supportedFilePrefix);
        }
        return 0;
    }

    /**
     * Uses the same first-match rule as getVersionFromAssets but loads the asset's bytes,
     * returning null when no name matches.
     */
    public static FirmwareImage getFirmwareImageFromAssets(Context context, String supportedFilePrefix) throws DfuException {

        AssetManager assetManager = context.getAssets();

        try {
            String[] dfuFileList = assetManager.list("");
            for (String fileName : dfuFileList) {
                if (fileName.startsWith(supportedFilePrefix + "_") || fileName.contentEquals(supportedFilePrefix)) {
                    ByteBuffer buffer = ByteBuffer.allocate(MAXIMUM_IMAGE_SIZE);
                    InputStream in = assetManager.open(fileName, AssetManager.ACCESS_BUFFER);

                    // Chunks are copied until read returns -1; buffer.position() then equals the
                    // total bytes read and becomes the image length, while the whole backing array
                    // is passed as the buffer.
                    byte[] chunk = new byte[1024]; // TODO: dont parse 1k at a time...
                    int size;
                    try {
                        while ((size = in.read(chunk)) != -1) {
                            buffer.put(chunk, 0, size);
                        }
                    } finally {
                        in.close();
                    }

                    return new FirmwareImage(fileName, buffer.array(), buffer.position());
                }
            }
        } catch (IOException e) {
            throw new DfuException("Failed to load image file: " + supportedFilePrefix);
        }

        return null;
    }

    /**
     * The buffer is sized from File.length() and filled by a single read call, whose returned
     * count becomes the image length.
     */
    public static FirmwareImage getFromFileSystem(String filePath) throws DfuException {

        FileInputStream inputStream = null;

        try {
            File file = new File(filePath);
            inputStream = new FileInputStream(filePath);

            byte[] buffer = new byte[(int) file.length()];
            int size = inputStream.read(buffer);
            return new FirmwareImage(filePath, buffer, size);
        } catch (FileNotFoundException ex) {
            throw new DfuException("File not found " + filePath);
        } catch (IOException e) {
            throw new DfuException("Failed reading the file " + filePath + ": " + e.getMessage());
        } finally {
            safeClose(inputStream);
        }

    }

    /**
     * Close failures are only logged, so an exception from close in a finally block never replaces
     * the method's result or its DfuException.
     */
    private static void safeClose(FileInputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Failed safeClose with error: " + e.getMessage());
            }
        }
    }

    /**
     * Any name without a match throws DfuException; a digit run too large for int makes
     * Integer.parseInt throw NumberFormatException, which is not wrapped.
     */
    public static int getVersionInt(String fileName) throws DfuException {

        Pattern p = Pattern.compile(REGEXP_EXTRACT_VERSION_FROM_ASSETS);
        Matcher m = p.matcher(fileName);
        if (m.find()) {
            String strVer = m.group(1);
            return Integer.parseInt(strVer);
        } else {
            throw new DfuException(
                    "Failed to retrieve version number from path " + fileName + " using regexp " + REGEXP_EXTRACT_VERSION_FROM_ASSETS + ")");
        }
    }

    /**
     * Passes only if the image holds at least expectedSignature.length valid bytes and they equal
     * the signature byte for byte; an empty signature always passes, and a null buffer or a
     * shorter image throws the too-short error.
     */
    public void verifyImageSignature(byte[] expectedSignature) throws DfuException {
        if (mBuffer != null && mLength >= expectedSignature.length) {
            byte[] fileStart = Arrays.copyOf(mBuffer, expectedSignature.length);
            if (!Arrays.equals(fileStart, expectedSignature)) {
                throw new DfuException(
                        String.format("Wrong signature. File %s starts with %s but is expected to start with %s", getName(),
                                Utils.toString(fileStart), Utils.toString(expectedSignature)));
            }
        } else {
            throw new DfuException(String.format("Image file is too short " + getName()));
        }
    }

}
