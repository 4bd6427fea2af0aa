/*
 * Notification channels, each with a fixed channel id and a Russian user-visible title.
 */
package com.belvetec.ang.enums

enum class NotificationChannelType(val id: String, val title: String) {
    CORE_TEST("cosmos_core_test", "Проверка серверов"),
    UPDATES("cosmos_updates", "Обновления Cosmos"),
    REMINDERS("cosmos_reminders", "Напоминания о подписке"),
}
