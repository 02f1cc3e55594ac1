/*
 * Evaluates the Payment.amount constraint during contract negotiation. It accepts only the GEQ
 * operator, parses the right value as a decimal and takes the requesting participant's identity
 * from the context. It then asks the payment service for a settled payment in the fixed currency.
 * Each failing step reports a problem to the context and returns false.
 */
package eu.minonex.dataspace.extensions.policy.payment

import java.math.BigDecimal

import org.eclipse.edc.connector.controlplane.contract.spi.policy.ContractNegotiationPolicyContext
import org.eclipse.edc.policy.engine.spi.AtomicConstraintRuleFunction
import org.eclipse.edc.policy.model.Operator
import org.eclipse.edc.policy.model.Permission
import org.eclipse.edc.spi.monitor.Monitor

class PaymentAmountFunction(
    private val monitor: Monitor,
    private val paymentService: PaymentVerificationService,
) : AtomicConstraintRuleFunction<Permission, ContractNegotiationPolicyContext> {
    companion object {
        const val PAYMENT_AMOUNT_KEY = "Payment.amount"
        const val DEFAULT_CURRENCY = "CHF"
    }

    override fun evaluate(
        operator: Operator,
        rightValue: Any?,
        rule: Permission,
        context: ContractNegotiationPolicyContext
    ): Boolean {
        monitor.debug("Evaluating $PAYMENT_AMOUNT_KEY $operator $rightValue")

        // Only support gteq operator
        if (operator != Operator.GEQ) {
            context.reportProblem("$PAYMENT_AMOUNT_KEY only supports operator gteq")
            return false
        }

        // Parses the value's toString, so the string "10.50" and the number 10.5 both work. A null
        // right value becomes "null" and fails here.
        val requiredAmount: BigDecimal = try {
            rightValue.toString().toBigDecimal()
        } catch (_: Exception) {
            context.reportProblem("Could not parse payment amount '$rightValue'")
            return false
        }

        val participantId = context.participantAgent()?.identity

        if (participantId == null) {
            context.reportProblem("ParticipantAgent contains no identity")
            return false
        }

        // The currency is always the DEFAULT_CURRENCY constant, because the constraint itself
        // carries no currency.
        val result = paymentService.checkPayment(participantId, requiredAmount, DEFAULT_CURRENCY)
        monitor.info(
            "Payment check for participant '$participantId': " +
                "fulfilled=${result.fulfilled}, transaction=${result.transactionId}, " +
                "status=${result.status}, reason=${result.reason}"
        )

        // A problem is reported only on failure. It uses the service's reason when one is given,
        // and a fixed fallback otherwise.
        if (!result.fulfilled) {
            val reason = result.reason ?: "Payment requirement not fulfilled"
            context.reportProblem(reason)
        }

        return result.fulfilled
    }
}
