package com.belvetec.ang.dto

/**
 * Events of a latency run: progress text, one server's delay, and the final status.
 */
sealed class RealPingEvent {
    data class Progress(val text: String) : RealPingEvent()
    data class Result(val guid: String, val delayMillis: Long) : RealPingEvent()
    data class Finish(val status: String) : RealPingEvent()
}
