/*
 * Logs through android.util.Log, with the simple class name of the given object as the tag.
 */
package com.talnemex.utils

object Log {

    fun d(tag: Any, message: String) {
        android.util.Log.d(tag.javaClass.simpleName, message)
    }

    fun e(tag: Any, throwable: Throwable) {
        android.util.Log.e(tag.javaClass.simpleName, throwable.message, throwable)
    }
}
