/*
 * Wires the payment policy into the connector at startup. It builds one in-memory payment service
 * and shares it between the Payment.amount constraint function and the transaction controller
 * registered on the management web context. Both therefore work on the same transaction map, which
 * lives only in memory.
 */
package eu.minonex.dataspace.extensions.policy.payment

import org.eclipse.edc.connector.controlplane.contract.spi.policy.ContractNegotiationPolicyContext
import org.eclipse.edc.policy.engine.spi.PolicyEngine
import org.eclipse.edc.policy.engine.spi.RuleBindingRegistry
import org.eclipse.edc.policy.model.Permission
import org.eclipse.edc.runtime.metamodel.annotation.Extension
import org.eclipse.edc.runtime.metamodel.annotation.Inject
import org.eclipse.edc.spi.system.ServiceExtension
import org.eclipse.edc.spi.system.ServiceExtensionContext
import org.eclipse.edc.web.spi.WebService

@Extension(value = PaymentPolicyExtension.NAME)
class PaymentPolicyExtension : ServiceExtension {
    companion object {
        const val NAME = "Payment Policy Extension"
        const val TIME_API_URL_SETTING = "edc.payment.time.url"
    }

    /**
     * These fields are set by the runtime's injection before initialize runs. Reading them earlier
     * throws, because they are lateinit.
     */
    @Inject
    lateinit var policyEngine: PolicyEngine

    @Inject
    lateinit var ruleBindingRegistry: RuleBindingRegistry

    @Inject
    lateinit var webService: WebService

    override fun initialize(context: ServiceExtensionContext) {
        val monitor = context.monitor.withPrefix("PaymentPolicy")
        monitor.info("Initializing Payment Policy Extension")

        val externalTimeService = ExternalTimeService(
            monitor,
            context.getSetting(TIME_API_URL_SETTING, "https://utctime.app/api/now")
        )
        val paymentService = InMemoryPaymentVerificationService(externalTimeService, monitor)

        // Binds the use action, in both its short and full ODRL forms, and the constraint key to
        // the negotiation scope, so the engine evaluates them there.
        ruleBindingRegistry.bind("use", "contract.negotiation")
        ruleBindingRegistry.bind("http://www.w3.org/ns/odrl/2/use", "contract.negotiation")
        ruleBindingRegistry.bind(PaymentAmountFunction.PAYMENT_AMOUNT_KEY, "contract.negotiation")

        policyEngine.registerFunction(
            ContractNegotiationPolicyContext::class.java,
            Permission::class.java,
            PaymentAmountFunction.PAYMENT_AMOUNT_KEY,
            PaymentAmountFunction(monitor, paymentService)
        )

        webService.registerResource(
            "management",
            PaymentTransactionApiController(paymentService)
        )

        monitor.info("Payment Policy Extension initialized")
    }
}
