/*
 * Builds a Storage for a requested StorageType. The only type returns an anonymous object backed
 * by the private SharedPreferences file "storage.factory". post and delete write through an editor
 * and report any thrown exception as false, while get falls back to the caller's default.
 */
package tw.com.velrotro.hybrid.storage

import android.content.Context
import android.content.SharedPreferences

class StorageFactory {
    companion object {
        fun from(context: Context, use: StorageType): Storage {
            return when (use) {
                StorageType.SHARED_PREFERENCE -> object : Storage {
                    // Every instance built here reads and writes the same named file.
                    val storagePreference: SharedPreferences = context.getSharedPreferences("storage.factory", Context.MODE_PRIVATE)
                    override fun post(key: String, value: String): Boolean {
                        return try {
                            // apply queues the disk write in the background, so true means the
                            // edit was accepted, not that it was saved.
                            storagePreference.edit().putString(key, value).apply()
                            true
                        } catch (ignore: Exception) {
                            false
                        }
                    }

                    override fun delete(key: String): Boolean {
                        return try {
                            storagePreference.edit().remove(key).apply()
                            true
                        } catch (ignore: Exception) {
                            false
                        }
                    }

                    override fun get(key: String, defaultValue: String): String {
                        // The elvis guard turns a null from getString into the default, so the
                        // result is never null.
                        return storagePreference.getString(key, defaultValue) ?: defaultValue
                    }
                }
            }
        }
    }
}
