/*
 * Contract for string key-value storage; post and delete report success as a Boolean.
 */
package tw.com.velrotro.hybrid.storage

interface Storage {
    fun post(key: String, value: String): Boolean
    fun get(key: String, defaultValue: String = ""): String
    fun delete(key: String): Boolean
}
