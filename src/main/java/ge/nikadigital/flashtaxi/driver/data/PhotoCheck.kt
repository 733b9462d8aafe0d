package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

/** ფოტო-შემოწმება (სტატუსი ნაგულისხმევად: none). */
@Serializable
data class PhotoCheck(
    val required: Boolean = false,
    val status: String = "none",
    val note: String? = null,
)
