/*
 * Boots a connector from the test classpath, which finds the extension through its ServiceLoader
 * registration, and runs each job through it: the start, the transactions API on the management
 * context, the Payment.amount constraint and the call to the time API.
 */
package eu.minonex.dataspace.extensions.policy.payment

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.net.URL
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger

import org.eclipse.edc.connector.controlplane.contract.spi.policy.ContractNegotiationPolicyContext
import org.eclipse.edc.junit.extensions.EmbeddedRuntime
import org.eclipse.edc.junit.extensions.RuntimeExtension
import org.eclipse.edc.junit.extensions.RuntimePerClassExtension
import org.eclipse.edc.participant.spi.ParticipantAgent
import org.eclipse.edc.policy.engine.spi.PolicyEngine
import org.eclipse.edc.policy.engine.spi.RuleBindingRegistry
import org.eclipse.edc.policy.model.Action
import org.eclipse.edc.policy.model.AtomicConstraint
import org.eclipse.edc.policy.model.LiteralExpression
import org.eclipse.edc.policy.model.Operator
import org.eclipse.edc.policy.model.Permission
import org.eclipse.edc.policy.model.Policy
import org.eclipse.edc.spi.monitor.Monitor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.RegisterExtension

class PaymentPolicyExtensionTest {
    companion object {
        private const val API_KEY = "test-key"
        /**
         * The management port is kept in a field because call() builds its request URLs from it;
         * the other ports are only handed to the runtime configuration.
         */
        private val managementPort = freePort()
        /**
         * Only the /api/now handler increments this counter, and the time service test also calls
         * /api/now. Tests therefore compare the counter before and after their own calls and never
         * check an absolute value.
         */
        private val timeCalls = AtomicInteger()

        // A throwaway time API: /api/now answers 200 with the clock's time, /down answers 503.
        private val timeServer = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            // This handler counts and answers every request to this path, whatever the HTTP
            // method.
            createContext("/api/now") { exchange ->
                timeCalls.incrementAndGet()
                // Instant.toString yields ISO-8601 in UTC, which Instant.parse in the time service
                // test reads back.
                val body = """{"utc_iso":"${Instant.now()}"}""".toByteArray()
                // The declared length is the byte count of the encoded body, so it matches what is
                // written next.
                exchange.sendResponseHeaders(200, body.size.toLong())
                // Closing the response stream through use also ends the exchange.
                exchange.responseBody.use { it.write(body) }
            }
            createContext("/down") { exchange ->
                exchange.sendResponseHeaders(503, -1)
                exchange.close()
            }
            start()
        }
        /**
         * This is read only after the server has bound port 0, because the real port is known only
         * then. Companion initializers run in textual order, so this value exists before the
         * runtime configuration below refers to it.
         */
        private val timeUrl = "http://localhost:${timeServer.address.port}"

        @JvmField
        @RegisterExtension
        val runtime: RuntimeExtension = RuntimePerClassExtension(EmbeddedRuntime("provider", arrayOf<URL>()))
            .setConfiguration(
                mapOf(
                    "edc.participant.id" to "provider",
                    "web.http.port" to "${freePort()}",
                    "web.http.path" to "/api",
                    "web.http.management.port" to "$managementPort",
                    "web.http.management.path" to "/management",
                    "web.http.protocol.port" to "${freePort()}",
                    "web.http.protocol.path" to "/protocol",
                    "web.http.control.port" to "${freePort()}",
                    "web.http.control.path" to "/control",
                    "web.http.version.port" to "${freePort()}",
                    "web.http.version.path" to "/version",
                    "edc.dsp.callback.address" to "http://localhost/protocol",
                    "web.http.management.auth.type" to "tokenbased",
                    "web.http.management.auth.key" to API_KEY,
                    PaymentPolicyExtension.TIME_API_URL_SETTING to "$timeUrl/api/now",
                )
            )

