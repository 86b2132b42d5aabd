/*
 * Closes a dialog when Back is pressed and passes every other key on.
 */
package com.pelvinor.kingthreesixfivetvboxapp.activity

import android.content.DialogInterface
import android.view.KeyEvent

class MaxConnectionsKeyListener : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface?, keycode: Int, event: KeyEvent?): Boolean {
        if (keycode == KeyEvent.KEYCODE_BACK) {
            dialog?.dismiss()
            // Returning true consumes Back, so the dialog's own Back handling does not also run.
            return true
        }
        return false
    }
}
