package graphics.vectorcache

import android.content.res.Resources

/**
 * Equality compares only theme; the fixed id adds the same constant to every hash.
 */
data class ThemeKey(val theme: Resources.Theme) {
    // The key always refers to one fixed resource id, which still takes part in hashCode and toString.
    override fun hashCode(): Int = theme.hashCode() * 31 + 2131165263.hashCode()

    override fun toString(): String = "Key(theme=$theme, id=2131165263)"
}
