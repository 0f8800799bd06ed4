package io.lanvira.appconfig

import io.ktor.resources.Resource
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import io.lanvira.network.toResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import me.tatarka.inject.annotations.Inject

/**
 * The app's configuration, keyed by the app id.
 */
@Serializable
@Resource("apps/{appId}")
internal class AppConfigResource(val appId: String)

/**
 * Loads the app config once and keeps it for the life of the component; a failed load is not
 * kept, so the next call tries again.
 */
@Inject
class RealAppConfigRepository(
    private val ktorWrapper: KtorWrapper,
    private val lanviraAppId: String,
    private val logger: LanviraLogger,
) : AppConfigRepository {
    private val mutex = Mutex()
    private var appConfig: AppConfig? = null

    override suspend fun loadAppConfig(): Result<AppConfig> = mutex.withLock {
        appConfig?.let { return Result.success(it) }
        val result: ApiResult<AppConfig> =
            ktorWrapper.getResult(resource = AppConfigResource(lanviraAppId), authType = AuthType.None)
        result.toResult()
            .onSuccess { appConfig = it }
            .onFailure { logger.error("Failed to load app config: ${it.message}", it) }
    }
}
