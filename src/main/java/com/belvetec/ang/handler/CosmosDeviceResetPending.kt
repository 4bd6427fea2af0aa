/*
 * Records a pending device reset for one subscription, tagged with its login epoch.
 */
package com.belvetec.ang.handler

import java.util.UUID

class CosmosDeviceResetPending(
    val epoch: String,
    val subId: String,
    val oldUrl: String,
    val operationId: String = UUID.randomUUID().toString(),
    val newUrl: String? = null
)
