/*
 * STAND-IN, not the real class: Fire OS's Amazon Bluetooth input-device profile, absent from
 * stock Android. Only what the Inigo profile stand-in reports an update through.
 */
package android.bluetooth;

public class AmazonBluetoothInputDevice {

    /**
     * Progress runs from 0 to 1; the completion codes are those of
     * com.amazon.IAmazonInigoInputDevice.UpdateProgressListener (1000 is success).
     */
    public interface UpdateProgressListener {
        void onProgress(float progress);

        void onCompletion(int updateResult);
    }
}
