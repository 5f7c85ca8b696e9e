// Stand-in support, not a Firebase class: holds the singletons of the Firebase stand-ins in this
// folder and reads their JSON seed, the file named by the system property "fieldcheck.seed" (none:
// empty). reset() drops every instance, so the next getInstance() starts again from the seed.
package com.google.firebase

import java.io.File
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

internal object StandIns {
    private val instances = HashMap<Class<*>, Any>()

    @Synchronized
    fun <T : Any> instance(type: Class<T>, create: () -> T): T = type.cast(instances.getOrPut(type, create))

    @Synchronized
    fun reset() = instances.clear()

    /** The seed's [key] as maps, lists, Long, Double, String, Boolean and null; {"$timestamp": millis} is a Timestamp. */
    fun seed(key: String): Any? =
        System.getProperty("fieldcheck.seed")?.let { plain(JSONObject(File(it).readText()).opt(key)) }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> if (value.has("\$timestamp")) Timestamp(Date(value.getLong("\$timestamp")))
            else value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        is Int -> value.toLong()
        JSONObject.NULL -> null
        else -> value
    }
}
