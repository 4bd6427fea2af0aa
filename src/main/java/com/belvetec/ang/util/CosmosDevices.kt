/*
 * Holds a parsed device-quota response and turns it into two user-facing strings: a usage summary
 * and an explanation of whether extra device slots can be bought. Both are getters, so they are
 * recomputed from the fields on every read.
 */
package com.belvetec.ang.util

data class CosmosDevices(
    val devicesUsed: Int?,
    val deviceLimit: Int?,
    val unlimited: Boolean,
    val canPurchase: Boolean,
    val reason: String?,
    val plans: List<CosmosRenewalPlan>,
    val access: CosmosSubscriptionAccess? = null
) {
    val summary: String
        get() {
            // Order matters: unlimited is checked before deviceLimit, so it wins even if a limit
            // is present. A null devicesUsed shows as a dash, so used 3 with limit 5 reads "3 of
            // 5".
            return when {
                unlimited -> "${devicesUsed ?: "—"} устройств · без лимита"
                deviceLimit != null -> "Зарегистрировано ${devicesUsed ?: "—"} из $deviceLimit устройств"
                reason == "no_subscription" -> "Сначала оформите подписку"
                else -> "Количество устройств пока недоступно"
            }
        }

    val explanation: String
        get() {
            return when (reason) {
                "no_subscription" -> "Оформите подписку, чтобы подключать устройства и увеличивать лимит."
                "unlimited" -> "У вас уже безлимитное число устройств. Покупка дополнительных мест не нужна."
                "subscription_inactive" -> "Сначала продлите подписку."
                else -> when {
                    canPurchase -> "Разовая покупка дополнительных мест. Срок подписки не меняется."
                    else -> "Не удалось проверить текущий лимит. Повторите загрузку позже."
                }
            }
        }
}
