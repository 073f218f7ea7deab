/*
 * Describes each supported accessory model: firmware image parameters, timing figures, vendor and
 * product ids, and the DFU subclass that updates it. The four static instances in sDeviceTypeList
 * drive both ways of identifying a device. getType(BluetoothDevice) compares ids read through
 * reflection and falls back to matching names against NAME_TO_TYPE_MAP.
 * getDeviceTypeFromVersionText tests each type's identification regex against a reported version
 * string, in list order. getDFUInstance then builds the matching DFU subclass through reflection,
 * and getVersionInt pulls a numeric version out with the retrieval regex.
 */
package com.amazon.device.bluetoothdfulib.dfu;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.bluetoothdfulib.dfu.exception.DfuException;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuUnsupportedDeviceException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceType {
    private static final String TAG = "";
    private static final char WILDCARD_CHAR = '*';

    public final static int HURLEY = 1;
    public final static int THUNDER = 2;
    public final static int INIGO = 8;

    public String imageType;
    public int sectorSize;
    public String regExpIdentifyDevice;
    public String regExpRetrieveVersion;
    public boolean hasAudience;
    public byte[] imageSignature;
    public byte imageId;
    public float millisecondPerByteWritten;
    public float millisecondPerByteFlashed;
    public long millisecondToBoot;
    public int vid, pid;
    public int typeId;

    /**
     * Must be a DFU subclass with a constructor that takes a single String address, because
     * getDFUInstance looks up exactly that constructor.
     */
    private Class dfuClass;

    public final static int AMAZON_VID = 0x1949;
    public final static int HURLEY_PID = 0x401;
    public final static int THUNDER_PID = 0x402;
    public final static int INIGO_PID = 0x404;

    // Vid/Pid accessors are looked up by reflection and may be missing
    private final static Method sGetVid;
    private final static Method sGetPid;
    static
    {
        Method getVid = null;
        Method getPid = null;
        // On any lookup failure both methods end up null. A failure on the first lookup leaves the
        // second unassigned, and a failure on the second resets the first. getType then skips
        // reading ids and keeps vid and pid at 0.
        try {
            getVid = BluetoothDevice.class.getMethod("");
            getPid = BluetoothDevice.class.getMethod("getPid");
        } catch (NoSuchMethodException e) {
            getVid = null;
        }
        sGetVid = getVid;
        sGetPid = getPid;
    }
    // DEVICE PARAMETER
    public static final DeviceType DEVICE_TYPE_HURLEY_V1 = new DeviceType(
            "Hurley1", // imageType,
            "",
            "",
            0x100, // sectorSize
            0.28f, // millisecondPerByteWritten
            0.23f, // millisecondPerByteFlashed
            7000, // millisecondToBoot
            true,
            (byte) 0x43,
            new byte[] {},
            HURLEY,
            AMAZON_VID,
            HURLEY_PID,
            RfcommDFU.class);

    /**
     * Shares vid and pid with HURLEY_V1, which comes first in sDeviceTypeList, so the id match in
     * getType(BluetoothDevice) returns V1 for these ids.
     */
    public static final DeviceType DEVICE_TYPE_HURLEY_V2 = new DeviceType(
            "Hurley2",
            "",
            "",
            0x100,
            0.34f,
            0.15f,
            7000,
            false,
            (byte) 0x43,
            new byte[] {},
            HURLEY,
            AMAZON_VID,
            HURLEY_PID,
            RfcommDFU.class);

    /**
     * Both patterns capture the digits after "Thunder_" as group 1. The same text identifies the
     * type from a version string and, through getVersionInt, yields the number: "Thunder_42" gives
     * 42.
     */
    public static final DeviceType DEVICE_TYPE_THUNDER_V1 = new DeviceType(
            "Thunder1",
            "Thunder_(\\d+)",
            "Thunder_(\\d+)",
            0x300,
            0.12f,
            0.283f,
            5000,
            false,
            (byte) 0x45,
            "".getBytes(),
            THUNDER,
            AMAZON_VID,
            THUNDER_PID,
            RfcommDFU.class);

    /**
     * Carries zero sector size and timing values, and is built through InigoDFU instead of
     * RfcommDFU.
     */
    public static final DeviceType DEVICE_TYPE_INIGO_V1 = new DeviceType(
            "Inigo1",
            "inigo_(\\d+)",
            "inigo_(\\d+)",
            0x0,
            0.0f,
            0.0f,
            0,
            false,
            (byte) 0x0,
            new byte[] { 0x0, 0x0, 0x0, 0x0 },
            INIGO,
            AMAZON_VID,
            INIGO_PID,
            InigoDFU.class);

    // Device mapping matching the version of device.
    public static List<DeviceType> sDeviceTypeList = Arrays.asList(
            DEVICE_TYPE_HURLEY_V1,
            DEVICE_TYPE_HURLEY_V2,
            DEVICE_TYPE_THUNDER_V1,
            DEVICE_TYPE_INIGO_V1);

    /**
     * getType(String) compares these keys case-insensitively. A trailing '*' turns a key into a
     * prefix pattern; otherwise the whole name must match. HashMap iteration order is unspecified,
     * but both keys map to the same type, so the order cannot change the result.
     */
    private static final Map<String, DeviceType> NAME_TO_TYPE_MAP = new HashMap<String, DeviceType>();
    static {
        NAME_TO_TYPE_MAP.put("Thunder*", DEVICE_TYPE_THUNDER_V1);
        NAME_TO_TYPE_MAP.put("AMAZON FIRE game controller", DEVICE_TYPE_THUNDER_V1);
    }

    public DeviceType(String imageType, String regExpIdentifyDevice, String regExpRetrieveVersion,
            int sectorSize,
            float millisecondPerByteWritten, float millisecondPerByteFlashed, long millisecondToBoot,
            boolean hasAudience, byte imageId, byte[] imageSignature, int typeId, int vid, int pid, Class dfuClass) {
        this.imageType = imageType;
        this.sectorSize = sectorSize;
        this.regExpIdentifyDevice = regExpIdentifyDevice;
        this.regExpRetrieveVersion = regExpRetrieveVersion;
        this.hasAudience = hasAudience;
        this.imageSignature = imageSignature;
        this.imageId = imageId;
        this.millisecondPerByteWritten = millisecondPerByteWritten;
        this.millisecondPerByteFlashed = millisecondPerByteFlashed;
        this.millisecondToBoot = millisecondToBoot;
        this.typeId = typeId;
        this.vid = vid;
        this.pid = pid;
        this.dfuClass = dfuClass;
    }

    /**
     * Any failure here becomes DfuUnsupportedDeviceException: a missing String constructor, a
     * failed instantiation, or an exception thrown by the constructor itself. A DfuException from
     * the constructor, such as an unpaired address, therefore reaches the caller as unsupported.
     */
    public DFU getDFUInstance(String address) throws DfuException {
        Class[] argTypes = { String.class };
        try {
            Constructor<DFU> constructor = (Constructor<DFU>) dfuClass.getDeclaredConstructor(argTypes);
            Object[] args = { address };
            return constructor.newInstance(args);
        } catch (Exception e) {
            throw new DfuUnsupportedDeviceException();
        }
    }

    /**
     * Takes the first match of regExpRetrieveVersion and parses its group 1 as a decimal number.
     * If nothing matches, it throws a DfuException that names both the text and the pattern.
     */
    public int getVersionInt(String version) throws DfuException {
        Pattern imagePattern = Pattern.compile(regExpRetrieveVersion);
        Matcher imageMatcher = imagePattern.matcher(version);
        if (!imageMatcher.find()) {
            throw new DfuException("Failed to retrieve version from '" + version
                    + "' using regexp " + regExpRetrieveVersion);
        } else {
            String strImageVersion = imageMatcher.group(1);
            return Integer.parseInt(strImageVersion);
        }
    }

    public static DeviceType getDeviceTypeFromVersionText(String version) throws DfuException {
        // Null or empty text skips matching and goes straight to the exception. Otherwise the
        // first type in list order whose pattern is found anywhere in the text wins.
        if (!TextUtils.isEmpty(version)) {
            for (DeviceType deviceType : sDeviceTypeList) {
                if (hasMatch(version, deviceType.regExpIdentifyDevice))
                    return deviceType;
            }
        }
        throw new DfuException("Device returned an unrecognized version string " + version);
    }

    public static DeviceType getType(BluetoothDevice device) throws DfuException {
        if (device == null) {
            throw new DfuException("Bluetooth device is null");
        } else {
            // vid and pid stay 0 when the accessors are missing or invoking them fails. No listed
            // type has pid 0, so that case falls through to the name lookup.
            int vid = 0, pid = 0;
            try {
                if (sGetPid != null) {
                    vid = (Integer) sGetVid.invoke(device);
                    pid = (Integer) sGetPid.invoke(device);
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception invoking getVid and getPid methods");
            }
            for (DeviceType deviceType : sDeviceTypeList) {
                if (vid == deviceType.vid && pid == deviceType.pid)
                    return deviceType;
            }
            // The name fallback throws DfuUnsupportedDeviceException when nothing matches,
            // including when the name is null.
            return getType(device.getName());
        }
    }

    public static DeviceType getType(String deviceName) throws DfuException {
        if (deviceName != null) {
            deviceName = deviceName.toLowerCase();

            for (Map.Entry<String, DeviceType> entry : NAME_TO_TYPE_MAP.entrySet()) {
                String name = entry.getKey().toLowerCase();

                final int last = name.length()-1;
                // Example: the key "thunder*" ends in '*', so "thunder_5" matches on the prefix
                // "thunder". The key "amazon fire game controller" must equal the lowercased
                // device name exactly.
                final boolean match = name.charAt(last) == WILDCARD_CHAR ? deviceName.startsWith(name.substring(0, last)) : deviceName.equals(name);
                if (match) return entry.getValue();
            }
        }
        throw new DfuUnsupportedDeviceException();
    }

    /**
     * Uses find, so the pattern may match anywhere in the version text, and it is compiled again
     * on every call.
     */
    private static Boolean hasMatch(String version, String regExp) {
        Pattern devicePattern = Pattern.compile(regExp);
        Matcher deviceMatcher = devicePattern.matcher(version);
        return deviceMatcher.find();
    }
}
