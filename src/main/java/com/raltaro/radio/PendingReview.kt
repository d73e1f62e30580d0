/*
 * Record of a suggested name with its submitter, timestamp and status, which defaults to pending.
 */
package com.raltaro.radio

data class PendingReview(
    val uuid: String,
    val suggestedName: String,
    val submittedBy: String,
    val timestamp: Long,
    val status: String = "pending"
)
