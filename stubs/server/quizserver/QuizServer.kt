/*
 * Stand-in for the app's quiz server (its PHP api.php and images/), which can't be had here.
 * It answers every method the app calls, read off the app's own callers (../shared/api.md), with
 * real rules over data that starts from seed.json: users, levels, questions, point rows.
 * Run on its own: see the README. The tests start it in-process on the same port.
 */
package quizserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.util.Base64

class QuizServer(port: Int = PORT, private val dataDir: File = File("stubs/server")) : NanoHTTPD("127.0.0.1", port) {

    private class User(val id: String, var name: String, var email: String, var password: String, var phone: String, var image: String)

    private class PointRow(val userId: String, val levelId: String, val questionId: String, val points: Int)

    private val seed: JsonObject = JsonParser.parseString(File(dataDir, "seed.json").readText()).asJsonObject
    private val users = seed.getAsJsonArray("users").map { it.asJsonObject }.map {
        User(it.str("id"), it.str("name"), it.str("email"), it.str("password"), it.str("phone"), it.str("image"))
    }.toMutableList()
    private val points = mutableListOf<PointRow>()
    private val openLevels = mutableSetOf<Pair<String, String>>()
    private val uploads = mutableMapOf<String, ByteArray>()

    override fun serve(session: IHTTPSession): Response = synchronized(this) {
        val base = "http://${session.headers["host"]}$ROOT"
        when {
            session.uri == ROOT + "api.php" && session.method == Method.POST -> api(session, base)
            session.uri.startsWith(ROOT + "images/") -> image(session.uri.substringAfterLast('/'))
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
        }
    }

