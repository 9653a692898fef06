package com.calrivik.library.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.scene.DialogSceneStrategy
import androidx.navigation3.ui.NavDisplay
import kotlin.reflect.KClass

/** The routes on screen, last on top, and the results that dialogs hand back to the page beneath. */
class NavBackStack<T : Any>(vararg entries: T) : MutableList<T> by mutableStateListOf(*entries) {
    val results = mutableStateMapOf<String, Any>()
}

/** Makes the entry for one route: obj is the route, result the first entry declared for its class. */
class EntryProviderScope(val obj: Any) {
    var result: NavEntry<*>? = null

    /** A page. */
    inline fun <reified T : Any> entry(noinline content: @Composable (T) -> Unit) = add(T::class, emptyMap(), content)

    /** A dialog over the page beneath it. */
    inline fun <reified T : Any> dialog(noinline content: @Composable (T) -> Unit) =
        add(T::class, DialogSceneStrategy.dialog(), content)

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> add(type: KClass<T>, metadata: Map<String, Any>, content: @Composable (T) -> Unit) {
        if (result == null && type.isInstance(obj)) result = NavEntry(obj as T, metadata = metadata, content = content)
    }
}

/** Shows the top of backStack; back pops it unless onBack is given. */
@Suppress("UNCHECKED_CAST")
@Composable
fun <T : Any> MainNavigation(backStack: NavBackStack<T>, onBack: (() -> Unit)?, builder: EntryProviderScope.() -> Unit) {
    NavDisplay(
        backStack = backStack,
        onBack = { if (onBack != null) onBack() else backStack.removeLastOrNull() },
        sceneStrategies = listOf(DialogSceneStrategy()),
        entryProvider = { route -> EntryProviderScope(route).apply(builder).result!! as NavEntry<T> },
    )
}
