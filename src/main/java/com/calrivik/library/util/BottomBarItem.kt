package com.calrivik.library.util

import androidx.compose.runtime.internal.ComposableLambdaImpl
import com.calrivik.clock.Route

/**
 * Bottom-bar entry pairing a display name and icon with its navigation route.
 */
data class BottomBarItem(val name: String, val route: Route, val icon: ComposableLambdaImpl)
