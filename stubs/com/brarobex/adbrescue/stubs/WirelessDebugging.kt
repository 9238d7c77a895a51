/*
 * STAND-IN: the head unit's wireless debugging (TLS ADB), which this machine does not have. It is no part
 * of the app.
 *
 * It follows the adb_wifi_enabled setting: while [approves] is false the driver has not allowed it on the
 * screen and the setting falls back to 0; while it is 1, it listens on a loopback port that it states in
 * service.adb.tls.port, as adbd does. A connection is taken as adbd takes it (CNXN, STLS, TLS with the
 * client's key in a certificate); only a key that [adbd] has approved gets in, and `tcpip:5555` then opens
 * the stand-in's classic network ADB again.
 */
package com.brarobex.adbrescue.stubs

import android.app.Application
import android.os.SystemProperties
import android.provider.Settings
import com.brarobex.adbrescue.A_CNXN
import com.brarobex.adbrescue.A_OPEN
import com.brarobex.adbrescue.A_STLS
import com.brarobex.adbrescue.A_STLS_VERSION
import com.brarobex.adbrescue.A_VERSION
import com.brarobex.adbrescue.ADB_HOST
import com.brarobex.adbrescue.ADB_WIFI
import com.brarobex.adbrescue.AdbPacket
import com.brarobex.adbrescue.MAX_PAYLOAD
import com.brarobex.adbrescue.TLS_PORT_PROPERTY
import com.brarobex.adbrescue.readPacket
import com.brarobex.adbrescue.tlsContext
import com.brarobex.adbrescue.writePacket
import dadb.AdbKeyPair
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.interfaces.RSAPublicKey
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocket

class WirelessDebugging(private val app: Application, private val adbd: Adbd) : AutoCloseable {

    /** Whether the driver allows wireless debugging on the car's screen. */
    @Volatile
    var approves = true

    private var server: ServerSocket? = null
    private val key = File(Files.createTempDirectory("wireless").toFile(), "adbkey").also {
        AdbKeyPair.generate(it, File(it.path + ".pub"))
    }
    private val follower = Thread({ follow() }, "wireless-debugging-stand-in").apply { isDaemon = true }

    fun start(): WirelessDebugging {
        follower.start()
        return this
    }

    override fun close() {
        follower.interrupt()
        follower.join()
        server?.close()
    }

    private fun follow() {
        while (true) {
            try {
                TimeUnit.MILLISECONDS.sleep(50)
            } catch (e: InterruptedException) {
                return
            }
            val on = Settings.Global.getInt(app.contentResolver, ADB_WIFI, 0) == 1
            if (on && !approves) Settings.Global.putInt(app.contentResolver, ADB_WIFI, 0)
            if (on && approves && server == null) {
                val socket = ServerSocket().apply { bind(InetSocketAddress(ADB_HOST, 0)) }
                server = socket
                SystemProperties.set(TLS_PORT_PROPERTY, socket.localPort.toString())
                serveEach(socket, "wireless-debugging-stand-in", ::serve)
            } else if (!on && server != null) {
                server?.close()
                server = null
                SystemProperties.set(TLS_PORT_PROPERTY, "0")
            }
        }
    }

    private fun serve(client: Socket) = client.use {
        try {
            if (readPacket(client.getInputStream()).command != A_CNXN) return@use
            writePacket(client.getOutputStream(), AdbPacket(A_STLS, A_STLS_VERSION, 0))
            if (readPacket(client.getInputStream()).command != A_STLS) return@use
            val tls = tlsContext(key).socketFactory.createSocket(client, ADB_HOST, client.port, true) as SSLSocket
            tls.useClientMode = false
            tls.needClientAuth = true
            tls.startHandshake()
            val shown = tls.session.peerCertificates.first().publicKey as RSAPublicKey
            if (shown.modulus !in adbd.keys) return@use
            writePacket(tls.outputStream, AdbPacket(A_CNXN, A_VERSION, MAX_PAYLOAD, "device::features=shell_v2\u0000".toByteArray()))
            var streams = 0
            while (true) {
                val packet = readPacket(tls.inputStream)
                if (packet.command == A_OPEN) adbd.open(tls.outputStream, ++streams, packet.arg0, String(packet.payload).trimEnd('\u0000'))
            }
        } catch (e: IOException) {
            // The app closed the connection, or its key was not let in.
        }
    }
}
