/*
 * Wraps a remote account service used for email sign-in, two-step email-code registration, trial
 * activation and status, and logout. Each public call builds a JSON body and passes it to request,
 * which posts it with a fresh OkHttp client. parseEnvelope then checks the HTTP status and the ok
 * flag, and turns any error code into a message thrown as CosmosAuthException. The payload that
 * comes back is converted into a CosmosAccountSession or a CosmosTrialStatus. Registration must
 * call start first and then verify with the returned challenge. Every failure reaches callers as
 * CosmosAuthException.
 */
package com.belvetec.ang.util

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object CosmosAccountApi {
	/**
	 * Tokens and challenges must be 43 to 128 characters of letters, digits, underscore or hyphen,
	 * and the anchors require the whole string to match, so a 42-character value is rejected.
	 */
	private val opaque = Regex("^[A-Za-z0-9_-]{43,128}$")
	fun validToken(value: String) = opaque.matches(value)

	/**
	 * The email is trimmed but the password is sent exactly as typed, and the token is read from
	 * the response because no current token is passed.
	 */
	fun login(email: String, password: String): CosmosAccountSession = parseSession(request("android_account_login", JsonObject().apply {
		addProperty("email", email.trim()); addProperty("password", password)
	}))

	fun start(email: String, password: String): CosmosRegistrationChallenge {
		val body = JsonObject().apply { addProperty("email", email.trim()); addProperty("password", password); addProperty("consent", true) }
		val response = request("android_register_start", body)
		// A missing or non-string challenge becomes an empty string, which fails validToken, so
		// both cases end in the same error.
		val challenge = runCatching { response.get("challenge").asString }.getOrDefault("")
		if (!validToken(challenge)) throw CosmosAuthException("Не удалось запросить код. Повторите попытку.")
		return CosmosRegistrationChallenge(challenge)
	}

	/**
	 * The challenge must be the one start returned, and the response must carry a new accountToken
	 * for the session.
	 */
	fun verify(challenge: String, code: String): CosmosAccountSession = parseSession(request("android_register_verify", JsonObject().apply {
		addProperty("challenge", challenge); addProperty("code", code)
	}))

	/**
	 * Passing the existing token makes parseSession keep it rather than reading one from the
	 * response.
	 */
	fun account(token: String): CosmosAccountSession = parseSession(request("android_account", JsonObject().apply { addProperty("accountToken", token) }), token)

	fun activateTrial(token: String): CosmosAccountSession = parseTrialSession(request("android_trial_activate", JsonObject().apply {
		addProperty("accountToken", token); addProperty("consent", true)
	}), token)

	fun trialStatus(token: String): CosmosTrialStatus = parseTrialStatus(request("android_trial_status", JsonObject().apply {
		addProperty("accountToken", token)
	}))

	/**
	 * Any parse failure, such as a missing eligible field or a days value other than 3, is
	 * replaced by one generic CosmosAuthException.
	 */
	fun parseTrialStatus(json: JsonObject): CosmosTrialStatus = runCatching {
		val eligible = json.get("eligible").also { require(it.isJsonPrimitive && it.asJsonPrimitive.isBoolean) }.asBoolean
		val reason = json.get("reason")?.let { if (it.isJsonNull) null else it.asString }
		// pending is optional and defaults to false, but if it is present it must be a JSON
		// boolean.
		val pending = json.get("pending")?.let { it.also { value -> require(value.isJsonPrimitive && value.asJsonPrimitive.isBoolean) }.asBoolean } ?: false
		require(json.get("days").asInt == 3)
		CosmosTrialStatus(eligible = eligible, reason = reason, pending = pending)
	}.getOrElse {
		throw CosmosAuthException("Не удалось проверить пробный период. Повторите позже.")
	}

	fun parseTrialSession(json: JsonObject, token: String): CosmosAccountSession {
		val session = parseSession(json, token)
		// A successful response with a null subscriptionUrl means activation has not finished, and
		// the "trial_pending" code matches the server error of the same name so callers can treat
		// both alike.
		if (session.subscriptionUrl == null) throw CosmosAuthException("Активация ещё выполняется. Проверьте её через несколько секунд.", "trial_pending")
		return session
	}

	fun logout(token: String) {
		// quick = true shortens the connect, read and call timeouts to 3, 3 and 4 seconds, and any
		// failure still propagates to the caller.
		request("android_account_logout", JsonObject().apply { addProperty("accountToken", token) }, true)
	}

	/**
	 * onCall receives the Call before execute, so a caller can keep a handle to it while it runs.
	 * Redirects are disabled, so a 3xx reply reaches parseEnvelope as a non-2xx status and is
	 * treated as an error.
	 */
	internal fun request(action: String, body: JsonObject, quick: Boolean = false, onCall: (Call) -> Unit = {}): JsonObject {
		val client = OkHttpClient.Builder()
			.followRedirects(false)
			.followSslRedirects(false)
			.connectTimeout(if (quick) 3L else 15L, TimeUnit.SECONDS)
			.readTimeout(if (quick) 3L else 25L, TimeUnit.SECONDS)
			.callTimeout(if (quick) 4L else 40L, TimeUnit.SECONDS)
			.build()
		val httpRequest = buildRequest(action, body)
		return try {
			client.newCall(httpRequest).also(onCall).execute().use { response ->
				val source = response.body.source()
				// Reject responses larger than 64 KiB
				source.request(65537)
				// Requesting 65537 bytes and then checking for more than 65536 detects a body over
				// 64 KiB without reading all of it, while a body of exactly 65536 bytes passes.
				if (source.buffer.size > 65536) {
					throw CosmosAuthException("Сервис временно недоступен.")
				}
				parseEnvelope(response.code, source.readUtf8())
			}
		} catch (error: CosmosAuthException) { throw error } catch (_: Exception) {
			throw CosmosAuthException("Не удалось связаться с сайтом. Проверьте интернет и повторите попытку.", "network_error")
		} finally {
			// Each request builds its own client, so its pooled connections and dispatcher threads
			// are released here whether the call succeeded or failed.
			client.connectionPool.evictAll()
			client.dispatcher.executorService.shutdown()
		}
	}

	internal fun buildRequest(action: String, body: JsonObject): Request {
		// The copy keeps the caller's JsonObject unchanged when emailPolicyVersion is added for
		// the registration and trial actions.
		val payload = body.deepCopy()
		if (action in setOf("android_register_start", "android_register_verify", "android_trial_activate", "android_trial_status")) {
			payload.addProperty("emailPolicyVersion", 1)
		}
		return Request.Builder()
			.url("https://service.example/?action=" + action)
			.header("Accept", "application/json")
			.header("Cache-Control", "no-store")
			.post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
			.build()
	}

	fun parseEnvelope(status: Int, body: String): JsonObject {
		val parsed = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()
		// A missing, null or non-boolean ok counts as false, so a 200 response without ok: true is
		// still treated as an error.
		val ok = runCatching { parsed?.get("ok")?.asBoolean ?: false }.getOrDefault(false)
		if (status !in 200..299 || !ok || parsed == null) {
			val rawError = runCatching { parsed?.get("error")?.asString }.getOrNull()
			val message = when {
				// Order matters: status 429 wins over any error code, and the generic 401 message
				// applies only when none of the specific codes above it matched.
				status == 429 -> "Слишком много попыток. Подождите несколько минут и повторите."
				rawError == "price_changed" -> "Цена изменилась. Загрузите тарифы заново и подтвердите новую стоимость."
				rawError == "unlimited" -> "У вас уже безлимитное число устройств. Покупка дополнительных мест не нужна."
				rawError == "no_subscription" -> "Сначала оформите подписку, затем можно увеличить лимит устройств."
				rawError == "payment_pending" -> "Счёт ещё создаётся. Нажмите «Проверить оплату» через несколько секунд."
				rawError == "request_conflict" -> "Этот запрос уже связан с другим тарифом. Проверьте текущий счёт."
				rawError == "receipt_email_required" -> "Укажите настоящую почту для кассового чека. Это не меняет почту входа в аккаунт."
				rawError == "receipt_email_invalid" -> "Проверьте почту для чека: нужен действующий адрес электронной почты."
				rawError == "payment_unavailable" -> "Платёжный сервис временно недоступен. Попробуйте проверить счёт позже."
				rawError == "subscription_invalid" -> "Ссылка подписки больше не подходит для входа. Добавьте актуальную ссылку или войдите по почте."
				rawError == "invalid_plan" -> "Тариф больше недоступен. Загрузите список тарифов заново."
				rawError == "order_not_found" -> "Счёт не найден для этого аккаунта."
				rawError == "cancellation_pending" -> "Отмена пока не подтверждена. Счёт сохранён. Повторите отмену или проверьте оплату."
				rawError == "payment_processing" -> "Платёжная система ещё обрабатывает счёт. Дождитесь результата и нажмите «Проверить оплату». Повторно платить не нужно."
				rawError == "trial_used" -> "Пробные 3 дня уже использованы. Выберите тариф, чтобы продолжить."
				rawError == "subscription_active" -> "Подписка уже активна. Обновите аккаунт, чтобы загрузить серверы."
				rawError == "trial_pending" -> "Активация ещё выполняется. Проверьте её через несколько секунд."
				rawError == "email_verification_required" -> "Сначала подтвердите почту в личном кабинете, затем повторите активацию."
				rawError == "disposable_email" -> "Временная почта не подходит. Используйте постоянный адрес. Если аккаунт уже создан, измените почту в личном кабинете."
				rawError == "email_unavailable" -> "Этот адрес уже связан с аккаунтом. Войдите или восстановите пароль на сайте."
				rawError == "invalid_code" -> "Неверный код. Проверьте 6 цифр из письма."
				rawError == "challenge_expired" || rawError == "invalid_challenge" -> "Код истёк или уже использован. Запросите новый код."
				rawError == "session_expired" || rawError == "invalid_token" -> "Срок входа истёк. Выйдите из аккаунта и войдите снова."
				status == 401 -> "Неверная почта или пароль."
				rawError == "invalid_request" -> "Проверьте почту, пароль и код подтверждения."
				rawError == "invalid_email" -> "Проверьте адрес почты."
				rawError == "invalid_password" -> "Пароль должен содержать не менее 8 символов."
				rawError == "consent_required" -> "Подтвердите согласие с документами."
				rawError == "mail_unavailable" -> "Не удалось отправить письмо. Повторите позже."
				else -> "Сервис временно недоступен. Повторите позже."
			}
			// For statuses other than 429, the server's raw error string, which may be null,
			// becomes the exception code so callers can branch on it.
			throw CosmosAuthException(message, if (status == 429) "rate_limited" else rawError)
		}
		return parsed
	}

	fun parseSession(json: JsonObject, currentToken: String? = null): CosmosAccountSession = runCatching {
		// A supplied currentToken takes precedence over any accountToken in the response, and
		// either one must pass validToken.
		val token = currentToken ?: json.get("accountToken").asString
		require(validToken(token)); require(json.has("subscriptionUrl"))
		// subscriptionUrl must be present but may be JSON null, and a non-null value that
		// CosmosSubscriptionLink.validate maps to null fails the whole parse.
		val url = json.get("subscriptionUrl").let { if (it.isJsonNull) null else CosmosSubscriptionLink.validate(it.asString) ?: throw IllegalArgumentException() }
		CosmosAccountSession(token, url)
	}.getOrElse { throw CosmosAuthException("Не удалось получить данные аккаунта. Повторите вход.") }
}
