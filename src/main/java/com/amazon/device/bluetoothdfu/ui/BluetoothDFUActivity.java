/*
 * Runs a five-page firmware update flow for one Bluetooth device, whose MAC address and type come
 * from the launching intent. The pages are fragments in a fixed array indexed by the *_INDEX
 * constants. Each page reports back through onPageFinished, which records the result and calls
 * nextPage. nextPage is a state machine that picks the next fragment from the current index, the
 * interrupt mode, the update result and the try-again flag. The update itself runs in a bound
 * TaskRunnerService: onResume binds, the connection callback registers this activity as listener
 * for the MAC, and startDFUTask submits a DfuUpdateTask. Pausing cancels the task, unbinds and
 * finishes the activity.
 */
package com.amazon.device.bluetoothdfu.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.amazon.device.bluetoothdfu.R;
import com.amazon.device.bluetoothdfu.ui.fragments.Page;
import com.amazon.device.bluetoothdfu.ui.fragments.UpdateFailedFragment;
import com.amazon.device.bluetoothdfu.ui.fragments.UpdateInstructionsFragment;
import com.amazon.device.bluetoothdfu.ui.fragments.UpdateInterruptedFragment;
import com.amazon.device.bluetoothdfu.ui.fragments.UpdateOccurringFragment;
import com.amazon.device.bluetoothdfu.ui.fragments.UpdateSuccessfulFragment;
import com.amazon.device.bluetoothdfulib.Utils;
import com.amazon.device.bluetoothdfulib.dfu.DFU;
import com.amazon.device.bluetoothdfulib.dfu.DeviceType;
import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuException;
import com.amazon.device.bluetoothdfulib.service.TaskRunnerService;
import com.amazon.device.bluetoothdfulib.tasks.DfuUpdateTask;

/**
 * Manages the Stack containing the multiple pages of the DFU updater.
 */
public class BluetoothDFUActivity extends Activity implements Page.OnPageFinishListener, ProgressLogger.EventListener {
  public static enum INTERRUPT_MODE {NONE, PAUSE, RESUME};
  private final static int TYPE_THUNDER = DeviceType.THUNDER;
  private final static int TYPE_INIGO = DeviceType.INIGO;
  /**
   * Positions in mPages; the array built in onCreate must list the fragments in exactly this
   * order, or nextPage will show the wrong page.
   */
  private final static int INSTRUCTIONS_INDEX = 0;
  private final static int UPDATE_OCCURRING_INDEX = 1;
  private final static int UPDATE_FAILED_INDEX = 2;
  private final static int UPDATE_SUCCESSFUL_INDEX = 3;
  private final static int UPDATE_INTERRUPTED_INDEX = 4;

  private static final String TAG = "dfu.activity";
  /**
   * Index into mPages of the fragment on screen; only nextPage assigns it.
   */
  private int mCurrentPage;
  private String mDeviceMAC;
  private int mDeviceType;
  private Page[] mPages;
  /**
   * PAUSE is set by a back press during the update, RESUME comes from setInterruptMode, and
   * nextPage resets it to NONE when leaving the interrupted page.
   */
  private INTERRUPT_MODE mInterruptMode;
  /**
   * Starts as SUCCESS so that early transitions are not diverted to the failed page.
   */
  private ProgressLogger.UpdateResult mUpdateResult = ProgressLogger.UpdateResult.SUCCESS;
  private FragmentManager mFragmentManager;
  private boolean mTryAgain = false;
  /**
   * True only for the first nextPage call, which shows the instructions page without moving the
   * index; nothing sets it true again.
   */
  private boolean mShowInstructions = true;
  private TaskRunnerService mBoundService;
  /**
   * True only between onServiceConnected and an unbind or disconnect; every use of mBoundService
   * is guarded by it.
   */
  private boolean mIsBound;
  @SuppressWarnings("unused")
  private int mDeviceVersion = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Retrieve the MAC address of the device whose page should be displayed.
    Intent intent = getIntent();
    mDeviceMAC = intent.getStringExtra("address");
    if (mDeviceMAC == null) {
      Log.e(TAG, "No MAC address included in intent.");
      finish();
    }
    // -1 marks a missing "type" extra.
    mDeviceType = intent.getIntExtra("type", -1);
    if (mDeviceType == -1) {
      Log.e(TAG, "No device type included in intent.");
      finish();
    }

