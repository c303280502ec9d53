/*
 * Holds the attributes of one text span and compares, hashes, prints and merges them. The primary
 * constructor takes a ForegroundStyle. Both secondary constructors take a raw color instead. The
 * mask form swaps chosen arguments for their defaults and then delegates to the color form. The
 * color form builds the foreground and always passes drawStyle as null. equals is the conjunction
 * of sameLayoutAttributes and sameDrawAttributes, which split the fields between them. merge
 * unpacks the other style's foreground and hands the combination to SpanStyleMerger.
 */
package app.text

import app.geometry.CommonCalls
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
import style.EmptyForeground
import style.ForegroundStyle
import style.GeometricTransformType
import style.SolidForeground
import style.TextDecorationType
import units.SizeUnit

class SpanStyle(
    val foreground: ForegroundStyle,
    val fontSize: Long,
    val fontWeight: FontWeightType?,
    val fontStyle: FontStyleType?,
    val fontSynthesis: FontSynthesisType?,
    val fontFamily: FontFamilyType?,
    val fontFeatureSettings: String?,
    val letterSpacing: Long,
    val baselineShift: BaselineShiftType?,
    val textGeometricTransform: GeometricTransformType?,
    val localeList: LocaleListType?,
    val background: Long,
    val textDecoration: TextDecorationType?,
    val shadow: ShadowType?,
    val platformStyle: PlatformSpanStyle?,
    val drawStyle: DrawStyleType?,
) {
    /**
     * A color equal to 16L becomes EmptyForeground.INSTANCE, and any other value is wrapped in
     * SolidForeground. The mask constructor also lands here, always with a null platformStyle; for
     * example, mask 0x81 arrives with color PackedColor.UNSPECIFIED and letterSpacing
     * SizeUnit.UNSPECIFIED while every other argument passes through.
     */
    constructor(
        color: Long,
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
    ) : this(
        if (color != 16L) SolidForeground(color) else EmptyForeground.INSTANCE,
        fontSize,
        fontWeight,
        fontStyle,
        fontSynthesis,
        fontFamily,
        fontFeatureSettings,
        letterSpacing,
        baselineShift,
        textGeometricTransform,
        localeList,
        background,
        textDecoration,
        shadow,
        platformStyle,
        null,
    )

    /** Each set bit of [mask] replaces the matching parameter with its default value. */
    constructor(
        color: Long,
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
        mask: Int,
    ) : this(
        if ((mask and 1) != 0) PackedColor.UNSPECIFIED else color,
        if ((mask and 2) != 0) SizeUnit.UNSPECIFIED else fontSize,
        if ((mask and 4) != 0) null else fontWeight,
        if ((mask and 8) != 0) null else fontStyle,
        if ((mask and 0x10) != 0) null else fontSynthesis,
        if ((mask and 0x20) != 0) null else fontFamily,
        if ((mask and 0x40) != 0) null else fontFeatureSettings,
        if ((mask and 0x80) != 0) SizeUnit.UNSPECIFIED else letterSpacing,
        if ((mask and 0x100) != 0) null else baselineShift,
        if ((mask and 0x200) != 0) null else textGeometricTransform,
        if ((mask and 0x400) != 0) null else localeList,
        if ((mask and 0x800) != 0) PackedColor.UNSPECIFIED else background,
        if ((mask and 0x1000) != 0) null else textDecoration,
        if ((mask and 0x2000) != 0) null else shadow,
        null,
    )

    /**
     * Covers every field except foreground, textDecoration, shadow and drawStyle. Sizes are
     * compared with SizeUnit.sameValue and the background with PackedColor.sameValue instead of
     * plain equality.
     */
    fun sameLayoutAttributes(other: SpanStyle): Boolean {
        // Comparing a style with itself skips every field check.
        if (this === other) return true
        // Each check returns false at the first mismatch, so later fields are not compared once
        // one differs.
        if (!SizeUnit.sameValue(fontSize, other.fontSize)) return false
        if (fontWeight != other.fontWeight) return false
        if (fontStyle != other.fontStyle) return false
        if (fontSynthesis != other.fontSynthesis) return false
        if (fontFamily != other.fontFamily) return false
        if (fontFeatureSettings != other.fontFeatureSettings) return false
        if (!SizeUnit.sameValue(letterSpacing, other.letterSpacing)) return false
        if (baselineShift != other.baselineShift) return false
        if (textGeometricTransform != other.textGeometricTransform) return false
        if (localeList != other.localeList) return false
        if (!PackedColor.sameValue(background, other.background)) return false
        if (platformStyle != other.platformStyle) return false
        return true
    }

    /**
     * Compares with plain equality exactly the four fields that sameLayoutAttributes leaves out,
     * so the two methods together cover every field.
     */
    fun sameDrawAttributes(other: SpanStyle): Boolean =
        foreground == other.foreground && textDecoration == other.textDecoration && shadow == other.shadow &&
            drawStyle == other.drawStyle

    /**
     * A null other returns this unchanged. Otherwise every field of other goes to
     * SpanStyleMerger.merge, and the foreground is passed as its color, brush and alpha rather
     * than as one object; how the two styles combine is decided there.
     */
    fun merge(other: SpanStyle?): SpanStyle {
        if (other == null) return this
        val otherForeground = other.foreground
        // The brush may be null, for example when the foreground carries only a color.
        val otherBrush: BrushType? = otherForeground.brush()
        return SpanStyleMerger.merge(
            this,
            otherForeground.color(),
            otherBrush,
            otherForeground.alpha(),
            other.fontSize,
            other.fontWeight,
            other.fontStyle,
            other.fontSynthesis,
            other.fontFamily,
            other.fontFeatureSettings,
            other.letterSpacing,
            other.baselineShift,
            other.textGeometricTransform,
            other.localeList,
            other.background,
            other.textDecoration,
            other.shadow,
            other.platformStyle,
            other.drawStyle,
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SpanStyle) return false
        // Equal only when both halves match, so sizes and background use the same sameValue rules
        // as sameLayoutAttributes.
        return sameLayoutAttributes(other) && sameDrawAttributes(other)
    }

    /**
     * Each step adds one field's hash to the running result and multiplies by 31, and the Long
     * fields go through CommonCalls.mixLong with the same factor. The foreground is hashed through
     * its color, brush and alpha rather than its own hashCode.
     */
    override fun hashCode(): Int {
        val style = foreground
        var result = java.lang.Long.hashCode(style.color()) * 31
        result = (result + (style.brush()?.hashCode() ?: 0)) * 31
        result = (java.lang.Float.hashCode(style.alpha()) + result) * 31
        result = CommonCalls.mixLong(fontSize, result, 31)
        // Weight is used directly as its int value, so a weight of 400 adds 400 before the
        // multiply.
        result = (result + (fontWeight?.weight ?: 0)) * 31
        result = (result + (fontStyle?.let { Integer.hashCode(it.value) } ?: 0)) * 31
        result = (result + (fontSynthesis?.let { Integer.hashCode(it.value) } ?: 0)) * 31
        result = (result + (fontFamily?.hashCode() ?: 0)) * 31
        result = (result + (fontFeatureSettings?.hashCode() ?: 0)) * 31
        result = CommonCalls.mixLong(letterSpacing, result, 31)
        result = (result + (baselineShift?.let { java.lang.Float.hashCode(it.value) } ?: 0)) * 31
        result = (result + (textGeometricTransform?.hashCode() ?: 0)) * 31
        // Only the locales collection is hashed, not the LocaleListType object.
        result = (result + (localeList?.let { it.locales.hashCode() } ?: 0)) * 31
        result = CommonCalls.mixLong(background, result, 31)
        // The decoration's mask int stands in for its hash.
        result = (result + (textDecoration?.mask ?: 0)) * 31
        result = (result + (shadow?.hashCode() ?: 0)) * 31
        result = (result + (platformStyle?.hashCode() ?: 0)) * 31
        // The last field is added without the trailing multiply by 31.
        return result + (drawStyle?.hashCode() ?: 0)
    }

    /**
     * Colors and sizes are written through PackedColor.describe and SizeUnit.describe, and the
     * remaining fields through their own toString.
     */
    override fun toString(): String {
        val builder = StringBuilder("SpanStyle(color=")
        val style = foreground
        builder.append(PackedColor.describe(style.color()))
        builder.append(", brush=")
        builder.append(style.brush())
        builder.append(", alpha=")
        builder.append(style.alpha())
        builder.append(", fontSize=")
        builder.append(SizeUnit.describe(fontSize))
        builder.append(", fontWeight=")
        builder.append(fontWeight)
        builder.append(", fontStyle=")
        builder.append(fontStyle)
        builder.append(", fontSynthesis=")
        builder.append(fontSynthesis)
        builder.append(", fontFamily=")
        builder.append(fontFamily)
        builder.append(", fontFeatureSettings=")
        builder.append(fontFeatureSettings)
        builder.append(", letterSpacing=")
        builder.append(SizeUnit.describe(letterSpacing))
        builder.append(", baselineShift=")
        builder.append(baselineShift)
        builder.append(", textGeometricTransform=")
        builder.append(textGeometricTransform)
        builder.append(", localeList=")
        builder.append(localeList)
        builder.append(", background=")
        // The ", textDecoration=" label is passed into appendColor along with the builder, so the
        // chain below appends textDecoration with no label of its own.
        CommonCalls.appendColor(background, builder, ", textDecoration=")
        return builder.append(textDecoration).append(", shadow=").append(shadow).append(", platformStyle=")
            .append(platformStyle).append(", drawStyle=").append(drawStyle).append(')').toString()
    }
}
