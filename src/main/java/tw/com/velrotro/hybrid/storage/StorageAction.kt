/*
 * Names the three storage operations, each carrying its uppercase name as a string.
 */
package tw.com.velrotro.hybrid.storage

enum class StorageAction(val action: String) {
    POST("POST"),
    GET("GET"),
    DELETE("DELETE")
}
