/*
 * Runs a CIO HTTP server that reads, appends, replaces, extends and removes strings in a list held
 * in memory, answering through the JSON route wrappers. Handlers share the list and call two local
 * helpers: one checks the id path parameter and one reads the body. Both throw on bad input, and
 * the wrapper turns the exception into the error answer.
 */
package example

import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json
import response.ResponseException
import response.Status
import response.delete
import response.get
import response.patch
import response.post
import response.put

/** Example: serves an in-memory list of strings through the response wrappers. */
fun main() {
    val items = mutableListOf("first")
    // A missing or non-numeric id makes requireNotNull throw IllegalArgumentException. An id
    // outside the list gives 404; with only "first" stored, id 1 gives 404.
    fun RoutingContext.index(): Int {
        val id = requireNotNull(call.parameters["id"]?.toIntOrNull()) { "id is not a number" }
        if (id !in items.indices) throw ResponseException(Status(404, "Not Found"))
        return id
    }
    // An empty body throws, so no empty string is ever stored.
    suspend fun RoutingContext.text() = call.receiveText().ifEmpty { throw IllegalArgumentException("empty body") }

    // A PORT value that is not a number makes toInt throw before the server starts.
    embeddedServer(CIO, port = System.getenv("PORT")?.toInt() ?: 8080) {
        routing {
            get("/items", Json) { items }
            get("/items/{id}", Json) { items[index()] }
            post("/items", Json) { text().also { items.add(it) } }
            put("/items/{id}", Json) { text().also { items[index()] = it } }
            // With "first" stored and body "x", the item becomes "firstx", which is also the
            // answer.
            patch("/items/{id}", Json) { (items[index()] + text()).also { items[index()] = it } }
            // removeAt returns the removed string, so the answer is that string.
            delete("/items/{id}", Json) { items.removeAt(index()) }
        }
    }.start(wait = true)
}
