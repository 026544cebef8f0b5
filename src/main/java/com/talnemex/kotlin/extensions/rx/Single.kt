/*
 * Subscribes with a success handler and logs any error, tagged with the Single's class name.
 */
package com.talnemex.kotlin.extensions.rx

import com.talnemex.utils.Log
import io.reactivex.Single
import io.reactivex.disposables.Disposable

fun <T> Single<T>.subscribeBy(onSuccess: (T) -> Unit): Disposable =
        subscribe(onSuccess) { Log.e(this, it) }
