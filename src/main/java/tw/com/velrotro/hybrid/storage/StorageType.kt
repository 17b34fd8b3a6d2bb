/*
 * Lists the backends StorageFactory.from accepts; shared preferences is the only one.
 */
package tw.com.velrotro.hybrid.storage

enum class StorageType {
    SHARED_PREFERENCE
}
