/*
 * Exercises building and sending reports under Robolectric, waiting on the main looper for each
 * asynchronous answer. One test follows a preview and two manual sends into the reports directory,
 * then blocks that directory. The other tests check the result texts and the hand-written JSON
 * facts.
 */
package rs.rallavio

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ReportsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Packs sendManual's two-argument callback into one pair, so awaitOnMain can wait for it.
     */
    private fun send(description: String) = awaitOnMain<Pair<String, Boolean>> { answer ->
        Reports.sendManual(app, "Sound", description, "Quest", "Hero") { text, sent -> answer(text to sent) }
    }

    @Test
    fun aPreviewAndSentReportsGoThroughTheCoreIntoTheReportsDirectory() {
        val lines = awaitOnMain<List<Pair<String, String>>> { Reports.preview(app, "Sound", "Quest", it) }.toMap()
        assertEquals("Sound", lines["Reason"])
        assertEquals("Quest", lines["Game"])
        assertEquals("Quest", JSONObject(lines["Facts"]!!).getString("game"))

        // Sends are numbered in sequence from 1. Number 1 is stored as report-1.json, which is
        // read back below.
        assertEquals("Report sent, number 1." to true, send("No music"))
        assertEquals("Report sent, number 2." to true, send("Still none"))
        val report = JSONObject(File(CrashReport.reportsDir(app), "report-1.json").readText())
        assertEquals("No music", report.getString("description"))
        assertEquals("Hero", report.getString("character"))
        assertEquals("Quest", report.getJSONObject("facts").getString("game"))

        // Where the report can't be stored, it isn't sent.
        val reports = CrashReport.reportsDir(app)
        reports.deleteRecursively()
        // A plain file in the directory's place is what makes storing fail.
        reports.writeText("a file where the directory should be")
        assertEquals(app.getString(R.string.report_failed) to false, send("No music"))
    }

    @Test
    fun everySendResultHasItsText() {
        val texts = mapOf(
            Long.MAX_VALUE to R.string.report_sent_plain,
            -2L to R.string.report_network,
            -3L to R.string.report_wait,
            -4L to R.string.report_busy,
            -5L to R.string.report_rejected,
            0L to R.string.report_failed,
        )
        texts.forEach { (result, text) -> assertEquals(app.getString(text), Reports.resultText(app, result)) }
        // Long.MAX_VALUE gets the plain sent text, while a number such as 42 is written into the
        // message.
        assertEquals("Report sent, number 42.", Reports.resultText(app, 42))
    }

    @Test
    fun reportFactsLeaveOutUnknownsAndEscapeText() {
        val facts = ReportFacts.obj("game" to "a \"b\"\n", "gone" to null, "tablet" to false, "n" to 2)
        assertEquals("""{"game":"a \"b\"\u000a","tablet":false,"n":2}""", facts)
        assertTrue(JSONObject(ReportFacts.json(app, null)).run { !has("game") && getInt("api_level") == 35 })
    }
}