    private fun api(session: IHTTPSession, base: String): Response {
        val files = HashMap<String, String>()
        session.parseBody(files)
        // NanoHTTPD keeps a multipart field that names its Content-Type (as loopj's do) as a file.
        val data = session.parameters["data"]?.firstOrNull() ?: files["data"]?.let { File(it).readText() }
            ?: return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "No data")
        val request = JsonParser.parseString(String(Base64.getDecoder().decode(data))).asJsonObject
        val reply = call(request, files["user_pro_image"]?.let { File(it) }, base)
        return newFixedLengthResponse(Response.Status.OK, "application/json", Gson().toJson(reply))
    }

    private fun call(request: JsonObject, upload: File?, base: String): JsonObject {
        val userId = request.str("user_id")
        return when (request.str("method_name")) {
            "get_app_details" -> quizApp(seed.getAsJsonObject("app"))
            "user_login" -> {
                val user = users.find { it.email == request.str("email") && it.password == request.str("password") }
                if (user == null) quizApp(message(0, "Email or password is wrong"))
                else quizApp(json("success" to 1, "user_id" to user.id, "name" to user.name, "user_pro_image" to picture(user, base)))
            }
            "user_data" -> JsonObject().apply {
                add(ARRAY, json(
                    "Level" to array(openLevels.filter { it.first == userId }.map { json("level_id" to it.second) }),
                    "Question" to array(points.filter { it.userId == userId }.map {
                        json("level_id" to it.levelId, "question_id" to it.questionId, "points" to it.points.toString())
                    })
                ))
            }
            "user_register" -> {
                val email = request.str("email")
                if (users.any { it.email.equals(email, true) }) quizApp(message(0, "Email address already used"))
                else {
                    val id = ((users.maxOfOrNull { it.id.toInt() } ?: 0) + 1).toString()
                    users += User(id, request.str("name"), email, request.str("password"), request.str("phone"), "")
                    quizApp(message(1, "Registration successful"))
                }
            }
            "forgot_pass" -> {
                if (users.any { it.email.equals(request.str("user_email"), true) }) quizApp(message(1, "Password sent to your email"))
                else quizApp(message(0, "Email address not found"))
            }
            "get_level_list" -> JsonObject().apply {
                add(ARRAY, array(seed.getAsJsonArray("levels").map { it.asJsonObject }.map { level ->
                    level.deepCopy().apply { addProperty("total_questions", questions(level.str("id")).size) }
                }))
            }
            "questions_list_by_cat_id" -> JsonObject().apply { add(ARRAY, array(questions(request.str("level_id")))) }
            "question_solved" -> {
                points += PointRow(userId, request.str("user_level_id"), request.str("user_question_id"), request.get("point").asInt)
                quizApp(json("msg" to "Point saved"))
            }
            "level_solved" -> {
                openLevels += userId to request.str("user_level_id")
                points += PointRow(userId, request.str("user_level_id"), "LU", request.get("point").asInt)
                quizApp(json("msg" to "Level opened"))
            }
            "user_leader_board" -> {
                val ranked = users.sortedByDescending { user -> total(user.id) }
                fun row(user: User) = json(
                    "no" to (ranked.indexOf(user) + 1).toString(), "name" to user.name,
                    "user_points" to total(user.id).toString(), "profile_img" to picture(user, base)
                )
                (users.find { it.id == userId }?.let { row(it) } ?: JsonObject()).apply { add(ARRAY, array(ranked.map { row(it) })) }
            }
            "user_profile" -> {
                val user = users.find { it.id == request.str("id") }
                JsonObject().apply {
                    add(ARRAY, array(listOfNotNull(user).map {
                        json("name" to it.name, "email" to it.email, "phone" to it.phone, "user_pro_image" to picture(it, base))
                    }))
                }
            }
            "user_profile_update" -> {
                val user = users.find { it.id == userId }
                val email = request.str("email")
                if (user == null || users.any { it !== user && it.email.equals(email, true) }) {
                    quizApp(message(0, "Email address already used").apply { addProperty("user_pro_image", user?.let { picture(it, base) } ?: "") })
                } else {
                    user.name = request.str("name")
                    user.email = email
                    user.phone = request.str("phone")
                    if (request.str("password").isNotEmpty()) user.password = request.str("password")
                    if (upload != null) {
                        user.image = "user_${user.id}_${uploads.size + 1}.jpg"
                        uploads[user.image] = upload.readBytes()
                    }
                    quizApp(message(1, "Profile updated").apply { addProperty("user_pro_image", picture(user, base)) })
                }
            }
            "reset_user_data" -> {
                points.removeAll { it.userId == userId }
                openLevels.removeAll { it.first == userId }
                quizApp(json("msg" to "Data reset"))
            }
            "get_spinner_blocks" -> JsonObject().apply { add(ARRAY, seed.getAsJsonArray("spinner_blocks")) }
            else -> quizApp(message(0, "Unknown method"))
        }
    }

    private fun image(name: String): Response {
        val bytes = uploads[name] ?: File(dataDir, "images/$name").takeIf { it.isFile }?.readBytes()
            ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
        val mime = if (name.endsWith(".png")) "image/png" else "image/jpeg"
        return newFixedLengthResponse(Response.Status.OK, mime, bytes.inputStream(), bytes.size.toLong())
    }

    private fun questions(levelId: String) = seed.getAsJsonArray("questions").map { it.asJsonObject }
        .filter { it.str("level_id") == levelId }.sortedBy { it.str("question_order").toInt() }

    private fun total(userId: String) = points.filter { it.userId == userId }.sumOf { it.points }

    private fun picture(user: User, base: String) = base + "images/" + user.image.ifEmpty { DEFAULT_PICTURE }

    private fun message(success: Int, msg: String) = json("success" to success, "msg" to msg)

    private fun quizApp(element: JsonObject) = JsonObject().apply { add(ARRAY, array(listOf(element))) }

    private fun array(elements: List<JsonElement>) = JsonArray().apply { elements.forEach { add(it) } }

    private fun json(vararg fields: Pair<String, Any>) = JsonObject().apply {
        for ((key, value) in fields) when (value) {
            is JsonElement -> add(key, value)
            is Number -> addProperty(key, value)
            else -> addProperty(key, value.toString())
        }
    }

    private fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""

    companion object {
        const val PORT = 8787
        const val ROOT = "/for-android-app/"
        private const val ARRAY = "QUIZ_APP"
        private const val DEFAULT_PICTURE = "user.png"

        @JvmStatic
        fun main(args: Array<String>) {
            QuizServer().start(SOCKET_READ_TIMEOUT, false)
            println("Quiz server at http://127.0.0.1:$PORT$ROOT")
            Thread.currentThread().join()
        }
    }
}
