/*
 * Sorts files by last-modified time, descending, so the newest files come first.
 */
package app.privimex.proot

import java.io.File

class ProcessManagerGetSessionLogEntriesNewestFirstClosure : Comparator<File> {
    override fun compare(
        a: File,
        b: File,
    ) = compareValues(b.lastModified(), a.lastModified())
}
