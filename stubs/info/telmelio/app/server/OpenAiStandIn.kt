/*
 * Stand-in for OpenAI's chat completions endpoint (a language model can't be had here): it knows
 * one API key and refuses others with OpenAI's error shape. Its answer is made from the request
 * itself: the task quoted, then the first sentences of the text.
 */
package info.telmelio.app.server

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject

class OpenAiStandIn(
    @Volatile var apiKey: String = "sk-standin-key",
) {
    fun handle(exchange: HttpExchange) = exchange.use {
        if (it.requestMethod != "POST") return@use it.respondError(405, "method_not_allowed", "POST only")
        if (it.bearerToken() != apiKey) {
            return@use it.respond(
                401,
                JSONObject().put(
                    "error",
                    JSONObject()
                        .put("message", "Incorrect API key provided.")
                        .put("type", "invalid_request_error")
                        .put("code", "invalid_api_key"),
                ),
            )
        }
        val messages = JSONObject(it.requestBody.use { body -> body.readBytes().toString(Charsets.UTF_8) })
            .getJSONArray("messages")
        val byRole = (0 until messages.length()).associate { index ->
            messages.getJSONObject(index).let { message -> message.getString("role") to message.getString("content") }
        }
        val sentences = byRole["user"].orEmpty().split(Regex("(?<=[.!?])\\s+")).filter(String::isNotBlank)
        val answer = "Задание: «${byRole["system"].orEmpty()}»\n${sentences.take(2).joinToString(" ")}"
        it.respond(
            200,
            JSONObject()
                .put("object", "chat.completion")
                .put(
                    "choices",
                    JSONArray().put(
                        JSONObject()
                            .put("index", 0)
                            .put("message", JSONObject().put("role", "assistant").put("content", answer))
                            .put("finish_reason", "stop"),
                    ),
                ),
        )
    }
}
