package com.qualevel.neural.ui.theme

import androidx.compose.ui.graphics.Color

// Lower-case names that the screens import, joined to the colours of Theme.kt and AtlasParticleBackground.kt.
val atlasCyan: Color get() = AtlasCyan
val atlasCyanContainer: Color get() = AtlasCyanContainer
val atlasGreen: Color get() = AtlasGreen
val atlasPrimary: Color get() = AtlasCyan
val atlasSurface: Color get() = AtlasSurface
val atlasSurface2: Color get() = AtlasSurfaceAlt
val atlasStroke: Color get() = AtlasOutline
val atlasText: Color get() = AtlasText
val atlasTextDim: Color get() = AtlasTextDim
val atlasGlass: Color get() = AtlasGlass
val atlasGlassBar: Color get() = AtlasGlassBar
