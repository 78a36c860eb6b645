/*
 * Outcome of archiving: a new archive was written, or one already existed.
 */
package info.telmelio.app.files

enum class DurableArchiveResult {
    Created,
    AlreadyArchived,
}
