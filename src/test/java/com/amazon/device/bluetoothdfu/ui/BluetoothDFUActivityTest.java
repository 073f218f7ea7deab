/*
 * Walks BluetoothDFUActivity through its pages, each found as the fragment inside
 * dfu_fragment_container: instructions, updating, interrupted, failed and successful. Each test
 * opens the activity with an address extra and a type extra, presses buttons or Back, and idles
 * the main looper so queued fragment transactions run before the page is checked. Most tests make
 * TaskRunnerService unbindable and end the update by calling onCompletion directly. One test binds
 * the real service, so that a device that cannot be updated fails by itself.
 */
package com.amazon.device.bluetoothdfu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.device.bluetoothdfu.Host;
import com.amazon.device.bluetoothdfu.R;
import com.amazon.device.bluetoothdfu.ui.fragments.UpdateFailedFragment;
import com.amazon.device.bluetoothdfu.ui.fragments.UpdateInstructionsFragment;
import com.amazon.device.bluetoothdfu.ui.fragments.UpdateInterruptedFragment;
import com.amazon.device.bluetoothdfu.ui.fragments.UpdateOccurringFragment;
import com.amazon.device.bluetoothdfu.ui.fragments.UpdateSuccessfulFragment;
import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger.UpdateResult;
import com.amazon.device.bluetoothdfulib.service.TaskRunnerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDFUActivityTest {

    /**
     * In these tests type 2 produces the game-controller texts and images, and type 1 produces the
     * remote ones.
     */
    private static final int CONTROLLER = 2;
    private static final int REMOTE = 1;
    private static final String MAC = "00:11:22:33:55:01";

    private BluetoothDFUActivity mActivity;

    @Before
    public void setUp() {
        Host.fireTv();
    }

    /** The update service cannot be reached, so the updating page waits without a task. */
    private static void withoutTaskRunner() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, TaskRunnerService.class));
    }

    private void open(String mac, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothDFUActivity.class)
                .putExtra("address", mac).putExtra("type", type);
        // Each call replaces mActivity with a new activity set up to the resumed state; the idle
        // then runs anything posted during setup.
        mActivity = Robolectric.buildActivity(BluetoothDFUActivity.class, intent).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment page() {
        // Fragment transactions are committed asynchronously, so callers idle before asking which
        // page is current.
        return mActivity.getFragmentManager().findFragmentById(R.id.dfu_fragment_container);
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return mActivity.findViewById(id).getVisibility();
    }

    private int image(int id) {
        // The image is checked by the drawable resource ID it was created from, not by its pixels.
        return shadowOf(((ImageView) mActivity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void instructionsDescribeTheControllerOrTheRemote() {
        withoutTaskRunner();
        open(MAC, CONTROLLER);
        assertTrue(page() instanceof UpdateInstructionsFragment);
        assertEquals("Game controller Software Update", text(R.id.update_remote_software_text));
        assertEquals("Keep your Fire Game Controller close to your Fire TV and do not press any of its buttons during the update.",
                text(R.id.proximity_instructions_text));
        // The duration text is shown for type 2 and GONE for type 1.
        assertEquals(View.VISIBLE, visibility(R.id.remote_update_duration_text));
        assertEquals(R.drawable.focused_thunder, image(R.id.update_instructions_remote_image));

        // Reopening with type 1 shows the same instructions page, this time with the remote's
        // title, text and image.
        open(MAC, REMOTE);
        assertEquals("Remote Software Update", text(R.id.update_remote_software_text));
        assertEquals("Keep your Fire TV Remote close to your Fire TV during the update.",
                text(R.id.proximity_instructions_text));
        assertEquals(View.GONE, visibility(R.id.remote_update_duration_text));
        assertEquals(R.drawable.focused_hurley, image(R.id.update_instructions_remote_image));
    }

    @Test
    public void aDeviceThatCannotBeUpdatedEndsOnTheFailurePage() {
        // The real TaskRunnerService is bound and the device is paired under the name Headset, so
        // the update started by Continue fails on its own and the activity lands on the failure
        // page.
        Host.serveTaskRunner();
        Host.pair(MAC, "Headset");
        open(MAC, CONTROLLER);

        click(R.id.update_instructions_continue_button);
        // The extra idle runs the further steps that the failing update posts to the main looper
        // after the click.
        idle();
        assertTrue(page() instanceof UpdateFailedFragment);
        assertEquals("Fire Game Controller Update Failed", text(R.id.update_failed_title_message));

        // Try again goes back to the instructions page rather than restarting the update, and
        // Cancel there finishes the activity.
        click(R.id.update_failed_try_again_button);
        assertTrue(page() instanceof UpdateInstructionsFragment);

        click(R.id.update_instructions_cancel_button);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void backWhileUpdatingAsksToResumeOrInterrupt() {
        withoutTaskRunner();
        open(MAC, CONTROLLER);
        click(R.id.update_instructions_continue_button);
        assertTrue(page() instanceof UpdateOccurringFragment);
        assertEquals("Preparing to update your game controller…", text(R.id.updating_to_version_text));

        // Back on the updating page swaps in the interrupted page instead of leaving; a second
        // Back on that page still leaves the activity open.
        mActivity.onBackPressed();
        idle();
        assertTrue(page() instanceof UpdateInterruptedFragment);
        assertTrue(text(R.id.update_interrupted_detail_text).contains("your game controller"));
        mActivity.onBackPressed();
        assertFalse(mActivity.isFinishing());

        // Resume returns to the updating page, while Interrupt finishes the activity.
        click(R.id.update_interrupted_resume_button);
        assertTrue(page() instanceof UpdateOccurringFragment);

        mActivity.onBackPressed();
        idle();
        click(R.id.update_interrupted_interrupt_button);
        assertTrue(mActivity.isFinishing());
    }

    private void failWith(int type, UpdateResult result) {
        open(MAC, type);
        click(R.id.update_instructions_continue_button);
        // The result goes straight to onCompletion, as the service would deliver it; the message
        // text does not appear in any of the assertions that follow.
        mActivity.onCompletion(result, "failed");
        idle();
        assertTrue(page() instanceof UpdateFailedFragment);
    }

    /**
     * retryVisibility is checked on update_failed_retry_text, which is hidden for results where
     * trying again cannot help.
     */
    private void assertFailurePage(String title, String detail, int retryVisibility) {
        assertEquals(title, text(R.id.update_failed_title_message));
        assertEquals(detail, text(R.id.update_failed_detail_text1));
        assertEquals(retryVisibility, visibility(R.id.update_failed_retry_text));
    }

    @Test
    public void theFailurePageExplainsEachResult() {
        withoutTaskRunner();
        // Unsupported device and both low-battery results hide the retry text, while link loss,
        // authentication and other errors show it. The device low-battery text changes with the
        // type (AA for 2, AAA for 1), and the ERROR_OTHER title names the device.
        failWith(CONTROLLER, UpdateResult.ERROR_UNSUPPORTED_DEVICE);
        assertFailurePage("Device Not Supported", "This device cannot be updated.", View.GONE);

        failWith(CONTROLLER, UpdateResult.ERROR_HOST_LOW_BATTERY);
        assertFailurePage("Battery Too Low",
                "Your Fire TV battery is too low to update your Fire Game Controller. Charge it and try again.", View.GONE);

        failWith(CONTROLLER, UpdateResult.ERROR_LOW_BATTERY);
        assertFailurePage("Battery Too Low", "The batteries of your Fire Game Controller are too low to update. "
                + "Replace the game controller's AA batteries and try again from your Fire TV.", View.GONE);

        failWith(REMOTE, UpdateResult.ERROR_LOW_BATTERY);
        assertFailurePage("Battery Too Low", "The batteries of your Fire TV Remote are too low to update. "
                + "Replace the remote's AAA batteries and try again from your Fire TV.", View.GONE);

        failWith(CONTROLLER, UpdateResult.ERROR_LINK_LOSS);
        assertFailurePage("Connection Lost",
                "The connection to your game controller was lost. Keep it close to your Fire TV and try again.", View.VISIBLE);

        failWith(CONTROLLER, UpdateResult.ERROR_INVALID_AUTHENTICATION);
        assertFailurePage("Authentication Failed",
                "The update could not be authorized. Check your internet connection and try again later.", View.VISIBLE);

        failWith(REMOTE, UpdateResult.ERROR_OTHER);
        assertFailurePage("Fire TV Remote Update Failed", "The update of your remote could not be completed. "
                + "If this happens again, contact Customer Service.", View.VISIBLE);
        assertEquals("Your remote still works with its current software. You can try the update again.",
                text(R.id.update_failed_retry_text));
    }

    @Test
    public void aSuccessfulUpdateShowsTheSuccessPageWhoseContinueCloses() {
        withoutTaskRunner();
        open(MAC, CONTROLLER);
        click(R.id.update_instructions_continue_button);
        // SUCCESS with a null message leads to the success page.
        mActivity.onCompletion(UpdateResult.SUCCESS, null);
        idle();
        assertTrue(page() instanceof UpdateSuccessfulFragment);
        assertEquals("Your Fire Game Controller has been updated.", text(R.id.update_successful_title));

        click(R.id.update_successful_continue_button);
        assertTrue(mActivity.isFinishing());
    }
}
