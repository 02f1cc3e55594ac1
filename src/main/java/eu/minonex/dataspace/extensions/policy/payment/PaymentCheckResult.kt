/*
 * Outcome of a payment check; every field except fulfilled is optional.
 */
package eu.minonex.dataspace.extensions.policy.payment

data class PaymentCheckResult(
    val fulfilled: Boolean,
    val transactionId: String? = null,
    val status: PaymentStatus? = null,
    val reason: String? = null,
)
