/*
 * Talks to the shared places content provider through ContentResolver.call and exposes its list to
 * Compose. sharedPlaceCall runs one provider method on the IO dispatcher. rememberSharedPlaces
 * watches the provider URI, bumps a revision counter on each change, and fetches the "list" again
 * whenever that revision or the context changes.
 */
package com.telroren.app

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

val sharedPlacesUri: Uri = Uri.parse("content://com.spoopymaps.app.sharedplaces")

suspend fun sharedPlaceCall(
    context: Context,
    method: String,
    id: String? = null,
    place: JSONObject? = null,
): Bundle = withContext(Dispatchers.IO) {
    // The place goes over as its JSON text under the "place" extra; with no place the extras stay
    // null.
    val extras = place?.let {
        Bundle().apply {
            putString("place", it.toString())
        }
    }
    // A null reply becomes an IllegalStateException, so callers always get a Bundle or an
    // exception.
    checkNotNull(context.contentResolver.call(sharedPlacesUri, method, id, extras))
}

// Null when the shared places could not be read.
@Composable
fun rememberSharedPlaces(): List<JSONObject>? {
    val context = LocalContext.current
    // Used as a produceState key below, so each increment starts a fresh fetch.
    val revision = remember { mutableIntStateOf(0) }
    DisposableEffect(context) {
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                revision.intValue += 1
            }
        }
        // If registration throws, the list loads once and never refreshes, and disposal skips
        // unregistering.
        val registered = runCatching {
            context.contentResolver.registerContentObserver(sharedPlacesUri, false, observer)
        }.isSuccess
        onDispose {
            if (registered) context.contentResolver.unregisterContentObserver(observer)
        }
    }
    // Starts at null, so callers see null while loading as well as after a failure.
    return produceState<List<JSONObject>?>(null, context, revision.intValue) {
        value = try {
            val response = sharedPlaceCall(context, "list")
            // A missing "places" entry reads as an empty list.
            val array = JSONArray(response.getString("places") ?: "[]")
            List(array.length()) { array.getJSONObject(it) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
    }.value
}
