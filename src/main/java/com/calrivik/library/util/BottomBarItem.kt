/*
 * Draws a Material 3 navigation bar whose highlight and taps both use one shared NavBackStack, its
 * only state.
 */
package com.calrivik.library.util

import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * route is matched against stack entries with ==, so it needs sound equality.
 */
data class BottomBarItem<T : Any>(val label: String, val route: T, val icon: @Composable () -> Unit)

/** A bar of items; tapping one leaves the root page with that item's page on top of it. */
@Composable
fun <T : Any> BottomBar(backStack: NavBackStack<T>, items: List<BottomBarItem<T>>) {
    NavigationBar {
        // The topmost stack entry that is any item's route stays lit, so [Home, Search, Detail]
        // lights Search; taps need a non-empty stack.
        items.forEach { item ->
            NavigationBarItem(
                selected = backStack.lastOrNull { route -> items.any { it.route == route } } == item.route,
                onClick = {
                    while (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                    if (backStack[0] != item.route) backStack.add(item.route)
                },
                icon = item.icon,
                label = { Text(item.label) },
            )
        }
    }
}
