/*
 * Pairs a subscription's storage id with its decoded settings.
 */
package com.belvetec.ang.dto.entities

data class SubscriptionCache(val guid: String, val subscription: SubscriptionItem)
