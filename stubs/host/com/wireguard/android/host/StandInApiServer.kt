/*
 * Host part, not the app: a plain stand-in for the VPN provider's API server, answering the six
 * SimpleApi calls from what each request carries. Activation is a licence check, so it always
 * refuses; client status is an expiry check, so it always says Expired.
 */
package com.wireguard.android.host

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigInteger
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.interfaces.XECPrivateKey
import java.security.interfaces.XECPublicKey
import java.util.Base64

class StandInApiServer : Dispatcher() {
    private class Server(val id: Int, val name: String, val host: String)

    private val servers = javaClass.getResource("servers.tsv")!!.readText().lines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split('\t').let { (id, name, host) -> Server(id.toInt(), name, host) } }
    private val addressOfDevice = HashMap<String, String>()
    private var lastHost = 1

    override fun dispatch(request: RecordedRequest): MockResponse {
        val form = request.body.readUtf8().split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        return when (request.path!!.substringAfterLast('/')) {
            "free_user" -> freeUser(form["device_id"] ?: "", form["address"] ?: "", form["action"] ?: "")
            "client_activation" -> answer(JSONObject().put("clientID", "").put("andriod_id", form["android_id"])
                .put("WEBorCARD", "").put("expiry", "").put("status", "")
                .put("response", "Activation code ${form["activationCode"]} is not valid"))
            "client_status" -> answer(JSONObject().put("notificationNo", 0).put("reCreateTunnel", 0)
                .put("response", "").put("expiry", "Expired").put("tunnelData", "").put("status", "Expired")
                .put("serviceDownNotify", "no").put("showNotification", "no").put("notificationMsg", "")
                .put("checkAppVer", form["versionCode"]!!.toInt()))
            "servers" -> MockResponse().setBody(JSONArray(servers.map {
                JSONObject().put("wireguardserverID", it.id).put("WG_ServerName", it.name)
            }).toString())
            // No client is ever activated here, so every client is unknown.
            "selected_server", "client_activator" -> MockResponse().setResponseCode(403).setBody("Unknown client")
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun freeUser(device: String, address: String, action: String): MockResponse = when {
        action == "checkTunnel" && addressOfDevice[device] == address ->
            answer(JSONObject().put("TunnelData", "").put("response", "tunnelIsOK"))
        action == "checkTunnel" -> answer(JSONObject().put("TunnelData", newTunnel(device)).put("response", "reCreateTunnel"))
        action == "AddTunnel" -> answer(JSONObject().put("TunnelData", newTunnel(device)).put("response", "AddTunnel"))
        else -> MockResponse().setResponseCode(400).setBody("Unknown action")
    }

    /** A wg-quick config with a new key pair and the next free address, remembered for the device. */
    fun newTunnel(device: String): String {
        val address = "10.8.0.${++lastHost}"
        addressOfDevice[device] = address
        val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        val privateKey = (pair.private as XECPrivateKey).scalar.get()
        val server = servers[lastHost % servers.size]
        return "[Interface]\nPrivateKey = ${base64(privateKey)}\nAddress = $address/32\nDNS = 1.1.1.1\n\n" +
            "[Peer]\nPublicKey = ${base64(littleEndian((pair.public as XECPublicKey).u))}\n" +
            "AllowedIPs = 0.0.0.0/0\nEndpoint = ${server.host}:57000\n"
    }

    private fun littleEndian(value: BigInteger) = ByteArray(32) { i ->
        val bigEndian = value.toByteArray()
        if (i < bigEndian.size) bigEndian[bigEndian.size - 1 - i] else 0
    }

    private fun base64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    private fun answer(item: JSONObject) = MockResponse().setBody(JSONArray().put(item).toString())
}
