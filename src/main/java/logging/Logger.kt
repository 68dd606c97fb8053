/*
 * Sends debug messages to the Android log under one fixed tag.
 */
package logging

import android.util.Log

object Logger {

    fun debug(message: String) {
        Log.d("RandomNumberGenerator", message)
    }
}
