/*
 * Host part, not the app: a plain stand-in for the VPN provider's API server, answering the six
 * SimpleApi calls from what each request carries, printing a line for each. Activation is a licence
 * check, so it always refuses; client status is an expiry check, so it always says Expired. A client
 * recorded by [activate] (the server's side of an activation the runner begins behind) may choose a
 * server; [operator] holds what the provider's operator sets for client status answers.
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
    private val clients = HashSet<String>()
    private val operator = mutableMapOf<String, Any>("notificationNo" to 0, "reCreateTunnel" to 0, "response" to "",
        "serviceDownNotify" to "no", "showNotification" to "no", "notificationMsg" to "")

    fun activate(clientId: String) = clients.add(clientId)

    /** Sets one client status key as the provider's operator would; numbers are sent as numbers. */
    fun operator(key: String, value: String) {
        require(key in operator || key == "checkAppVer") { "$key is not settable" }
        operator[key] = value.toIntOrNull() ?: value
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val name = request.path!!.substringAfterLast('/')
        return answer(request, name).also { println("  server: $name ${it.status.split(' ')[1]}") }
    }

    private fun answer(request: RecordedRequest, name: String): MockResponse {
        val form = request.body.readUtf8().split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        return when (name) {
            "free_user" -> freeUser(form["device_id"] ?: "", form["address"] ?: "", form["action"] ?: "")
            "client_activation" -> answer(JSONObject().put("clientID", "").put("andriod_id", form["android_id"])
                .put("WEBorCARD", "").put("expiry", "").put("status", "")
                .put("response", "Activation code ${form["activationCode"]} is not valid"))
            "client_status" -> answer(JSONObject(operator.toMap()).put("expiry", "Expired").put("status", "Expired")
                .put("tunnelData", if ((operator["reCreateTunnel"] as? Int ?: 0) > 0) newTunnel(form["deviceID"]!!) else "")
                .apply { if (!has("checkAppVer")) put("checkAppVer", form["versionCode"]!!.toInt()) })
            "servers" -> MockResponse().setBody(JSONArray(servers.map {
                JSONObject().put("wireguardserverID", it.id).put("WG_ServerName", it.name)
            }).toString())
            "selected_server" -> if (form["clientID"] in clients) {
                answer(JSONObject().put("tunnelData", newTunnel("client " + form["clientID"], form["serverID"]!!.toInt()))
                    .put("response", "ServerSelected"))
            } else {
                MockResponse().setResponseCode(403).setBody("Unknown client")
            }
            // The request carries clientID 0 whoever asks, so it can't tell clients apart.
            "client_activator" -> MockResponse().setBody("[]")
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

    /**
     * A wg-quick config with a new key pair and the next free address, remembered for the device,
     * on the server of [serverId], or else on the next one in turn.
     */
    fun newTunnel(device: String, serverId: Int? = null): String {
        val address = "10.8.0.${++lastHost}"
        addressOfDevice[device] = address
        val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        val privateKey = (pair.private as XECPrivateKey).scalar.get()
        val server = servers.firstOrNull { it.id == serverId } ?: servers[lastHost % servers.size]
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
