/*
 * Exception carrying a message, thrown by MerchantAuthService when merchant authentication does
 * not succeed.
 */
package cn.cydania.medical.device

internal class MerchantAuthException(message: String) : Exception(message)
