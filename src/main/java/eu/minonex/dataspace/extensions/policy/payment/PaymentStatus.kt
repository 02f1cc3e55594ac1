/*
 * Transaction states; only SETTLED satisfies the in-memory payment check.
 */
package eu.minonex.dataspace.extensions.policy.payment

enum class PaymentStatus {
    PENDING,
    SETTLED,
    FAILED,
    CANCELLED,
    REFUNDED,
}
