/*
 * Checks a participant's payment against a required amount and currency, returning a
 * PaymentCheckResult.
 */
package eu.minonex.dataspace.extensions.policy.payment

import java.math.BigDecimal

interface PaymentVerificationService {

    fun checkPayment(
        participantId: String,
        requiredAmount: BigDecimal,
        currency: String,
    ): PaymentCheckResult
}
