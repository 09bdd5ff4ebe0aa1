/*
 * Carries an ad's width and height, serialized under the keys w and h.
 */
package com.chartboost.heliumsdk.network.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdSize(
    @SerialName("w")
    val width: Int,
    @SerialName("h")
    val height: Int
)
