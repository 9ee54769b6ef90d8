/*
 * Checks, under Robolectric, the minor-protection dialogs that the ProtectChildren singleton shows
 * and the exits they trigger. Each test drives the SDK through its public calls, then runs the
 * main looper and reads the latest dialog's views. The SDK, StringBean and ChannelTool keep static
 * state across tests, so setUp resets it and tearDown restores the time zone that deviceClockAt
 * changes. Exits are caught by a security manager, so a click that calls System.exit does not end
 * the test JVM.
 */
package com.dorronix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.qiushengtxkld.meta.R;

import java.security.Permission;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProtectChildrenTest {
    private static final String EXIT = "防沉迷提示";
    /**
     * JUnit builds a new instance for each test, so this records the zone before any test changes
     * it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final ProtectChildren sdk = ProtectChildren.getSingleton();
    private final StringBean bean = StringBean.getSingleton();
    private Activity app;

    @Before
    public void setUp() {
        ChannelTool.isOverseas = false;
        // Clearing the cached dialogs makes each test build fresh ones instead of reusing one tied
        // to an earlier test's activity.
        sdk.dialog_yhxy = null;
        sdk.dialog_update = null;
        bean.setIsHoliday("0");
        bean.setCurrentTime("");
        app = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Sets the default time zone so that the device clock shows half past the given hour. */
    private static void deviceClockAt(int hour) {
        // The remainder of the current time modulo one day is the UTC time of day, so this is the
        // target minus the current time of day; with the clock at 03:00 UTC and hour 20 it gives
        // 17.5 hours.
        long offset = (hour * 3600000L + 1800000L - System.currentTimeMillis() % 86400000L) % 86400000L;
        // Folds the offset into the range from minus twelve hours up to but not including twelve
        // hours, so 17.5 hours becomes minus 6.5 hours and the clock reads 20:30 on the day
        // before.
        offset += offset >= 43200000L ? -86400000L : offset < -43200000L ? 86400000L : 0;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    /** The title of the dialog showing now, which is dismissed so that the next case starts with none, or null. */
    private static String shownTitle() {
        Dialog dialog = latest();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        dialog.dismiss();
        return text(dialog, R.id.qc_yhxy_title);
    }

    private static Dialog latest() {
        // Running pending main-thread work first lets dialogs posted from other threads appear.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Clicks the button and returns the status it hands to System.exit, or null if it does not exit. */
    private static Integer exitStatusOfClick(Dialog dialog, int id) {
        final Integer[] status = {null};
        SecurityManager old = System.getSecurityManager();
        // This manager allows every permission check except exit, where it records the status and
        // throws to stop the exit.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            dialog.findViewById(id).performClick();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(old);
        }
        return status[0];
    }

    @Test
    public void checkIsCanPlayShowsExitDialogOutsideHolidayWindow() {
        // With the holiday flag "0" from setUp, the exit dialog is expected at any time.
        sdk.checkIsCanPlay(app);
        assertEquals(EXIT, shownTitle());

        bean.setIsHoliday("1");
        deviceClockAt(20);
        sdk.checkIsCanPlay(app);
        assertNull(shownTitle());

        deviceClockAt(10);
        sdk.checkIsCanPlay(app);
        assertEquals(EXIT, shownTitle());

        deviceClockAt(20);
        // With this server time the exit dialog is expected even though the device clock also
        // reads 20:30.
        bean.setCurrentTime("2000-01-01 20:30:00");
        sdk.checkIsCanPlay(app);
        assertEquals(EXIT, shownTitle());

        // A value that is not in the "yyyy-MM-dd HH:mm:ss" form is expected to give no dialog, the
        // same result as the device clock at 20:30 gave.
        bean.setCurrentTime("2000");
        sdk.checkIsCanPlay(app);
        assertNull(shownTitle());
    }

    @Test
    public void windowIncludesBothBounds() {
        Date start = new Date(1000);
        Date end = new Date(2000);
        // Both bounds count as inside the window, while one millisecond outside either bound does
        // not.
        assertTrue(ProtectChildren.isEffectiveDate(start, start, end));
        assertTrue(ProtectChildren.isEffectiveDate(end, start, end));
        assertFalse(ProtectChildren.isEffectiveDate(new Date(999), start, end));
        assertFalse(ProtectChildren.isEffectiveDate(new Date(2001), start, end));
    }

    @Test
    public void exitDialogReportsAndExits() {
        sdk.showExitDialog(app);
        Dialog dialog = latest();
        assertTrue(dialog.isShowing());
        assertEquals(EXIT, text(dialog, R.id.qc_yhxy_title));
        assertTrue(text(dialog, R.id.qc_yhxy).startsWith("尊敬的游戏用户"));
        assertEquals("退出游戏", text(dialog, R.id.login));
        assertEquals(View.GONE, dialog.findViewById(R.id.qc_exit_game).getVisibility());

        assertEquals(Integer.valueOf(0), exitStatusOfClick(dialog, R.id.login));
        // U3dPlugin writes the report to Android's log, where ShadowLog captures it under the tag
        // "SDK".
        assertEquals("EXIT_GAME_NO_ADULT", ShadowLog.getLogsForTag("SDK").get(0).msg);
        assertTrue(app.isFinishing());
    }

    @Test
    public void loginDialogIsReusedDismissedAndExits() throws Exception {
        sdk.showLoginDialog(app);
        Dialog dialog = latest();
        assertTrue(dialog.isShowing());
        assertEquals("用户协议", text(dialog, R.id.qc_yhxy_title));
        assertEquals("退出游戏", text(dialog, R.id.qc_exit_game));

        // The login button dismisses the dialog and does not exit.
        dialog.findViewById(R.id.login).performClick();
        assertFalse(dialog.isShowing());

        sdk.showLoginDialog(app);
        assertSame(dialog, latest());
        assertTrue(dialog.isShowing());
        sdk.dismissLoginDialog();
        assertFalse(dialog.isShowing());

        // Calling from a worker thread must still show the same dialog once the main looper has
        // run.
        FutureTask<Void> offUiThread = new FutureTask<Void>(() -> sdk.showLoginDialog(app), null);
        new Thread(offUiThread).start();
        offUiThread.get();
        assertSame(dialog, latest());
        assertTrue(dialog.isShowing());

        assertEquals(Integer.valueOf(0), exitStatusOfClick(dialog, R.id.qc_exit_game));
        assertEquals("EXIT_GAME_NO_LOGIN", ShadowLog.getLogsForTag("SDK").get(0).msg);
        assertTrue(app.isFinishing());

        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // For a new activity a dialog owned by that activity is expected, not the earlier
        // instance.
        sdk.showLoginDialog(next);
        assertSame(next, latest().getOwnerActivity());
        assertTrue(latest().isShowing());
    }

    @Test
    public void updateDialogOpensOnceAndExits() {
        sdk.showUpdateDialog(app);
        Dialog dialog = latest();
        assertEquals("升级提示", text(dialog, R.id.qc_yhxy_title));
        assertTrue(text(dialog, R.id.qc_yhxy).startsWith("您的设备未安装最新版本"));
        assertEquals(Integer.valueOf(0), exitStatusOfClick(dialog, R.id.login));
        assertTrue(app.isFinishing());

        // Once dismissed, the update dialog is not shown again on a second call.
        dialog.dismiss();
        sdk.showUpdateDialog(app);
        assertNull(shownTitle());
    }

    @Test
    public void overseasChannelShowsNoDialog() {
        ChannelTool.isOverseas = true;
        sdk.showExitDialog(app);
        sdk.showLoginDialog(app);
        sdk.showUpdateDialog(app);
        sdk.checkIsCanPlay(app);
        // Idling catches any dialog that was posted to the main thread instead of shown at once.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
