package com.example.aiapp

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.example.wgapplink.ServerSettings
import java.io.IOException
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** The server refused a call or could not be reached; [message] says why. */
class ApiException(message: String) : Exception(message)

/** What the server says of one session. */
data class SessionSummary(
    val id: String,
    val title: String,
    val status: String,
    val setup: String,
    val setupName: String,
    val provider: String,
    val cwd: String?,
    val model: String,
    val permissionMode: String?,
    val contextTokens: Long?,
    val takesEffort: Boolean,
    val effort: String?,
)

/** What the server says of one subagent of a session. */
data class SubagentSummary(val id: String, val title: String, val status: String)

/** Where the files screen is to open. */
data class FilesTarget(val setup: String, val setupName: String, val cwd: String)

/** Content handed in by Android's share sheet. */
data class ShareRequest(val text: String?, val uris: List<Uri>)

fun parseSummary(o: JSONObject) = SessionSummary(
    o.getString("id"), o.optString("title"), o.optString("status"), o.optString("setup"), o.optString("setupName"),
    o.optString("provider"), o.str("cwd"), o.optString("model"), o.str("permissionMode"),
    o.long("contextTokens"), o.optBoolean("takesEffort"), o.str("effort"),
)

fun fetchSessions(settings: ServerSettings): List<SessionSummary> {
    val list = settings.call("GET", "/sessions").getJSONArray("sessions")
    return List(list.length()) { parseSummary(list.getJSONObject(it)) }
}

fun fetchSession(settings: ServerSettings, sessionId: String) = parseSummary(settings.call("GET", "/sessions/$sessionId"))

fun fetchSubagent(settings: ServerSettings, sessionId: String, subagentId: String): SubagentSummary {
    val o = settings.call("GET", "/sessions/$sessionId/subagents/$subagentId")
    return SubagentSummary(o.getString("id"), o.optString("title"), o.optString("status"))
}

fun sendMessage(settings: ServerSettings, sessionId: String, text: String, attachments: List<String>) {
    settings.call(
        "POST", "/sessions/$sessionId/messages",
        JSONObject().put("text", text).put("attachments", JSONArray(attachments)),
    )
}

fun runCommand(settings: ServerSettings, sessionId: String, text: String) {
    settings.call("POST", "/sessions/$sessionId/commands", JSONObject().put("text", text))
}

fun takeBackQueued(settings: ServerSettings, sessionId: String, messageId: String) {
    settings.call("DELETE", "/sessions/$sessionId/queue/$messageId")
}

fun answerQuestion(settings: ServerSettings, sessionId: String, questionId: String, answers: List<String>) {
    settings.call(
        "POST", "/sessions/$sessionId/answers",
        JSONObject().put("questionId", questionId).put("answers", JSONArray(answers)),
    )
}

fun renameSession(settings: ServerSettings, sessionId: String, title: String) {
    settings.call("POST", "/sessions/$sessionId/title", JSONObject().put("title", title))
}

fun setSessionEffort(settings: ServerSettings, sessionId: String, effort: String) {
    settings.call("POST", "/sessions/$sessionId/effort", JSONObject().put("effort", effort))
}

/** The models that the session's setup offers. */
fun fetchModels(settings: ServerSettings, summary: SessionSummary): List<String> =
    settings.call("GET", "/setups/${summary.setup}/models").getJSONArray("models").let { a -> List(a.length()) { a.getString(it) } }

/** The bytes of a file the session points at: an image ref or an attachment id. */
fun fetchFile(settings: ServerSettings, sessionId: String, ref: String): ByteArray =
    settings.request("GET", "/sessions/$sessionId/files?ref=" + URLEncoder.encode(ref, "UTF-8"))

/** Uploads the picked file to the server for the next message and returns its attachment id. */
fun stageAttachment(context: Context, settings: ServerSettings, summary: SessionSummary, uri: Uri): String {
    val resolver = context.contentResolver
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    } ?: uri.lastPathSegment ?: "file"
    val bytes = try {
        resolver.openInputStream(uri)?.use { it.readBytes() }
    } catch (e: IOException) {
        null
    } ?: throw ApiException("can't read $name")
    val answer = settings.request(
        "POST", "/sessions/${summary.id}/attachments", bytes, resolver.getType(uri) ?: "application/octet-stream",
        mapOf("X-Filename" to Uri.encode(name)),
    )
    return JSONObject(String(answer, Charsets.UTF_8)).getString("id")
}

private fun drafts(context: Context) = context.getSharedPreferences("drafts", Context.MODE_PRIVATE)

/** The composer text last saved for the session, or "". */
fun loadDraft(context: Context, sessionId: String): String = drafts(context).getString(sessionId, "") ?: ""

fun saveDraft(context: Context, sessionId: String, text: String) {
    drafts(context).edit().putString(sessionId, text).apply()
}

/** Records on the device when the session was last read. */
fun markRead(context: Context, summary: SessionSummary) {
    context.getSharedPreferences("read", Context.MODE_PRIVATE).edit()
        .putLong(summary.id, System.currentTimeMillis()).apply()
}
