/*
 * Keeps payment transactions in a thread-safe map keyed by transaction id and answers payment
 * checks against that map. Transactions are added, read, status-updated and removed directly,
 * while checkPayment scans the same map for a settled transaction that covers the required amount.
 * Every checkPayment call first calls the time service, and the outcome of that call is only
 * logged.
 */
package eu.minonex.dataspace.extensions.policy.payment

import java.math.BigDecimal
import java.util.concurrent.ConcurrentHashMap

import org.eclipse.edc.spi.monitor.Monitor

class InMemoryPaymentVerificationService(
    private val externalTimeService: ExternalTimeService,
    private val monitor: Monitor,
) : PaymentVerificationService {
    /**
     * Shared by every method here. Adding a transaction whose id already exists replaces the
     * earlier entry.
     */
    private val transactionMap = ConcurrentHashMap<String, PaymentTransaction>()

    /**
     * Returns a snapshot list, ordered oldest first by createdAt.
     */
    fun getTransactions(): List<PaymentTransaction> = transactionMap.values.sortedBy { it.createdAt }

    fun addTransaction(transaction: PaymentTransaction): PaymentTransaction {
        transactionMap[transaction.id] = transaction
        return transaction
    }

    fun getTransaction(transactionId: String): PaymentTransaction? = transactionMap[transactionId]

    fun updateStatus(transactionId: String, status: PaymentStatus): PaymentTransaction? {
        // Replaces the entry atomically with a copy. When the id is unknown it returns null and
        // adds nothing.
        return transactionMap.computeIfPresent(transactionId) { _, transaction ->
            transaction.copy(status = status)
        }
    }

    fun deleteTransaction(transactionId: String): Boolean {
        return transactionMap.remove(transactionId) != null
    }

    override fun checkPayment(participantId: String, requiredAmount: BigDecimal, currency: String): PaymentCheckResult {
        // Demo call to an external service; a failure is only logged and does not affect the check
        try {
            val externalTimestamp = externalTimeService.getExternalTime()
            monitor.info("External demo API call successful. Timestamp: $externalTimestamp")
        } catch (e: Exception) {
            monitor.warning("External demo API call failed: ${e.message}", e)
        }

        // Takes the first match in map iteration order, not the oldest entry or the closest
        // amount. For example, a required 10 is met by a settled transaction of 25 in either CHF
        // or chf.
        val transaction = transactionMap.values.firstOrNull {
            it.participantId == participantId &&
                it.currency.equals(currency, ignoreCase = true) &&
                it.status == PaymentStatus.SETTLED &&
                it.amount >= requiredAmount
        }

        return if (transaction != null) {
            PaymentCheckResult(
                fulfilled = true,
                transactionId = transaction.id,
                status = transaction.status,
            )
        } else {
            PaymentCheckResult(
                fulfilled = false,
                reason = "No matching settled payment found",
            )
        }
    }
}
