/*
 * Wraps one message string in a data class with value equality.
 */
package eu.minonex.dataspace.extensions.policy.payment

data class ApiError(val message: String)
