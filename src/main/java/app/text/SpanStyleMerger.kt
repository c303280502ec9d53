/*
 * Lays one set of span attributes over a base SpanStyle and returns a new style. Each attribute
 * takes the given value when it is specified, and otherwise the base's. Objects count as specified
 * when non-null, font size and letter spacing when SizeUnit.isSpecified holds, and colours when
 * they differ from PackedColor.UNSPECIFIED. Only the foreground weighs both inputs against each
 * other.
 */
package app.text

import androidx.compose.ui.text.PlatformSpanStyle
import drawing.DrawStyleType
import font.FontFamilyType
import font.FontStyleType
import font.FontSynthesisType
import font.FontWeightType
import graphics.BrushType
import graphics.PackedColor
import graphics.ShadowType
import locale.LocaleListType
import style.BaselineShiftType
import style.BrushForeground
import style.GeometricTransformType
import style.SolidForeground
import style.TextDecorationType
import units.SizeUnit

/** Puts another style's given attributes over a base style; unspecified ones keep the base's. */
internal object SpanStyleMerger {
    /**
     * The result is built positionally, so the order of the constructor arguments below must match
     * SpanStyle's parameters.
     */
    fun merge(
        style: SpanStyle,
        color: Long,
        brush: BrushType?,
        alpha: Float,
        fontSize: Long,
        fontWeight: FontWeightType?,
        fontStyle: FontStyleType?,
        fontSynthesis: FontSynthesisType?,
        fontFamily: FontFamilyType?,
        fontFeatureSettings: String?,
        letterSpacing: Long,
        baselineShift: BaselineShiftType?,
        textGeometricTransform: GeometricTransformType?,
        localeList: LocaleListType?,
        background: Long,
        textDecoration: TextDecorationType?,
        shadow: ShadowType?,
        platformStyle: PlatformSpanStyle?,
        drawStyle: DrawStyleType?,
    ): SpanStyle = SpanStyle(
        // The other's brush wins, a base brush is kept against a colour, else the given colour wins.
        when {
            // A NaN alpha counts as unspecified and keeps the base foreground's alpha. For
            // example, a new brush with NaN alpha over a base at 0.5 stays at 0.5.
            brush != null -> BrushForeground(brush, if (alpha.isNaN()) style.foreground.alpha() else alpha)
            // A base brush outranks a new solid colour: a base gradient given a specified red
            // stays the gradient.
            style.foreground.brush() != null -> style.foreground
            // This is reached only when neither side has a brush, so a specified colour replaces
            // the base's solid colour.
            color != PackedColor.UNSPECIFIED -> SolidForeground(color)
            else -> style.foreground
        },
        if (SizeUnit.isSpecified(fontSize)) fontSize else style.fontSize,
        fontWeight ?: style.fontWeight,
        fontStyle ?: style.fontStyle,
        fontSynthesis ?: style.fontSynthesis,
        fontFamily ?: style.fontFamily,
        fontFeatureSettings ?: style.fontFeatureSettings,
        if (SizeUnit.isSpecified(letterSpacing)) letterSpacing else style.letterSpacing,
        baselineShift ?: style.baselineShift,
        textGeometricTransform ?: style.textGeometricTransform,
        localeList ?: style.localeList,
        if (background != PackedColor.UNSPECIFIED) background else style.background,
        textDecoration ?: style.textDecoration,
        shadow ?: style.shadow,
        platformStyle ?: style.platformStyle,
        drawStyle ?: style.drawStyle,
    )
}
