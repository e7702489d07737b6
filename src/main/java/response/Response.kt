/*
 * Defines the shapes of JSON answers. Successful wraps a handler value with a status that defaults
 * to 200 OK. Failed pairs a status with an error that toError builds from a throwable.
 * ApplicationCall.respond encodes a Failed with the given codec and uses its status as the HTTP
 * status line.
 */
package response

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import kotlinx.serialization.Serializable
import kotlinx.serialization.StringFormat
import kotlinx.serialization.encodeToString

@Serializable
data class Status(val code: Int, val message: String)

data class Successful<D>(val data: D, val status: Status = Status(code = 200, message = "OK"))

/** The error part of a Failed answer: the exception's message and the name of its class. */
@Serializable
data class ResponseError(val message: String?, val type: String?)

@Serializable
data class Failed(val status: Status, val error: ResponseError)

/** Thrown by a handler to answer with its own status instead of 400. */
class ResponseException(val status: Status) : Exception(status.message)

/**
 * simpleName is null for anonymous classes. IllegalStateException("bad id") gives
 * ResponseError("bad id", "IllegalStateException").
 */
fun toError(err: Throwable): ResponseError = ResponseError(message = err.message, type = err::class.simpleName)

suspend fun ApplicationCall.respond(codec: StringFormat, failed: Failed) {
    /**
     * The content type is always application/json, whatever format the codec writes.
     */
    respondText(codec.encodeToString(failed), ContentType.Application.Json, HttpStatusCode(failed.status.code, failed.status.message))
}
