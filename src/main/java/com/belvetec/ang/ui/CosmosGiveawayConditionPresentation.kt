/*
 * Chooses which Telegram subscription notice, if any, a giveaway card shows. It decides from the
 * sign-in flag and the giveaway's participant and Telegram fields. The result is null when no
 * notice applies; otherwise telegramState picks one of four fixed Russian texts.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.util.CosmosGiveaway

object CosmosGiveawayConditionPresentation {
    fun notice(
        item: CosmosGiveaway,
        authenticated: Boolean
    ): CosmosGiveawayConditionNotice? {
        // Signed-out users and excluded participants get no notice; a null participant is not
        // treated as excluded.
        if (!authenticated || item.participant?.excluded == true) return null
        if (!item.showTelegramCondition() || item.participationConfirmed) return null
        // Any state other than the three named strings, including null, falls to the
        // not-yet-checked text; only not_member sets notMember.
        return when (item.telegramState) {
            "unavailable" -> CosmosGiveawayConditionNotice(
                title = "Не удалось проверить Telegram",
                description = "Telegram временно не отвечает. Это не означает, что вы отписались. Повторите проверку позже."
            )
            "link_required" -> CosmosGiveawayConditionNotice(
                title = "Привяжите Telegram",
                description = "Добавьте Telegram в профиль Cosmos, затем подпишитесь на канал и подтвердите участие. Привязка нужна, чтобы проверить условие розыгрыша."
            )
            "not_member" -> CosmosGiveawayConditionNotice(
                title = "Вы не подписаны на канал — участие не подтверждено",
                description = "Откройте канал, подпишитесь и нажмите «Проверить подписку». До подтверждения ваши билеты не участвуют в розыгрыше.",
                notMember = true
            )
            else -> CosmosGiveawayConditionNotice(
                title = "Подписка ещё не проверена",
                description = "Нажмите проверку ниже. Пока проверка не завершена, участие не подтверждено. Если Telegram временно недоступен, повторите позже."
            )
        }
    }
}
