/*
 * Holds the package's permission names as string constants, one field per permission. Code can
 * pass these to permission checks or protected broadcasts without repeating the literals.
 */
package com.amazon.device.bluetoothdfu;

public final class Manifest {
  /**
   * Each field is named after the last dotted segment of its value. Two permissions ending in the
   * same word would therefore need different field names here.
   */
  public static final class permission {
    public static final java.lang.String CAN_CALL_MAP_INFORMATION_PROVIDER="com.amazon.identity.permission.CAN_CALL_MAP_INFORMATION_PROVIDER";
    public static final java.lang.String AUTH_SDK="com.amazon.identity.auth.device.perm.AUTH_SDK";
    public static final java.lang.String CONNECT_RFCOMM="com.amazon.device.permission.bluetooth.CONNECT_RFCOMM";
    public static final java.lang.String RECEIVE_DFU_BROADCASTS="com.amazon.device.bluetoothdfu.permission.RECEIVE_DFU_BROADCASTS";
    public static final java.lang.String changed="com.amazon.dcp.sso.permission.AmazonAccountPropertyService.property.changed";
    public static final java.lang.String INVOKE_DFU="com.amazon.device.bluetoothdfu.permission.INVOKE_DFU";
    public static final java.lang.String BLUETOOTH_DFU="com.amazon.device.bluetoothdfu.permission.BLUETOOTH_DFU";
  }
}
