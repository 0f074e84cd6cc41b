/*
 * Parses a command catalog from JSON into a command list, profiles of strings, per-profile
 * metadata and category strings. Each of the four sections may be absent and then becomes empty.
 */
package com.qualevel.neural.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class DarkmoonCatalog(
    val commands: List<DarkmoonCommand>,
    val profiles: Map<String, List<String>>,
    val profileMeta: Map<String, DarkmoonProfileMeta>,
    val categories: Map<String, String>,
) {
    companion object {
        @Throws(JSONException::class)
        fun from(json: JSONObject): DarkmoonCatalog {
            val commandsArr = json.optJSONArray("commands") ?: JSONArray()
            val commands = buildList {
                for (i in 0 until commandsArr.length()) {
                    // getJSONObject throws JSONException if an element is not an object, failing
                    // the whole parse.
                    add(DarkmoonCommand.from(commandsArr.getJSONObject(i)))
                }
            }
            val profilesObj = json.optJSONObject("profiles") ?: JSONObject()
            val profiles = buildMap {
                val profileKeys = profilesObj.keys()
                while (profileKeys.hasNext()) {
                    val key = profileKeys.next()
                    // A profile whose value is missing or not an array maps to an empty list.
                    val arr = profilesObj.optJSONArray(key) ?: JSONArray()
                    val list = buildList {
                        for (i in 0 until arr.length()) {
                            // optString turns non-string elements into their string form, e.g. 3
                            // becomes "3".
                            add(arr.optString(i))
                        }
                    }
                    put(key, list)
                }
            }
            val metaObj = json.optJSONObject("profile_meta") ?: JSONObject()
            val profileMeta = buildMap {
                val metaKeys = metaObj.keys()
                while (metaKeys.hasNext()) {
                    val key = metaKeys.next()
                    // Each meta entry must be an object or getJSONObject throws; its key is passed
                    // along to the parser.
                    put(key, DarkmoonProfileMeta.from(key, metaObj.getJSONObject(key)))
                }
            }
            val catObj = json.optJSONObject("categories") ?: JSONObject()
            val categories = buildMap {
                val catKeys = catObj.keys()
                while (catKeys.hasNext()) {
                    val key = catKeys.next()
                    // Non-string category values are stored as their string form.
                    put(key, catObj.optString(key))
                }
            }
            return DarkmoonCatalog(commands, profiles, profileMeta, categories)
        }
    }
}