        /**
         * Port 0 lets the OS choose a free port, and use closes the socket at once so the runtime
         * can bind that port.
         */
        private fun freePort() = ServerSocket(0).use { it.localPort }
    }

    private val httpClient = HttpClient.newHttpClient()
    private val mapper = ObjectMapper()

    @Test
    fun `the runtime loads and initializes the extension`(ruleBindingRegistry: RuleBindingRegistry) {
        assertTrue(
            ruleBindingRegistry.isInScope(
                PaymentAmountFunction.PAYMENT_AMOUNT_KEY,
                ContractNegotiationPolicyContext.NEGOTIATION_SCOPE
            )
        )
    }

    @Test
    fun `the transactions API creates, lists, reads, updates and deletes`() {
        // The currency is sent in lowercase and no status is given. The assertions below show that
        // the currency comes back uppercased and that the status defaults to PENDING.
        val created = call("POST", "", """{"participantId":"api","assetId":"asset-1","amount":12.5,"currency":"chf"}""")
        assertEquals(201, created.statusCode())
        val transaction = mapper.readTree(created.body())
        assertEquals("CHF", transaction["currency"].asText())
        assertEquals("PENDING", transaction["status"].asText())
        val id = transaction["id"].asText()

        // A participantId holding only a space is rejected, so the emptiness check ignores
        // whitespace.
        val blank = call("POST", "", """{"participantId":" ","assetId":"asset-1","amount":1,"currency":"chf"}""")
        assertEquals(400, blank.statusCode())
        assertEquals("participantId must not be empty", mapper.readTree(blank.body())["message"].asText())
        // An amount of 0 is refused; only the error message is checked here, not the status code.
        val zero = call("POST", "", """{"participantId":"api","assetId":"asset-1","amount":0,"currency":"chf"}""")
        assertEquals("amount must be greater than zero", mapper.readTree(zero.body())["message"].asText())

        assertTrue(mapper.readTree(call("GET", "").body()).any { it["id"].asText() == id })
        assertEquals(id, mapper.readTree(call("GET", "/$id").body())["id"].asText())
        assertEquals(404, call("GET", "/unknown").statusCode())

        val updated = call("PUT", "/$id/status", """{"status":"SETTLED"}""")
        assertEquals("SETTLED", mapper.readTree(updated.body())["status"].asText())
        assertEquals(404, call("PUT", "/unknown/status", """{"status":"SETTLED"}""").statusCode())

        // A second DELETE of the same id answers 404 rather than 204, so deleting is not
        // repeatable.
        assertEquals(204, call("DELETE", "/$id").statusCode())
        assertEquals(404, call("GET", "/$id").statusCode())
        assertEquals(404, call("DELETE", "/$id").statusCode())
    }

    @Test
    fun `Payment amount passes with a settled CHF payment that covers it, after calling the time API`(
        policyEngine: PolicyEngine,
    ) {
        // The status is set when the payment is created, so no separate update is needed before
        // evaluating.
        pay("covered", "25", "chf", "SETTLED")
        val callsBefore = timeCalls.get()

        // The required amount is given once as the string "10" and once as the number 25. Both
        // pass: 25 paid covers both, and equality counts as covered under GEQ.
        assertNull(evaluate(policyEngine, "covered", Operator.GEQ, "10"))
        assertNull(evaluate(policyEngine, "covered", Operator.GEQ, 25))
        // Each of the two evaluations calls the time API exactly once, giving the increase of 2.
        assertEquals(callsBefore + 2, timeCalls.get())
    }

    @Test
    fun `Payment amount fails with a reported problem otherwise`(policyEngine: PolicyEngine) {
        // Each payment misses one condition: the first is not settled, the second is below the
        // required 10, and the third is in EUR. All three yield the same problem message.
        pay("pending", "25", "CHF", "PENDING")
        pay("small", "5", "CHF", "SETTLED")
        pay("euro", "25", "EUR", "SETTLED")

        val noPayment = listOf("No matching settled payment found")
        assertEquals(noPayment, evaluate(policyEngine, "pending", Operator.GEQ, "10"))
        assertEquals(noPayment, evaluate(policyEngine, "small", Operator.GEQ, "10"))
        assertEquals(noPayment, evaluate(policyEngine, "euro", Operator.GEQ, "10"))
        // LEQ is rejected by its operator alone, whatever the amounts are.
        assertEquals(listOf("Payment.amount only supports operator gteq"), evaluate(policyEngine, "small", Operator.LEQ, "1"))
        assertEquals(listOf("Could not parse payment amount 'ten'"), evaluate(policyEngine, "small", Operator.GEQ, "ten"))
    }

    @Test
    fun `the time service reads utc_iso and rejects a non-2xx answer`(monitor: Monitor) {
        // The service is built directly here instead of being taken from the runtime, so the /down
        // URL can be used as well.
        val timestamp = ExternalTimeService(monitor, "$timeUrl/api/now").getExternalTime()
        // The 60-second window tolerates clock differences and delay between the server answering
        // and this check.
        assertTrue(Instant.parse(timestamp).isAfter(Instant.now().minusSeconds(60)))
        // The 503 from /down is surfaced as an IllegalStateException rather than as a returned
        // value.
        assertThrows(IllegalStateException::class.java) {
            ExternalTimeService(monitor, "$timeUrl/down").getExternalTime()
        }
    }

    private fun call(method: String, path: String, json: String? = null): HttpResponse<String> {
        // Without JSON the request carries no body, but the Content-Type header is still sent.
        val body = json?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody()
        val request = HttpRequest.newBuilder()
            .uri(URI.create("http://localhost:$managementPort/management/v3/payment/transactions$path"))
            .header("X-Api-Key", API_KEY)
            .header("Content-Type", "application/json")
            .method(method, body)
            .build()
        return httpClient.send(request, HttpResponse.BodyHandlers.ofString())
    }

    private fun pay(participantId: String, amount: String, currency: String, status: String) {
        // The amount is inserted unquoted, so it arrives as a JSON number, while the other values
        // are quoted strings.
        val json = """{"participantId":"$participantId","assetId":"asset-1","amount":$amount,""" +
            """"currency":"$currency","status":"$status"}"""
        // Asserting 201 makes a failed setup stop the test here, before any policy evaluation
        // runs.
        assertEquals(201, call("POST", "", json).statusCode())
    }

    /**
     * Returns null when the policy passes, else the problems reported to the negotiation context.
     */
    private fun evaluate(policyEngine: PolicyEngine, participantId: String, operator: Operator, amount: Any): List<String>? {
        // The right expression takes Any, so callers can pass the required amount as a string or
        // as a number.
        val constraint = AtomicConstraint.Builder.newInstance()
            .leftExpression(LiteralExpression(PaymentAmountFunction.PAYMENT_AMOUNT_KEY))
            .operator(operator)
            .rightExpression(LiteralExpression(amount))
            .build()
        val permission = Permission.Builder.newInstance()
            .action(Action.Builder.newInstance().type("use").build())
            .constraint(constraint)
            .build()
        val policy = Policy.Builder.newInstance().permission(permission).build()
        // The participant id is the only thing the agent carries; claims and attributes are empty.
        val agent = ParticipantAgent(participantId, emptyMap(), emptyMap())
        val context = ContractNegotiationPolicyContext(agent)
        // A failed evaluation leaves its messages in the context, and those messages become the
        // returned list.
        return if (policyEngine.evaluate(policy, context).succeeded()) null else context.problems
    }
}
