/*
 * Stand-in for the sibling app's shared-places ContentProvider (authority
 * com.spoopymaps.app.sharedplaces). It keeps the places in memory and answers the call methods the
 * app uses: "list" (Bundle "places" = JSON array text), "save" (the "place" extra's JSON, inserted
 * or replaced by id; a missing id is assigned) and "delete" (by id, Bundle "deleted"). Every change
 * notifies observers of content://com.spoopymaps.app.sharedplaces.
 */
package com.telroren.standin

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

class SharedPlacesProvider : ContentProvider() {
    private val places = mutableListOf<JSONObject>()
    private var nextId = 1

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = synchronized(places) {
        when (method) {
            "list" -> Bundle().apply { putString("places", JSONArray(places).toString()) }
            "save" -> {
                val place = JSONObject(extras?.getString("place") ?: return null)
                val id = arg ?: place.optString("id").ifBlank { "p${nextId++}" }
                place.put("id", id)
                val index = places.indexOfFirst { it.getString("id") == id }
                if (index >= 0) places[index] = place else places += place
                changed()
                Bundle().apply { putString("id", id) }
            }
            "delete" -> Bundle().apply { putBoolean("deleted", places.removeAll { it.getString("id") == arg }.also { if (it) changed() }) }
            else -> null
        }
    }

    private fun changed() = context!!.contentResolver.notifyChange(Uri.parse("content://com.spoopymaps.app.sharedplaces"), null)

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
