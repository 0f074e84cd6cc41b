/*
 * Checks the parsers for jobs, run details, installations, the monitoring overview and phone
 * backup status. It covers which entries are dropped, which fields fall back to others, and how
 * out-of-range numbers are clamped.
 */
package com.qualevel.neural.data

import com.qualevel.neural.backup.BackupJson
import com.qualevel.neural.data.jobs.JobJson
import com.qualevel.neural.data.monitoring.MonitoringParser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParserRulesTest {
    @Test
    fun jobsDropBlankIdsAndEstimateProgressFromStatus() {
        // The blank id and the bare number are dropped. state stands in for status, and
        // scheduled_for given as text is parsed as a number.
        val jobs = JobJson.jobs(JSONObject("""{"jobs":[{"id":""},7,{"id":"a","state":"running","scheduled_for":"12.5"}]}"""))
        assertEquals(listOf("a"), jobs.map { it.id })
        assertEquals("running", jobs[0].status)
        // There is no progress field, so progress is estimated from the running status as 0.45.
        assertEquals(0.45f, jobs[0].progress, 0.001f)
        assertEquals(12.5, jobs[0].scheduledFor!!, 0.0)
    }

    @Test
    fun runDetailDerivesItsFlagsFromStatusAndFindsTerminalEvents() {
        val root = JSONObject(
            """{"id":"r1","status":"failed","artifacts":[{"id":"x"}],"events":[
               {"event_type":"status","payload":{"to":"running"}},{"event_type":"status","payload":{"to":"failed"}}]}"""
        )
        val detail = JobJson.detail(root)
        // Failed status makes the run retryable and not cancellable. It reads as a durable run
        // although the JSON has no kind field.
        assertTrue(detail.job.isDurableRun && detail.job.retryable)
        assertFalse(detail.job.cancellable)
        assertEquals(1, detail.job.artifactCount)
        // Of the two status events, only the one moving to failed counts as terminal.
        assertEquals(1, JobJson.terminalEvents(root).size)
    }

    @Test
    fun installationsTakeInstallIdDesiredLockAndUserFallbacks() {
        val rows = InstallationJson.installations(
            JSONObject("""{"items":[{"id":" "},{"install_id":" i1 ","id":"x","locked":false,"desired_locked":true,
               "user":{"email":"a@b.c"},"desired_update_version_code":0}]}""")
        )
        // The item whose id is only a space is dropped.
        assertEquals(1, rows.size)
        // install_id is preferred over id and trimmed.
        assertEquals("i1", rows[0].installId)
        // desired_locked true wins over locked false.
        assertTrue(rows[0].locked)
        assertEquals("a@b.c", rows[0].userName)
        // A desired update version code of 0 reads as null.
        assertNull(rows[0].desiredUpdateVersionCode)
    }

    @Test
    fun overviewClampsProgressReadsNestedGpuAndFailsOnBadJson() {
        // parseOverview takes raw text plus a number and returns a Result instead of throwing.
        val overview = MonitoringParser.parseOverview(
            """{"overall_progress":1.4,"gpu":{"hardware":{"busy_percent":140,"workout":{"running":true}}}}""", 5L
        ).getOrThrow()
        assertEquals(1f, overview.overallProgress)
        // overall_progress 1.4 clamps to 1 and busy_percent 140 clamps to 100. The gpu fields are
        // read from the nested hardware object.
        assertEquals(100, overview.gpu!!.busyPercent)
        assertTrue(overview.gpu!!.workout.running)
        // An array instead of an object gives a failed Result.
        assertTrue(MonitoringParser.parseOverview("[]", 5L).isFailure)
    }

    @Test
    fun backupStatusPrefersNestedQuotaAndSessionFallsBackToId() {
        val status = BackupJson.status(
            JSONObject("""{"quota":{"used_bytes":120,"limit_bytes":100},"used_bytes":1,"files":[{"file_id":"f1"},{"name":"no id"}]}""")
        )
        // The nested quota wins over the top-level used_bytes of 1. The limit of 100 minus 120
        // used clamps at 0.
        assertEquals(0L, status.quota.remainingBytes)
        assertEquals(2, status.fileCount)
        // fileCount counts both entries, but files keeps only the one with an id.
        assertEquals(listOf("f1"), status.files.map { it.id })
        // With no session_id field, the session takes its id from id.
        assertEquals("s1", BackupJson.session(JSONObject("""{"id":"s1","offset":7}""")).id)
        // Text that is not JSON gives an empty source list.
        assertTrue(BackupJson.sources("not json").isEmpty())
    }
}
