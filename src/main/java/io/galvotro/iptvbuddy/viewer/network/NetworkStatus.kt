/*
 * Holds the VPN state and the local and external addresses; contentEquals compares only those
 * three and ignores the timestamp, which the generated equals includes.
 */
package io.galvotro.iptvbuddy.viewer.network

data class NetworkStatus(
    val vpnActive: Boolean,
    val localIp: String?,
    val externalIp: String?,
    val lastUpdatedAtMillis: Long = System.currentTimeMillis(),
) {
    val hasExternalIp: Boolean
        get() = !externalIp.isNullOrBlank()

    fun contentEquals(other: NetworkStatus): Boolean {
        return vpnActive == other.vpnActive &&
            localIp == other.localIp &&
            externalIp == other.externalIp
    }
}
