/*
 * Type-safe Ktor resource for the analytics_events path, carrying no parameters.
 */
package io.lanvira.analytics

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("analytics_events")
internal data object AnalyticsResource
