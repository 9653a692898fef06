/*
 * Adapts one wrapped one-argument function to several call shapes: invoke casts the argument to
 * the type its classId branch expects, then calls the function with that value or with something
 * built from it. It returns either the call's result or a value produced after the call.
 */
package com.calrivik.clock

import androidx.compose.foundation.GestureNode
import androidx.compose.foundation.layout.`Arrangement$$ExternalSyntheticLambda0`
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotIdSet
import androidx.compose.runtime.snapshots.lock
import androidx.compose.runtime.snapshots.openSnapshots
import androidx.compose.ui.node.TraversableNode
import androidx.navigation3.runtime.NavEntry
import com.calrivik.library.util.EntryProviderScope

// Shared function object; classId selects which lambda body runs around the wrapped function.
class MainActivityLambda2(function: Function1<Any?, Any?>, classId: Byte) : Function1<Any?, Any?> {
    val classId: Byte = classId
    val function: Function1<Any?, Any?> = function

    override fun invoke(arg: Any?): Any? {
        when (this.classId.toInt()) {
            // The map's values fold into one flag: an empty map gives true, and {a=true, b=false}
            // stops at b and passes false.
            0 -> {
                val map = arg as Map<*, *>
                var allTrue = true
                val values = map.values
                if (!values.isEmpty()) {
                    val iterator = values.iterator()
                    while (true) {
                        if (!iterator.hasNext()) {
                            break
                        }
                        if (!(iterator.next() as Boolean)) {
                            allTrue = false
                            break
                        }
                    }
                }
                this.function.invoke(allTrue)
                return Unit
            }
            1 -> return this.function.invoke(arg as Long)
            2 -> {
                val node = arg as TraversableNode
                // Only a GestureNode is mapped to the function's Boolean for its
                // gestureConnection; any other node gets the message call and a null result.
                return if (node is GestureNode) {
                    this.function.invoke(node.gestureConnection) as Boolean
                } else {
                    `Arrangement$$ExternalSyntheticLambda0`.m("Node is not a GestureNode instance")
                    null
                }
            }
            3 -> {
                val result = this.function.invoke(arg as SnapshotIdSet) as Snapshot
                // Reading openSnapshots and storing the set extended with the new id happen
                // together under lock.
                synchronized(lock) {
                    openSnapshots = openSnapshots.set(result.snapshotId)
                }
                return result
            }
            else -> {
                // This branch takes every classId other than 0 to 3, negatives included.
                val route = arg as Route
                val scope = EntryProviderScope(route)
                this.function.invoke(scope)
                // The function must fill scope.result; if it leaves it null, the !! throws
                // NullPointerException.
                val result: NavEntry<*> = scope.result!!
                return result
            }
        }
    }
}
