/*
 * JSON body for the status-change endpoint, in which Jackson binds the single "status" property
 * through the annotated constructor.
 */
package eu.minonex.dataspace.extensions.policy.payment

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class UpdatePaymentStatusRequest @JsonCreator constructor(
    @JsonProperty("status")
    val status: PaymentStatus,
)
