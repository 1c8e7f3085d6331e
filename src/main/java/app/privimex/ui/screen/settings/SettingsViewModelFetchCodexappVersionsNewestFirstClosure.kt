/*
 * Folds each version string into one Long and compares those, so sorting with it puts higher
 * versions first.
 */
package app.privimex.ui.screen.settings

// Orders "major.minor.patch" strings newest first; missing or non-numeric parts count as 0.
class SettingsViewModelFetchCodexappVersionsNewestFirstClosure : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        fun parseVersion(v: String): Long {
            val parts = v.split(".").map { it.toIntOrNull() ?: 0 }
            // For example, "2.3.4" becomes 2*1000000 + 3*1000 + 4 = 2003004.
            return (parts.getOrElse(0) { 0 }.toLong() * 1000000) +
                (parts.getOrElse(1) { 0 }.toLong() * 1000) +
                parts.getOrElse(2) { 0 }.toLong()
        }
        // Passing b before a reverses the natural order.
        return compareValues(parseVersion(b), parseVersion(a))
    }
}
