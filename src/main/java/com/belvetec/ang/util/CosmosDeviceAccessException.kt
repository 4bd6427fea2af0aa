/*
 * An IOException that carries a server error code and a matching user-facing message.
 */
package com.belvetec.ang.util

import java.io.IOException

/**
 * Codes other than the two known ones get the generic message about an unrecognized device.
 */
class CosmosDeviceAccessException(val errorCode: String) : IOException(
    when (errorCode) {
        "device_limit_exceeded" -> "Достигнут лимит устройств. Увеличьте лимит или сбросьте все устройства."
        "subscription_invalid" -> "Ссылка подписки недействительна. Войдите снова или добавьте новую ссылку из кабинета."
        else -> "Сервер не распознал устройство. Обновите приложение и повторите попытку."
    },
)
