/*
 * Holds an ordered list of locales as a plain value.
 */
package locale

import java.util.Locale

data class LocaleListType(val locales: List<Locale>)
