package website.orderapp.core.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** An action that can be taken on an order. */
data class OrderAction(
    val act: String,
    val label: String,
    val icon: ImageVector,
    val primary: Boolean = false,
    val confirm: String? = null,
    val codePrompt: String? = null,
    val notePrompt: String? = null,
)
