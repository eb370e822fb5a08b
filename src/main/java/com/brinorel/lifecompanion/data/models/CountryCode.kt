package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// 国家代码 DTO
@Serializable
data class CountryCode(
    val code: String,
    @SerialName("name_en") val nameEn: String,     // 英文名称
    @SerialName("name_fr") val nameFr: String? = null,  // 法文名称
    @SerialName("name_zh") val nameZh: String? = null   // 中文名称
)
