/*
 * Immutable snapshot of update progress; defaults describe idle state, and changes come through
 * copy.
 */
package com.telroren.app.updates

import java.io.File

data class UpdateState(
    val checking: Boolean = false,
    val release: ReleaseInfo? = null,
    val progress: Float? = null,
    val ready: File? = null,
    val message: String? = null,
    val lastChecked: Long = 0,
    val installing: Boolean = false,
)
