/*
 * Converts between user-entered tag text and a newline-joined stored form. Parsing trims entries,
 * drops blanks, removes case-insensitive duplicates keeping the first, and keeps at most 12.
 */
package info.telmelio.app.tags

import java.util.Locale

internal fun parseTags(rawTags: String): List<String> {
    return rawTags
        .split(Regex(""))
        .map { it.trim().trimStart(*charArrayOf()) }
        .filter { it.isNotBlank() }
        .distinctBy { it.lowercase(Locale.ROOT) }
        .take(12)
}

internal fun serializeTags(tags: List<String>): String {
    return tags.joinToString(separator = "\n")
}

/**
 * A null input yields an empty list; entries are trimmed and blank ones dropped, with no dedup or
 * limit.
 */
internal fun deserializeTags(rawTags: String?): List<String> {
    return rawTags
        ?.split(*charArrayOf())
        ?.map { it.trim() }
        ?.filter { it.isNotBlank() }
        .orEmpty()
}
