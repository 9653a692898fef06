package com.calrivik.library.ui

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/** MaterialTheme in the system's dynamic colours where the API level has them, dark or light as the system is. */
@Composable
fun DynamicTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val context = LocalContext.current
    val colors = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        dark -> darkColorScheme()
        else -> lightColorScheme()
    }
    MaterialTheme(colorScheme = colors, content = content)
}

@Composable
fun IconPause() = Icon(Icons.Default.Pause, "Pause")

@Composable
fun IconPlay() = Icon(Icons.Default.PlayArrow, "Play")

/** A menu item that shows a check mark when it is the selected one. */
@Composable
fun DropdownMenuItem(
    text: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier?,
    selected: Boolean,
    trailingIcon: (@Composable () -> Unit)?,
) = androidx.compose.material3.DropdownMenuItem(
    text, onClick, modifier ?: Modifier,
    leadingIcon = if (selected) ({ Icon(Icons.Default.Check, null) }) else null,
    trailingIcon = trailingIcon,
)
