/*
 * Sends a recorded audio file to the API for transcription and returns its result unchanged.
 */
package com.qualevel.neural.ui

import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi

import java.io.File

suspend fun transcribeRecording(api: AtlasApi, recording: File): ApiResult = api.voiceTranscribe(recording)
