/*
 * Defines a fixed dark palette and rounded corner sizes and applies them to Compose content
 * through MaterialTheme. The color values feed a private Material 3 color scheme, and the theme
 * composable wraps any UI so its components read those colors and shapes.
 */
package com.qualevel.neural.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val AtlasCyan = Color(0xFF44D7FF)
val AtlasCyanContainer = Color(0xFF123445)
val AtlasGreen = Color(0xFF55E6A5)
val AtlasMagenta = Color(0xFFFF5C8A)
val AtlasAmber = Color(0xFFFFB84D)
val AtlasBackground = Color(0xFF03070B)
val AtlasSurface = Color(0xFF071017)
val AtlasSurfaceRaised = Color(0xFF0A1520)
val AtlasSurfaceAlt = Color(0xFF10212D)
val AtlasOutline = Color(0xFF274252)
val AtlasText = Color(0xFFE7F5FF)
val AtlasTextDim = Color(0xFF91AEC0)

/**
 * Surface, container, variant and outline colors are partly transparent and background is fully
 * transparent, so whatever is drawn behind the themed content shows through.
 */
private val AtlasDarkColorScheme = darkColorScheme(
    primary = AtlasCyan,
    onPrimary = Color.Black,
    primaryContainer = AtlasCyanContainer.copy(alpha = 0.72f),
    onPrimaryContainer = AtlasText,
    secondary = AtlasGreen,
    onSecondary = Color.Black,
    tertiary = AtlasAmber,
    error = AtlasMagenta,
    onError = Color.Black,
    background = Color.Transparent,
    onBackground = AtlasText,
    surface = AtlasSurface.copy(alpha = 0.55f),
    onSurface = AtlasText,
    surfaceVariant = AtlasSurfaceAlt.copy(alpha = 0.5f),
    onSurfaceVariant = AtlasTextDim,
    outline = AtlasOutline.copy(alpha = 0.75f)
)

/**
 * Only small, medium and large are set here; any other shape sizes keep the Material 3 defaults.
 */
private val AtlasShapes = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp)
)

@Composable
fun AtlasNeuralTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = AtlasDarkColorScheme,
        typography = MaterialTheme.typography,
        shapes = AtlasShapes,
        content = content
    )
}
