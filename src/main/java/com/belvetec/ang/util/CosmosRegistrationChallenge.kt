package com.belvetec.ang.util

/** A started registration: the server's id for the e-mailed code. */
data class CosmosRegistrationChallenge(val id: String)
