/*
 * Holds one shared, process-wide set of size limits, timeout, label and JavaScript callback. Other
 * code reads and writes these values only through accessor.
 */
package com.pridalia.dps.mobile.sdk

object SessionState {

    private var maxWidth = 0
    private var maxHeight = 0
    private var timeout = 0L
    private var label = ""
    /**
     * This must be set through setEvaluateJs before anything reads it, because Kotlin throws on
     * access to an unset lateinit.
     */
    private lateinit var evaluateJs: (String) -> Unit
    /**
     * This is the single shared accessor, and every call on it changes the same SessionState
     * fields.
     */
    val accessor = SessionStateAccessor()

    class SessionStateAccessor {
        fun getLabel() = this.run { SessionState.label }
        fun getMaxWidth() = this.run { SessionState.maxWidth }
        fun getMaxHeight() = this.run { SessionState.maxHeight }
        fun setMaxWidth(value: Int) = this.run { SessionState.maxWidth = value }
        fun setMaxHeight(value: Int) = this.run { SessionState.maxHeight = value }
        fun setTimeout(value: Long) = this.run { SessionState.timeout = value }
        fun setEvaluateJs(value: (String) -> Unit) = this.run { SessionState.evaluateJs = value }
    }
}
