/*
 * Drives the update dialog as the game would: the static call opens it, and the test checks the
 * description text, the visible update button and the hidden progress bar, then taps the close
 * icon and expects the dialog to be gone.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void gameCallOpensUpdateDialogAndCloseIconClosesIt() {
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        // getContext returns the instance that onCreate stored.
        assertSame(activity, AppActivity.getContext());

        AppActivity.showUpdateDialog("http://127.0.0.1/game.apk", "修复了一些问题");
        // Runs any work queued on the main looper before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("修复了一些问题", ((TextView) dialog.findViewById(R.id.tv_desc)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_update).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.view_progress).getVisibility());

        // The close icon click is expected to reach AppActivity.onClose, which dismisses the
        // dialog.
        dialog.findViewById(R.id.iv_update_close).performClick();
        assertFalse(dialog.isShowing());
    }
}
