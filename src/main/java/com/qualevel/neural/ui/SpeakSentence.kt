/*
 * Queues one sentence for speaking, suspending while the channel cannot accept it.
 */
package com.qualevel.neural.ui

import kotlinx.coroutines.channels.Channel

suspend fun speakSentence(sink: Channel<String>, sentence: String) {
    sink.send(sentence)
}
