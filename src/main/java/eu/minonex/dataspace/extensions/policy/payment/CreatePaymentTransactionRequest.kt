/*
 * Carries the fields needed to create a payment transaction, bound from JSON by Jackson through
 * the annotated constructor. A missing status defaults to null, while every other property is
 * required.
 */
package eu.minonex.dataspace.extensions.policy.payment

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import java.math.BigDecimal

data class CreatePaymentTransactionRequest @JsonCreator constructor(
    @param:JsonProperty("participantId")
    val participantId: String,
    @param:JsonProperty("assetId")
    val assetId: String,
    @param:JsonProperty("amount")
    val amount: BigDecimal,
    @param:JsonProperty("currency")
    val currency: String,
    @param:JsonProperty("status")
    val status: PaymentStatus? = null,
)
