/*
 * Wraps content in a Material 3 light theme that takes its primary and secondary colors from app
 * color resources and sets the listed text styles in one bundled font.
 */
package com.lorvirex.realfeel.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.lorvirex.realfeel.R

private val PlusJakartaSans = FontFamily(Font(R.font.plus_jakarta_sans))

/**
 * Changes only the font family; each Material default size, weight and letter spacing stays as it
 * is.
 */
private fun TextStyle.jakarta() = copy(fontFamily = PlusJakartaSans)

/** The text styles that RealFeelScreen and Material's buttons use, all in Plus Jakarta Sans. */
private val AppTypography = Typography().run {
    // Any style not listed here keeps Material's default font family.
    copy(
        displayLarge = displayLarge.jakarta(),
        titleLarge = titleLarge.jakarta(),
        titleMedium = titleMedium.jakarta(),
        bodyLarge = bodyLarge.jakarta(),
        bodyMedium = bodyMedium.jakarta(),
        labelLarge = labelLarge.jakarta(),
    )
}

@Composable
fun RealFeelTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = colorResource(R.color.purple_500),
            secondary = colorResource(R.color.teal_700),
        ),
        typography = AppTypography,
        content = content,
    )
}
