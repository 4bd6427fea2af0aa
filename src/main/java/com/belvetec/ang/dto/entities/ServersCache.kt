/*
 * Pairs a stored server's id with its decoded profile.
 */
package com.belvetec.ang.dto.entities

data class ServersCache(val guid: String, val profile: ProfileItem)
