/*
 * The error object in a server error body; type and message are never null.
 */
package io.ionic.liveupdates.data.model.network.response

import kotlinx.serialization.Serializable

@Serializable
data class Error(
    val id: String? = null,
    val detail: String? = null,
    val title: String? = null
) {
    val type: String get() = title.orEmpty()
    val message: String get() = detail.orEmpty()
}
