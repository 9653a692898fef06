/*
 * Static helpers in a companion object, with no shared state: closing resources, combining hash
 * codes, building strings with StringBuilder, and a few small Compose, emoji and startup calls.
 * The class declares no instance members of its own. The two close helpers either close an
 * AutoCloseable or shut down an ExecutorService and block until it has terminated. The hash
 * helpers all follow one add-then-multiply pattern. The string helpers differ only in the order in
 * which numbers and strings are appended.
 */
package androidx.work

import androidx.compose.foundation.layout.`Arrangement$$ExternalSyntheticLambda0`
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.internal.throwIllegalStateExceptionForNullCheck
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.util.throwNoSuchElementException
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.emoji2.text.EmojiProcessor
import androidx.sqlite.SQLiteStatement
import androidx.startup.StartupException
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

abstract class OperationLambda0 : CallbackToFutureAdapter.Resolver<Any?> {
  companion object {
    @JvmStatic
    fun closeStatement(statement: SQLiteStatement) {
      if (statement is AutoCloseable) {
        statement.close()
      } else if (statement is ExecutorService) {
        // The common ForkJoinPool cannot be shut down, so it is skipped.
        if (statement != ForkJoinPool.commonPool()) {
          if (!statement.isTerminated) {
            statement.shutdown()
            // Wait for termination; an interrupt forces shutdownNow and is restored afterwards.
            var interrupted = false
            while (true) {
              try {
                // The one-day timeout only bounds each wait, and the loop exits only on
                // termination, so this call can block indefinitely.
                if (statement.awaitTermination(1, TimeUnit.DAYS)) break
              } catch (e: InterruptedException) {
                // Only the first interrupt calls shutdownNow; later interrupts just resume
                // waiting.
                if (!interrupted) {
                  statement.shutdownNow()
                  interrupted = true
                }
              }
            }
            if (interrupted) Thread.currentThread().interrupt()
          }
        }
      } else throw IllegalArgumentException()
    }

    @JvmStatic
    fun createStartupException(exception: String): StartupException {
      throwIllegalStateExceptionForNullCheck(exception)
      return StartupException()
    }

    @JvmStatic
    fun createNoSuchElementException(exception: String): StartupException {
      throwNoSuchElementException(exception)
      return StartupException()
    }

    @JvmStatic
    fun concatStrings(string: String, exception: String): String {
      return "$string$exception"
    }

    /**
     * The parameter is typed AutoCloseable, so the first branch takes the call and close runs
     * directly.
     */
    @JvmStatic
    fun closeAutoCloseable(autoCloseable: AutoCloseable) {
      if (autoCloseable is AutoCloseable) {
        autoCloseable.close()
      } else if (autoCloseable is ExecutorService) {
        if (autoCloseable != ForkJoinPool.commonPool()) {
          if (!autoCloseable.isTerminated) {
            autoCloseable.shutdown()
            // Wait for termination; an interrupt forces shutdownNow and is restored afterwards.
            var interrupted = false
            while (true) {
              try {
                if (autoCloseable.awaitTermination(1, TimeUnit.DAYS)) break
              } catch (e: InterruptedException) {
                if (!interrupted) {
                  autoCloseable.shutdownNow()
                  interrupted = true
                }
              }
            }
            if (interrupted) Thread.currentThread().interrupt()
          }
        }
      } else throw IllegalArgumentException()
    }

    @JvmStatic
    fun hashCombineTextStyle(a: TextStyle, b: Int, r: Int): Int {
      return (a.hashCode() + b) * r
    }

    @JvmStatic
    fun hashCombineIntBoolean(a: Int, b: Int, r: Boolean): Int {
      return (r.hashCode() + a) * b
    }

    @JvmStatic
    fun hashCombineFloatInt(a: Float, b: Int, r: Int): Int {
      return (a.hashCode() + b) * r
    }

    @JvmStatic
    fun hashCombineLong(a: Long, b: Int, r: Int): Int {
      return (a.hashCode() + b) * r
    }

    @JvmStatic
    fun hashCombineIntInt(a: Int, b: Int, r: Int): Int {
      return (a.hashCode() + b) * r
    }

    @JvmStatic
    fun concatIntString(a: Int, b: String): String {
      // The string comes first, then the number: a = 7 and b = "id" give "id7".
      return StringBuilder(b).append(a).toString()
    }

    @JvmStatic
    fun concatIntStrings(
      a: Int,
      b: String,
      c: String
    ): String {
      return StringBuilder(b).append(a).append(c).toString()
    }

    @JvmStatic
    fun concatIntIntStrings(
      a: Int,
      b: Int,
      string: String,
      exception: String
    ): String {
      // Appends in the order string, a, exception, b: (1, 2, "x", "y") gives "x1y2".
      return StringBuilder(string).append(a).append(exception).append(b).toString()
    }

    @JvmStatic
    fun key(a: Int, b: Int, c: Int, d: Int, e: Int) {
      Key(a)
      Key(b)
      Key(c)
      Key(d)
      Key(e)
    }

    @JvmStatic
    fun StringBuilder.appendStringAndChar(a: String, b: Char): String {
      append(a)
      append(b)
      return toString()
    }

    @JvmStatic
    fun StringBuilder.appendIntAndChar(a: Int, b: Char): String {
      append(a)
      append(b)
      return toString()
    }

    @JvmStatic
    fun StringBuilder.appendFloatAndChar(a: Float, b: Char): String {
      append(a)
      append(b)
      return toString()
    }

    @JvmStatic
    fun builderOfIntStrings(a: Int, b: String, buildString: String): StringBuilder {
      // Returns the builder rather than a String so callers can keep appending.
      return StringBuilder(b).append(a).append(buildString)
    }

    @JvmStatic
    fun setAndReconcile(
      value: Int,
      composer: GapComposer,
      set: ComposeUiNode.(Int) -> Unit,
      reconcileComposer: GapComposer,
      reconcile: ComposeUiNode.() -> Unit
    ) {
      // The set step runs before the reconcile step, and the two may use different composers.
      Updater<ComposeUiNode>(composer).set(value, set)
      Updater<ComposeUiNode>(reconcileComposer).reconcile(reconcile)
    }

    @JvmStatic
    fun appendColor(color: Color, builder: StringBuilder, append: String) {
      builder.append(color.toString())
      builder.append(append)
    }

    @JvmStatic
    fun EmojiProcessor.restoreAndSetSize(size: Long) {
      canvas.restore()
      setSize(size)
    }

    @JvmStatic
    fun callIfNotNull(value: Any?) {
      // A null value returns before the call below runs.
      value ?: return
      `Arrangement$$ExternalSyntheticLambda0`.m()
    }
  }
}
