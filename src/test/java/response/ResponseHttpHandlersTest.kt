/*
 * Tests the five route wrappers by mounting one handler on "/" for every verb in a test
 * application. The tests expect a returned list to come back as a JSON body with 200 OK. A
 * ResponseException sets the answer's own status, any other throwable gives 400, and cancellation
 * is not turned into an answer. Every verb's response must carry application/json.
 */
package response

import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import kotlinx.serialization.json.Json
import kotlin.coroutines.cancellation.CancellationException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class ResponseHttpHandlersTest {
    private val verbs = listOf(HttpMethod.Get, HttpMethod.Post, HttpMethod.Put, HttpMethod.Patch, HttpMethod.Delete)

    /** Serves block on "/" through each of the five wrappers and checks every verb's answer. */
    private fun serve(block: suspend RoutingContext.() -> List<String>, check: suspend (HttpResponse) -> Unit) = testApplication {
        routing {
            get("/", Json, block)
            post("/", Json, block)
            put("/", Json, block)
            patch("/", Json, block)
            delete("/", Json, block)
        }
        for (verb in verbs) {
            val response = client.request("/") { method = verb }
            // withoutParameters drops a charset so only the bare type is compared. The verb labels
            // the failure.
            assertEquals(ContentType.Application.Json, response.contentType()?.withoutParameters(), "$verb")
            check(response)
        }
    }

    private suspend fun assertFailed(response: HttpResponse, code: Int, message: String, error: ResponseError) {
        // Code and description are compared as one pair, so a mismatch shows both.
        assertEquals(code to message, response.status.value to response.status.description)
        // The body is decoded as a Failed, so status and error must match together.
        assertEquals(Failed(Status(code, message), error), Json.decodeFromString(response.bodyAsText()))
    }

    @Test
    fun handlerValueIsSentAsJsonWithOk() = serve({ listOf("a", "b") }) { response ->
        assertEquals(200 to "OK", response.status.value to response.status.description)
        assertEquals("""["a","b"]""", response.bodyAsText())
    }

    @Test
    fun responseExceptionAnswersWithItsOwnStatus() = serve({ throw ResponseException(Status(404, "Not Found")) }) { response ->
        assertFailed(response, 404, "Not Found", ResponseError("Not Found", "ResponseException"))
    }

    @Test
    fun otherThrowableAnswers400WithItsMessageOrError() {
        serve({ throw IllegalStateException("bad id") }) { response ->
            assertFailed(response, 400, "bad id", ResponseError("bad id", "IllegalStateException"))
        }
        // With no message, the status message is "Error" while the error's message stays null.
        serve({ throw RuntimeException() }) { response ->
            assertFailed(response, 400, "Error", ResponseError(null, "RuntimeException"))
        }
    }

    @Test
    fun cancellationIsRethrownNotAnswered() = testApplication {
        // The handler returns nothing, so get needs an explicit Unit type. The assertion only
        // requires that the status is not the 400 failure answer.
        routing { get<Unit>("/", Json) { throw CancellationException() } }
        assertNotEquals(400, client.request("/").status.value)
    }
}
