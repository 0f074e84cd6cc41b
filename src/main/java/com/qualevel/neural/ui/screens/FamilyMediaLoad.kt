/*
 * Fetches family status, media status and a media search for the submitted query concurrently,
 * then returns the three typed results together as one Triple in that order.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.FamilyStatus
import com.qualevel.neural.data.MediaItem
import com.qualevel.neural.data.MediaStatus
import com.qualevel.neural.data.TypedApiResult
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun loadFamilyMedia(
    api: AtlasApi,
    submittedQuery: MutableState<String>,
): Triple<TypedApiResult<FamilyStatus>, TypedApiResult<MediaStatus>, TypedApiResult<List<MediaItem>>> =
    coroutineScope {
        val family = async { api.familyStatus("") }
        val media = async { api.mediaStatus("") }
        val items = async {
            // The query is read when this async body runs, not when the function is called.
            val query = submittedQuery.value
            api.mediaSearch(query, "")
        }
        // Inside coroutineScope, a failure in any request cancels the others and is rethrown from
        // this call.
        Triple(family.await(), media.await(), items.await())
    }
