/*
 * Robolectric tests that build APPInPurchaseActivity. One checks that MaxConnectionsKeyListener
 * consumes only the back key, dismissing the dialog, and passes other keys on. The other checks
 * that the purchase screen comes up attached to its window and not finishing.
 */
package com.pelvinor.kingthreesixfivetvboxapp

import android.app.AlertDialog
import android.view.KeyEvent
import com.pelvinor.kingthreesixfivetvboxapp.activity.APPInPurchaseActivity
import com.pelvinor.kingthreesixfivetvboxapp.activity.MaxConnectionsKeyListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildJobsTest {
    @Test
    fun backDismissesTheMaxConnectionsDialogAndOtherKeysPass() {
        val activity = Robolectric.buildActivity(APPInPurchaseActivity::class.java).setup().get()
        // A separate listener instance is invoked directly below, so the dismissal comes from that
        // onKey call rather than from a key dispatched to the dialog.
        val dialog = AlertDialog.Builder(activity).setMessage("max").setOnKeyListener(MaxConnectionsKeyListener()).show()
        val listener = MaxConnectionsKeyListener()
        assertFalse(listener.onKey(dialog, KeyEvent.KEYCODE_DPAD_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)))
        assertTrue(dialog.isShowing)
        assertTrue(listener.onKey(dialog, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(dialog.isShowing)
        // Back with a null dialog and a null event still returns true, so for this key code the
        // listener must not dereference either argument.
        assertTrue(listener.onKey(null, KeyEvent.KEYCODE_BACK, null))
    }

    @Test
    fun thePurchaseScreenOpens() {
        val controller = Robolectric.buildActivity(APPInPurchaseActivity::class.java).setup()
        assertEquals(false, controller.get().isFinishing)
        assertTrue(controller.get().window.decorView.isAttachedToWindow)
    }
}
