package io.lanvira.wallet.rpc

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * One RPC request sent to the wallet iframe: a method name and its params. It is written as the
 * concrete request's own JSON, with no type discriminator.
 */
@Serializable(with = RpcRequestInfoSerializer::class)
internal sealed interface RpcRequestInfo {
    val method: String
    val params: Any
}

/**
 * Encodes with the concrete request's serializer; decodes by the "method" field.
 */
internal object RpcRequestInfoSerializer : JsonContentPolymorphicSerializer<RpcRequestInfo>(RpcRequestInfo::class) {
    override fun selectDeserializer(element: JsonElement) =
        when (element.jsonObject["method"]?.jsonPrimitive?.content) {
            "signMessage" -> SolanaSignMessageRequest.serializer()
            "signTransaction" -> SolanaSignTransactionRequest.serializer()
            else -> EthereumRpcRequestBody.serializer()
        }
}
