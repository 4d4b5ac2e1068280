/*
 * Wraps the content in MaterialTheme with its default colour scheme, typography and shapes.
 */
package com.selrilix.game.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The app's Material theme around the activity's content.
 */
@Composable
fun GameTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(content = content)
}
