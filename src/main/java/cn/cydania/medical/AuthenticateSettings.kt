/*
 * Authenticates the username and password through a MerchantAuthService built on the supplied
 * client, always passing the fixed first argument "demo".
 */
package cn.cydania.medical

import cn.cydania.medical.device.MerchantAuthService

import io.ktor.client.HttpClient

internal suspend fun authenticateSettings(
    settingsAuthClient: HttpClient,
    username: String,
    password: String,
) {
    MerchantAuthService(settingsAuthClient).authenticate("demo", username, password)
}
