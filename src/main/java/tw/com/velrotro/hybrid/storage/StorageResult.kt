/*
 * Maps a storage outcome to "1" for success and "0" for failure.
 */
package tw.com.velrotro.hybrid.storage

enum class StorageResult(val result: String) {
    SUCCESS("1"),
    FAILED("0")
}
