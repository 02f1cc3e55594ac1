/*
 * Immutable record of one payment; the controller fills in its random id, its upper-cased currency
 * and its creation time.
 */
package eu.minonex.dataspace.extensions.policy.payment

import java.math.BigDecimal
import java.time.Instant

data class PaymentTransaction(
    val id: String,
    val participantId: String,
    val assetId: String,
    val amount: BigDecimal,
    val currency: String,
    val status: PaymentStatus,
    val createdAt: Instant,
)
