/*
 * Wraps Ktor's five HTTP verb route builders so that a handler block only returns a value of type
 * D. That value is encoded with the supplied StringFormat and sent as JSON under the status
 * carried by Successful. Each wrapper follows the same path: it runs the block, encodes res.data,
 * and responds. A ResponseException becomes a Failed body with the exception's own status, and any
 * other throwable becomes a Failed body with code 400. The functions differ only in which Ktor
 * builder registers the route.
 */
package response

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.StringFormat
import kotlinx.serialization.encodeToString
import kotlin.coroutines.cancellation.CancellationException

/**
 * Reified D lets encodeToString find D's serializer at each call site, and block is noinline
 * because it is captured inside the route lambda rather than called directly.
 */
inline fun <reified D> Route.post(path: String, codec: StringFormat, noinline block: suspend RoutingContext.() -> D): Route {
    return post(path) {
        try {
            val res = Successful(block())
            // Only res.data is encoded, so the body carries the handler's value alone while
            // res.status supplies the HTTP code and reason phrase.
            call.respondText(codec.encodeToString(res.data), ContentType.Application.Json, HttpStatusCode(res.status.code, res.status.message))
        } catch (exp: ResponseException) {
            call.respond(codec, Failed(status = exp.status, error = toError(exp)) )
        } catch (err: Throwable) {
            // CancellationException is a Throwable, so without this rethrow a cancelled request
            // would be caught here and answered with a 400 instead of propagating.
            if (err is CancellationException) throw err
            // An exception with a null message gets the text Error, giving Status(code = 400,
            // message = "Error").
            call.respond(codec, Failed(status = Status(code = 400, message = err.message ?: "Error"), error = toError( err ) ))
        }
    }
}

/**
 * Same flow as post, registered for PUT.
 */
inline fun <reified D> Route.put(path: String, codec: StringFormat, noinline block: suspend RoutingContext.() -> D): Route {
    return put(path) {
        try {
            val res = Successful( block() )
            call.respondText( codec.encodeToString( res.data ), ContentType.Application.Json, HttpStatusCode( res.status.code, res.status.message ) )
        } catch ( exp: ResponseException ) {
            call.respond( codec, Failed( status = exp.status, error = toError( exp ) ) )
        } catch ( err: Throwable) {
            if (err is CancellationException) throw err
            call.respond( codec, Failed( status = Status( code = 400, message = err.message ?: "Error" ), error = toError( err ) ))
        }
    }
}

/**
 * Same flow as post, registered for PATCH.
 */
inline fun <reified D> Route.patch(path: String, codec: StringFormat, noinline block: suspend RoutingContext.() -> D): Route {
    return patch(path) {
        try {
            val res = Successful( block() )
            call.respondText( codec.encodeToString( res.data ), ContentType.Application.Json, HttpStatusCode( res.status.code, res.status.message ) )
        } catch ( exp: ResponseException ) {
            call.respond( codec, Failed( status = exp.status, error = toError( exp ) ) )
        } catch ( err: Throwable) {
            if (err is CancellationException) throw err
            call.respond( codec, Failed( status = Status( code = 400, message = err.message ?: "Error" ), error = toError( err ) ))
        }
    }
}

/**
 * Same flow as post, registered for DELETE.
 */
inline fun <reified D> Route.delete(path: String, codec: StringFormat, noinline block: suspend RoutingContext.() -> D): Route {
    return delete(path) {
        try {
            val res = Successful( block() )
            call.respondText( codec.encodeToString( res.data ), ContentType.Application.Json, HttpStatusCode( res.status.code, res.status.message ) )
        } catch ( exp: ResponseException ) {
            call.respond( codec, Failed( status = exp.status, error = toError( exp ) ) )
        } catch (err: Throwable) {
            if (err is CancellationException) throw err
            call.respond( codec, Failed( status = Status( code = 400, message = err.message ?: "Error" ), error = toError( err ) ))
        }
    }
}

/**
 * GET variant with the same encoding and error mapping as post.
 */
inline fun <reified D> Route.get(path: String, codec: StringFormat, noinline block: suspend RoutingContext.() -> D): Route {
    return get(path) {
        try {
            val res = Successful( block() )
            call.respondText( codec.encodeToString( res.data ), ContentType.Application.Json, HttpStatusCode( res.status.code, res.status.message ) )
        } catch (exp: ResponseException) {
            call.respond(codec, Failed(status = exp.status, error = toError(exp)))
        } catch (err: Throwable) {
            if (err is CancellationException) throw err
            call.respond(codec, Failed(status = Status(code = 400, message = err.message ?: "Error"), error = toError(err)))
        }
    }
}
