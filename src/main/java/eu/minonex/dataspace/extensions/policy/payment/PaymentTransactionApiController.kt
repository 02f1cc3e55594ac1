/*
 * REST resource at /v3/payment/transactions that validates JSON requests and hands storage,
 * lookup, status changes and removal to the in-memory payment service. Creating a transaction
 * builds the record here before storing it, so callers never choose its id or timestamp. Service
 * results that are null or false become 404 responses, and failed input checks become 400
 * responses, both with an ApiError body.
 */
package eu.minonex.dataspace.extensions.policy.payment

import jakarta.ws.rs.Consumes
import jakarta.ws.rs.DELETE
import jakarta.ws.rs.GET
import jakarta.ws.rs.POST
import jakarta.ws.rs.PUT
import jakarta.ws.rs.Path
import jakarta.ws.rs.PathParam
import jakarta.ws.rs.Produces
import jakarta.ws.rs.core.MediaType
import jakarta.ws.rs.core.Response
import java.math.BigDecimal
import java.time.Instant
import java.util.UUID

@Path("/v3/payment/transactions")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
class PaymentTransactionApiController(
    private val paymentService: InMemoryPaymentVerificationService,
) {

    @POST
    fun createTransaction(request: CreatePaymentTransactionRequest): Response {
        // Checks run in order and return on the first failure, so a request with a blank
        // participantId and a zero amount reports only the participantId message.
        if (request.participantId.isBlank()) return badRequest("participantId must not be empty")
        if (request.assetId.isBlank()) return badRequest("assetId must not be empty")
        // Kotlin's <= on BigDecimal uses compareTo, so 0.00 and negative amounts are rejected
        // alike.
        if (request.amount <= BigDecimal.ZERO) return badRequest("amount must be greater than zero")
        if (request.currency.isBlank()) return badRequest("currency must not be empty")

        // A currency of "eur" is stored as "EUR", and a request without a status starts as
        // PENDING.
        val transaction = PaymentTransaction(
            id = UUID.randomUUID().toString(),
            participantId = request.participantId,
            assetId = request.assetId,
            amount = request.amount,
            currency = request.currency.uppercase(),
            status = request.status ?: PaymentStatus.PENDING,
            createdAt = Instant.now(),
        )
        paymentService.addTransaction(transaction)
        return Response.status(Response.Status.CREATED).entity(transaction).build()
    }

    @GET
    fun getTransactions(): Response {
        return Response.ok(paymentService.getTransactions()).build()
    }

    @GET
    @Path("/{transactionId}")
    fun getTransaction(@PathParam("transactionId") transactionId: String): Response {
        val transaction = paymentService.getTransaction(transactionId)
            ?: return notFound("Transaction '$transactionId' not found")
        return Response.ok(transaction).build()
    }

    @PUT
    @Path("/{transactionId}/status")
    fun updateTransactionStatus(
        @PathParam("transactionId") transactionId: String,
        request: UpdatePaymentStatusRequest,
    ): Response {
        // The service returns the updated transaction, or null for an unknown id, which becomes a
        // 404.
        val updated = paymentService.updateStatus(transactionId, request.status)
            ?: return notFound("Transaction '$transactionId' not found")
        return Response.ok(updated).build()
    }

    @DELETE
    @Path("/{transactionId}")
    fun deleteTransaction(@PathParam("transactionId") transactionId: String): Response {
        val deleted = paymentService.deleteTransaction(transactionId)
        // Deleting an unknown id returns false and gives a 404; a successful delete gives a 204
        // with no body.
        if (!deleted) return notFound("Transaction '$transactionId' not found")
        return Response.noContent().build()
    }

    private fun badRequest(message: String): Response =
        Response.status(Response.Status.BAD_REQUEST).entity(ApiError(message)).build()

    private fun notFound(message: String): Response =
        Response.status(Response.Status.NOT_FOUND).entity(ApiError(message)).build()
}
