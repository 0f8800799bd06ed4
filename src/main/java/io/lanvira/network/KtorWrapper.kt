package io.lanvira.network

private const val HEADER_AUTHORIZATION = "Authorization"

/**
 * HTTP header names are case-insensitive, so only the spelling matters.
 */
private const val HEADER_LANVIRA_CLIENT_ANALYTICS_ID = "lanvira-ca-id"

private const val HEADER_LANVIRA_CLIENT = "lanvira-client"
