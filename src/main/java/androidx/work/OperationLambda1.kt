/*
 * Holds up to five values in one Runnable and, when run, casts them back to the types expected by
 * the task that classId picks. Id 0 runs a block inside an optional trace section and reports
 * success or failure to both a MutableLiveData and a future completer. Id 1 applies edge-to-edge
 * system bar styles to an activity's window. Any other id measures text intrinsics inside a nested
 * mutable snapshot. Callers must put each value in the slot its task reads, or the casts throw
 * ClassCastException.
 */
package androidx.work

import android.app.Activity
import android.os.Trace
import android.view.View
import androidx.activity.EdgeToEdgeApi26
import androidx.activity.SystemBarStyle
import androidx.compose.runtime.snapshots.MutableSnapshot
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.currentSnapshot
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.AndroidParagraphIntrinsics
import androidx.compose.ui.text.resolveDefaults
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.MutableLiveData
import androidx.tracing.TraceApi29Impl
import com.calrivik.clock.MainActivity
import kotlin.io.truncatedTraceSectionLabel

/**
 * Runnable shared by several call sites; [classId] selects which task runs on the captured values.
 */
class OperationLambda1(
  @JvmField val receiver: Any?,
  @JvmField val firstArg: Any?,
  @JvmField val secondArg: Any?,
  @JvmField val thirdArg: Any?,
  @JvmField val fourthArg: Any?,
  @JvmField val classId: Int
) : Runnable {

  /** Measures the text intrinsics in the background. */
  constructor(
    textStyle: TextStyle,
    h: LayoutDirection,
    backgroundEffect: String,
    size: Density,
    spacing: FontFamily.Resolver
  ) : this(textStyle, backgroundEffect, h, size, spacing, 2)

  override fun run() {
    when (classId) {
      0 -> {
        val clock = receiver as SystemClock
        val label = firstArg as String
        val block = secondArg as () -> Unit
        val liveData = thirdArg as MutableLiveData<Operation.State>
        val completer = fourthArg as CallbackToFutureAdapter.Completer<Operation.State>
        // Tracing state is read once, so beginSection and endSection stay paired even if tracing
        // is toggled during the block.
        val enabled = TraceApi29Impl.isEnabled()
        try {
          if (enabled) {
            // Truncation keeps the label within the platform's limit on section-name length.
            Trace.beginSection(truncatedTraceSectionLabel(label))
          }
          try {
            block()
            val success = SystemClock.SUCCESS
            // postValue reaches observers later on the main thread, while completer.set completes
            // the future at once.
            liveData.postValue(success)
            completer.set(success)
          } catch (throwable: Throwable) {
            liveData.postValue(Operation.State.FAILURE(throwable))
            completer.setException(throwable)
          }
        } finally {
          if (enabled) {
            Trace.endSection()
          }
        }
      }
      1 -> {
        val api = receiver as EdgeToEdgeApi26
        val statusBarStyle = firstArg as SystemBarStyle
        val navigationBarStyle = secondArg as SystemBarStyle
        val activity: Activity = thirdArg as MainActivity
        val view = fourthArg as View
        val window = activity.window
        val detectDarkMode = statusBarStyle.detectDarkMode
        val resources = view.resources
        // Each style's detectDarkMode is evaluated against the view's resources to decide whether
        // that bar is dark.
        val isStatusBarDark = detectDarkMode.invoke(resources) as Boolean
        val detectDarkMode1 = navigationBarStyle.detectDarkMode
        val resources1 = view.resources
        api.setUp(
          statusBarStyle,
          navigationBarStyle,
          window,
          view,
          isStatusBarDark,
          detectDarkMode1.invoke(resources1) as Boolean
        )
      }
      else -> {
        val style = receiver as TextStyle
        val direction = secondArg as LayoutDirection
        // The secondary constructor stores the text in firstArg and the direction in secondArg,
        // the reverse of its parameter order.
        val text = firstArg as String
        val density = thirdArg as Density
        val resolver = fourthArg as FontFamily.Resolver
        Trace.beginSection("BackgroundTextMeasurement")
        try {
          // Measuring inside a nested mutable snapshot isolates its state reads; a read-only
          // current snapshot makes this line throw.
          val snapshot = (currentSnapshot() as? MutableSnapshot)?.takeNestedMutableSnapshot(null, null)
            ?: throw IllegalStateException("Cannot create a mutable snapshot of an read-only snapshot")
          try {
            // The previous snapshot is restored in the finally below, even if measuring throws.
            val previous = snapshot.makeCurrent()
            try {
              val resolvedStyle = resolveDefaults(style, direction)
              val intrinsics = AndroidParagraphIntrinsics(
                text,
                resolvedStyle,
                emptyList(),
                emptyList(),
                resolver,
                density
              )
              // Both widths are read only to run the measurement; their values are discarded.
              intrinsics.maxIntrinsicWidth
              intrinsics.minIntrinsicWidth
            } finally {
              Snapshot.restoreCurrent(previous)
            }
          } catch (throwable: Throwable) {
            // On failure the snapshot is disposed without being applied, after the inner finally
            // has restored the previous one.
            snapshot.dispose()
            throw throwable
          }
          snapshot.apply().check()
          snapshot.dispose()
        } finally {
          Trace.endSection()
        }
      }
    }
  }
}
