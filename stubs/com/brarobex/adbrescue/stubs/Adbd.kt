/*
 * STAND-IN: the head unit's adbd, which this machine does not have. It is no part of the app.
 *
 * It follows the USB debugging setting as the car's init does (the service runs while adb_enabled is 1 and
 * shows in init.svc.adbd), listens on 127.0.0.1:5555 while network ADB is on, and speaks the ADB protocol
 * far enough for dadb: connect, the key (a known key signs the token, a new one is taken as the driver
 * allowing it), `shell,v2,raw:` with output and exit code, and `tcpip:5555`. `pm grant` grants the
 * permission in the Robolectric run; every other command runs through a real shell, with the stand-ins in
 * stubs/bin for the head unit's own commands.
 */
package com.brarobex.adbrescue.stubs

import android.app.Application
import android.os.SystemProperties
import android.provider.Settings
import com.brarobex.adbrescue.A_CLSE
import com.brarobex.adbrescue.A_CNXN
import com.brarobex.adbrescue.A_OKAY
import com.brarobex.adbrescue.A_OPEN
import com.brarobex.adbrescue.A_VERSION
import com.brarobex.adbrescue.A_WRTE
import com.brarobex.adbrescue.ADB_HOST
import com.brarobex.adbrescue.ADB_PORT
import com.brarobex.adbrescue.AdbPacket
import com.brarobex.adbrescue.BYD_NETWORK_ADB
import com.brarobex.adbrescue.MAX_PAYLOAD
import com.brarobex.adbrescue.readPacket
import com.brarobex.adbrescue.writePacket
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

private const val A_AUTH = 0x48545541
private const val AUTH_TOKEN = 1
private const val AUTH_SIGNATURE = 2
private const val AUTH_RSAPUBLICKEY = 3

class Adbd(private val app: Application) : AutoCloseable {

    /** The moduli of the keys the driver allowed. */
    val keys = CopyOnWriteArrayList<BigInteger>()

    /** Whether BYD's network ADB properties open the port, as they do on the car. */
    @Volatile
    var followsBydProperties = true

    /** Whether the service runs; it stops with the setting, or when it dies ([kill]). */
    @Volatile
    var running = false
        private set

    @Volatile
    private var network = true
    private var server: ServerSocket? = null
    /** Where the stand-in commands in stubs/bin keep their values. */
    val state: File = Files.createTempDirectory("headunit").toFile()
    private val random = SecureRandom()
    private val follower = Thread({ follow() }, "adbd-stand-in").apply { isDaemon = true }

    /** Starts following the setting, with USB debugging and network ADB on. */
    fun start(): Adbd {
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        BYD_NETWORK_ADB.forEach { (key, on) -> SystemProperties.set(key, on) }
        synchronized(this) {
            running = true
            apply()
        }
        follower.start()
        return this
    }

    /** The service dies with USB debugging still on; it comes back when the setting is switched off and on. */
    @Synchronized
    fun kill() {
        running = false
        apply()
    }

    /** Network ADB closes, as when the car drops BYD's properties. */
    @Synchronized
    fun closeNetwork() {
        network = false
        BYD_NETWORK_ADB.forEach { (key, _) -> SystemProperties.set(key, "") }
        apply()
    }

    /** `adb tcpip 5555`: network ADB opens again. */
    @Synchronized
    fun openNetwork() {
        network = true
        apply()
    }

    override fun close() {
        follower.interrupt()
        follower.join()
        kill()
    }