    // Standard page setup call
    setContentView(R.layout.bluetooth_dfu_activity);

    if (savedInstanceState != null) {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "onCreate: savedInstanceState is non-null");
      }
    }

    mInterruptMode = INTERRUPT_MODE.NONE;
    mCurrentPage = INSTRUCTIONS_INDEX;

    // Instantiate each page.
    mPages = new Page[]{new UpdateInstructionsFragment(),
        new UpdateOccurringFragment(),
        new UpdateFailedFragment(),
        new UpdateSuccessfulFragment(),
        new UpdateInterruptedFragment()};

    // Set listener for each page.
    for (int i = 0; i < mPages.length; i++) mPages[i].setOnPageFinishListener(this);

    mFragmentManager = getFragmentManager();

    // Report the DFU application version. Useful for error reporting
    try {
      // The version name is used only for the launch log line; a lookup failure just prints the
      // stack trace.
      String appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
      Log.i(TAG, String.format("Launched DFU apk %s for device %s ", appVersion, Utils.maskMACAddress(mDeviceMAC)));
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    // Start the first page.
    nextPage();
  }

  /**
   * Get a Bluetooth device which is represented by {@code BluetoothDevice} object from the MAC address
   *
   * @return Bluetooth LE device returned
   */
  public BluetoothDevice getDevice() {
    // getRemoteDevice throws IllegalArgumentException for a malformed address; in that case the
    // activity finishes and null is returned.
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice device = null;
    try {
      device = adapter.getRemoteDevice(mDeviceMAC);
    } catch (IllegalArgumentException e) {
      finish();
    }
    return device;
  }

  public boolean isThunder() {
    return mDeviceType == TYPE_THUNDER;
  }

  public boolean isInigo() {
    return mDeviceType == TYPE_INIGO;
  }

  @Override
  public void onBackPressed() {
    // A back press during the update switches to PAUSE, so nextPage moves to the interrupted page.
    // Back is ignored on the interrupted page, and other pages get the default behaviour.
    if (mCurrentPage == UPDATE_OCCURRING_INDEX) {
      mInterruptMode = INTERRUPT_MODE.PAUSE;
      nextPage();
    } else if (mCurrentPage != UPDATE_INTERRUPTED_INDEX)
      super.onBackPressed();
  }

  /**
   * Displays the next fragment, chosen from the current page and the update state.
   */
  private void nextPage() {
    // Branch order matters. The failure check comes right after the first-call case, so any
    // non-SUCCESS result from a page other than failed or interrupted goes to the failed page.
    // Trace: the first call shows instructions (0). Finishing instructions with SUCCESS leads to
    // occurring (1). Occurring with PAUSE leads to interrupted (4); with SUCCESS it leads to
    // successful (3). Finishing successful closes the activity.
    if (mShowInstructions) {
      mShowInstructions = false;
    } else if (mCurrentPage != UPDATE_FAILED_INDEX && mCurrentPage != UPDATE_INTERRUPTED_INDEX
        && mUpdateResult != ProgressLogger.UpdateResult.SUCCESS) {
      mCurrentPage = UPDATE_FAILED_INDEX;
    } else if (mCurrentPage == INSTRUCTIONS_INDEX && !mShowInstructions) {
      mCurrentPage = UPDATE_OCCURRING_INDEX;
      mShowInstructions = false;
    } else if (mCurrentPage == UPDATE_SUCCESSFUL_INDEX) {
      finish();
      return;
    } else if (mCurrentPage == UPDATE_OCCURRING_INDEX && mInterruptMode == INTERRUPT_MODE.PAUSE) {
      mCurrentPage = UPDATE_INTERRUPTED_INDEX;
    } else if (mCurrentPage == UPDATE_INTERRUPTED_INDEX && mInterruptMode == INTERRUPT_MODE.RESUME) {
      mCurrentPage = UPDATE_OCCURRING_INDEX;
      mInterruptMode = INTERRUPT_MODE.NONE;
    } else if (mCurrentPage == UPDATE_OCCURRING_INDEX && mUpdateResult == ProgressLogger.UpdateResult.SUCCESS) {
      mCurrentPage = UPDATE_SUCCESSFUL_INDEX;
    } else if (mCurrentPage == UPDATE_FAILED_INDEX && mTryAgain) {
      mCurrentPage = INSTRUCTIONS_INDEX;
    } else if (mCurrentPage == UPDATE_FAILED_INDEX && !mTryAgain) {
      finish();
      return;
    } else if (mCurrentPage == UPDATE_INTERRUPTED_INDEX && mUpdateResult == ProgressLogger.UpdateResult.ERROR_CANCELLED) {
      cancelTask();
      finish();
      return;
    } else {
      Log.d(TAG, "Unhandled Transition");
      finish();
      return;
    }

    Log.d(TAG, "Display fragment: " + mPages[mCurrentPage].getClass().getSimpleName());

    // The same Page instances are reused, so a revisited page is the same fragment object replaced
    // back into the container.
    FragmentTransaction ft = mFragmentManager.beginTransaction();
    ft.replace(R.id.dfu_fragment_container, mPages[mCurrentPage]);
    // Commit allowing state loss, so a transaction after the state was saved does not throw
    ft.commitAllowingStateLoss();
  }

  @Override
  public void onPause() {
    super.onPause(); //always call super!
    Log.d(TAG, "Activity Paused");

    // Leaving the foreground stops the update, drops the listener and unbinds before finishing, so
    // no callbacks reach a finished activity.
    cancelTask();

    // De-register ourselves from getting notifications from the service
    if (mIsBound) {
      mBoundService.removeListener(mDeviceMAC, this);
      doUnbindService();
    }

    finish();
  }

  /**
   * A null result counts as success. A non-null result first cancels the running task, then
   * nextPage chooses the page from the stored result.
   */
  public void onPageFinished(ProgressLogger.UpdateResult result) {
    if (result != null) {
      mUpdateResult = result;
      cancelTask();
    } else {
      mUpdateResult = ProgressLogger.UpdateResult.SUCCESS;
    }
    nextPage();
  }

  public void setTryAgain(boolean tryAgain) {
    mTryAgain = tryAgain;
  }

  public void setInterruptMode(INTERRUPT_MODE mode) {
    mInterruptMode = mode;
  }

  public INTERRUPT_MODE getInterruptMode() {
    return mInterruptMode;
  }

  public ProgressLogger.UpdateResult getUpdateResult() {
    return mUpdateResult;
  }

  /**
   * Does nothing while unbound.
   */
  public void cancelTask() {
    if (mIsBound) {
      mBoundService.cancelTask(mDeviceMAC);
    }
  }

  /**
   * Any type other than Thunder or Inigo uses the remote names. The short name has no Inigo case,
   * so Inigo gets the remote short name.
   */
  public String getDeviceFullName() {
    return isThunder() ? getString(R.string.controller_name_full) :
        isInigo() ? getString(R.string.inigo_name_full) : getString(R.string.remote_name_full);
  }

  public String getDeviceShortName() {
    return isThunder() ? getString(R.string.controller_name_short) :
        getString(R.string.remote_name_short);
  }

  public Drawable getDeviceImage() {
    return isThunder() ? getResources().getDrawable(R.drawable.focused_thunder) :
        isInigo() ? getResources().getDrawable(R.drawable.focused_inigo) :
            getResources().getDrawable(R.drawable.focused_hurley);
  }

  /************************************************************************************************
   * Binding to a Service for submitting DFU Requests (i.e. installing images on the device)
   ***********************************************************************************************/
  public void startDFUTask() {
    // Does nothing until onServiceConnected has set mIsBound. A DfuException from acquiring the
    // device becomes ERROR_OTHER via onPageFinished, which leads to the failed page unless the
    // current page is failed or interrupted.
    if (mIsBound && mDeviceMAC != null) {
      try {
        DFU dfu = DFU.acquire(mDeviceMAC);
        if (dfu != null)
          dfu.setContext(this);
        DfuUpdateTask task = new DfuUpdateTask(getApplicationContext(), dfu);
        mBoundService.startTask(mDeviceMAC, task);
        mBoundService.addListener(mDeviceMAC, this);
      } catch (DfuException e) {
        onPageFinished(ProgressLogger.UpdateResult.ERROR_OTHER);
      }
    }
  }

  public void setAllowFlash(boolean flag) {
    if (mIsBound) {
      mBoundService.setAllowFlash(mDeviceMAC, flag);
    }
  }

  /**
   * Returns null while unbound.
   */
  public TaskRunnerService.Status getDFUStatus() {
    TaskRunnerService.Status status = null;
    if (mIsBound) {
      status = mBoundService.getStatus(mDeviceMAC);
    }
    return status;
  }

  @Override
  public void onEvent(ProgressLogger.Event event) {
    // If the "Flashing" page is visible, we forward the progress update (good or bad)
    if (mCurrentPage == UPDATE_OCCURRING_INDEX) {
      Fragment fragment = mFragmentManager.findFragmentById(R.id.dfu_fragment_container);
      if (fragment instanceof UpdateOccurringFragment) {
        UpdateOccurringFragment updateFragment = (UpdateOccurringFragment) fragment;
        updateFragment.onEvent(event);
      }
    }
  }

  @Override
  public void onCompletion(ProgressLogger.UpdateResult updateResult, String exceptionMsg) {
    // If the "Flashing" page is visible, we forward the progress update (good or bad)
    if (mCurrentPage == UPDATE_OCCURRING_INDEX) {
      // Same gate as onEvent, so a completion arriving while the interrupted page is shown is not
      // delivered to any fragment.
      Fragment fragment = mFragmentManager.findFragmentById(R.id.dfu_fragment_container);
      if (fragment instanceof UpdateOccurringFragment) {
        UpdateOccurringFragment updateFragment = (UpdateOccurringFragment) fragment;
        updateFragment.onCompletion(updateResult, exceptionMsg);
      }
    }
  }

  /**
   * Binding starts here rather than in onCreate, and the !mIsBound check keeps a second resume
   * from binding twice.
   */
  public void onResume() {
    super.onResume();
    // If not already bound (i.e. activity started from fresh), bind to DFU Service.
    if (!mIsBound) doBindService();
  }

  /**
   * bindService is asynchronous; mIsBound becomes true only in onServiceConnected, so calls made
   * before then are no-ops.
   */
  void doBindService() {
    // Establish a communication channel with the service. If successful, will cause
    // OnServiceConnected() to be invoked by Android
    bindService(new Intent(this, TaskRunnerService.class), mConnection, Context.BIND_AUTO_CREATE);
  }

  /**
   * The guard keeps unbindService from being called on a connection that is not bound.
   */
  void doUnbindService() {
    if (mIsBound) {
      // Detach our existing connection.
      unbindService(mConnection);
      mIsBound = false;
    }
  }

  private ServiceConnection mConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder iservice) {
      // The binder is cast to TaskRunnerService.DFUBinder, which exposes the service instance the
      // activity calls directly.
      mBoundService = ((TaskRunnerService.DFUBinder) iservice).getService();
      mIsBound = true;
      // When we come in, start listening for some device updates
      if (mDeviceMAC != null)
        mBoundService.addListener(mDeviceMAC, BluetoothDFUActivity.this);
    }

    public void onServiceDisconnected(ComponentName className) {
      // This is called when the connection with the service has been
      // unexpectedly disconnected -- that is, its process crashed.
      mBoundService = null;
      // Clearing the flag makes cancelTask, setAllowFlash, getDFUStatus and startDFUTask no-ops
      // until a new bind succeeds.
      mIsBound = false;
    }
  };
}