    private fun follow() {
        var wasOn = true
        while (true) {
            try {
                TimeUnit.MILLISECONDS.sleep(50)
            } catch (e: InterruptedException) {
                return
            }
            val on = Settings.Global.getInt(app.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
            synchronized(this) {
                // Switching the setting on starts the service again; switching it off stops it.
                if (!on) running = false else if (!wasOn) running = true
                if (followsBydProperties && BYD_NETWORK_ADB.all { (key, value) -> SystemProperties.get(key) == value }) network = true
                apply()
            }
            wasOn = on
        }
    }

    /** Shows the service's state as init does, and listens on the port while the service and network ADB are on. */
    private fun apply() {
        SystemProperties.set("init.svc.adbd", if (running) "running" else "stopped")
        if (running && network) {
            if (server != null) return
            val socket = ServerSocket().apply {
                reuseAddress = true
                bind(InetSocketAddress(ADB_HOST, ADB_PORT))
            }
            server = socket
            serveEach(socket, "adbd-stand-in", ::serve)
        } else {
            server?.close()
            server = null
        }
    }

    private fun serve(client: Socket) = client.use {
        val input = client.getInputStream()
        val output = client.getOutputStream()
        var token = ByteArray(20).also(random::nextBytes)
        var streams = 0
        try {
            while (true) {
                val packet = readPacket(input)
                when (packet.command) {
                    A_CNXN -> writePacket(output, AdbPacket(A_AUTH, AUTH_TOKEN, 0, token))
                    A_AUTH -> when {
                        packet.arg0 == AUTH_SIGNATURE && keys.any { signs(it, token, packet.payload) } -> connected(output)
                        packet.arg0 == AUTH_SIGNATURE -> {
                            token = ByteArray(20).also(random::nextBytes)
                            writePacket(output, AdbPacket(A_AUTH, AUTH_TOKEN, 0, token))
                        }
                        packet.arg0 == AUTH_RSAPUBLICKEY -> {
                            keys.add(adbKeyModulus(packet.payload))
                            connected(output)
                        }
                        else -> return@use
                    }
                    A_OPEN -> open(output, ++streams, packet.arg0, String(packet.payload).trimEnd('\u0000'))
                }
            }
        } catch (e: IOException) {
            // The app closed the connection.
        }
    }

    private fun connected(output: OutputStream) = writePacket(
        output,
        AdbPacket(A_CNXN, A_VERSION, MAX_PAYLOAD, "device::ro.product.name=headunit;features=shell_v2,cmd\u0000".toByteArray()),
    )

    /** Runs one service for the app's stream [remote] and closes the stream. */
    fun open(output: OutputStream, local: Int, remote: Int, service: String) {
        when {
            service.startsWith("shell,v2,raw:") -> {
                writePacket(output, AdbPacket(A_OKAY, local, remote))
                val (code, out, err) = run(service.removePrefix("shell,v2,raw:"))
                val body = ByteArrayOutputStream()
                if (out.isNotEmpty()) body.write(shellPacket(1, out))
                if (err.isNotEmpty()) body.write(shellPacket(2, err))
                body.write(shellPacket(3, byteArrayOf(code.toByte())))
                writePacket(output, AdbPacket(A_WRTE, local, remote, body.toByteArray()))
            }
            service == "tcpip:$ADB_PORT" -> {
                writePacket(output, AdbPacket(A_OKAY, local, remote))
                writePacket(output, AdbPacket(A_WRTE, local, remote, "restarting in TCP mode port: $ADB_PORT\n".toByteArray()))
                openNetwork()
            }
        }
        writePacket(output, AdbPacket(A_CLSE, local, remote))
    }

    private fun run(command: String): Triple<Int, ByteArray, ByteArray> {
        val words = command.trim().split(Regex("\\s+"))
        if (words.take(2) == listOf("pm", "grant")) return grant(words.drop(2))
        val shell = ProcessBuilder("sh", "-c", command)
        val stubs = System.getProperty("stubs", "stubs")
        shell.environment()["PATH"] = "${File(stubs, "bin").absolutePath}:${System.getenv("PATH")}"
        shell.environment()["STUB_STATE"] = state.path
        val process = shell.start()
        process.outputStream.close()
        val err = process.errorStream.readBytes()
        val out = process.inputStream.readBytes()
        return Triple(process.waitFor(), out, err)
    }

    /** `pm grant [--user N] PACKAGE PERMISSION`, for the app in this run. */
    private fun grant(args: List<String>): Triple<Int, ByteArray, ByteArray> {
        val rest = if (args.firstOrNull() == "--user") args.drop(2) else args
        if (rest.size != 2 || rest[0] != app.packageName) {
            return Triple(255, ByteArray(0), "Exception occurred while executing 'grant': unknown package ${rest.firstOrNull()}\n".toByteArray())
        }
        shadowOf(app).grantPermissions(rest[1])
        return Triple(0, ByteArray(0), ByteArray(0))
    }

    private fun shellPacket(id: Int, data: ByteArray): ByteArray =
        ByteBuffer.allocate(5 + data.size).order(ByteOrder.LITTLE_ENDIAN).put(id.toByte()).putInt(data.size).put(data).array()
}

/** The modulus of a key in ADB's public key format: base64 of length, n0inv, modulus, rr, exponent. */
fun adbKeyModulus(payload: ByteArray): BigInteger {
    val raw = Base64.getDecoder().decode(String(payload).trimEnd('\u0000').trim().substringBefore(' '))
    val words = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    return BigInteger(1, raw.copyOfRange(8, 8 + words * 4).reversedArray())
}

/** Whether [signature] is the token signed with the private half of the key with [modulus]. */
private fun signs(modulus: BigInteger, token: ByteArray, signature: ByteArray): Boolean {
    val opened = BigInteger(1, signature).modPow(BigInteger.valueOf(65537), modulus).toByteArray()
    return opened.size >= token.size && opened.copyOfRange(opened.size - token.size, opened.size).contentEquals(token)
}

/** Serves each connection to [socket] on a thread of its own, until the socket is closed. */
fun serveEach(socket: ServerSocket, name: String, serve: (Socket) -> Unit) = Thread({
    while (!socket.isClosed) {
        val client = try {
            socket.accept()
        } catch (e: IOException) {
            return@Thread
        }
        Thread({ serve(client) }, "$name-connection").apply { isDaemon = true }.start()
    }
}, "$name-port").apply { isDaemon = true }.start()
