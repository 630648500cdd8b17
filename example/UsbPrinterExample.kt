/*
 * Plays the Expo host and the phone under Robolectric: creates the module that
 * expo-module.config.json names, gives it an AppContext, runs OnCreate, then runs the call file
 * line by line as the app's JavaScript would and prints what each promise settled to.
 *   mvn -q test -Dtest=UsbPrinterExample -Dcalls=example/calls.txt
 */
package expo.modules.usbprinter

import expo.modules.kotlin.modules.Module
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsbPrinterExample {
    @Test
    fun run() {
        // The module class is the first name in the android modules list of
        // expo-module.config.json. It is built with its no-argument constructor, and startModule
        // gives it an AppContext and runs OnCreate before any call.
        val config = JSONObject(File("expo-module.config.json").readText())
        val className = config.getJSONObject("android").getJSONArray("modules").getString(0)
        val module = startModule(Class.forName(className).getDeclaredConstructor().newInstance() as Module)
        // current holds the last line read. A promise that settles after a later line prints with
        // its own line in brackets; for example, a parked requestPermission cancelled by a later
        // destroy line.
        var current = ""
        var destroyed = false
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            current = line
            println(line)
            val promise = RecordingPromise { println(if (current == line) "  $it" else "  ($line) $it") }
            val words = line.split(Regex("\\s+"))
            // An attach line gives name, vendor id, product id, manufacturer and product, with "-"
            // for null, then one interface per word: "7:64" is class 7 with a 64-byte bulk OUT
            // endpoint, and "3" is class 3 with none.
            when (words[0]) {
                "attach" -> attach(usbDevice(words[1], words[2].toInt(), words[3].toInt(),
                    words[4].takeIf { it != "-" }, words[5].takeIf { it != "-" },
                    *words.drop(6).map { it.substringBefore(":").toInt() to it.substringAfter(":", "").toIntOrNull() }.toTypedArray()))
                "listDevices" -> module.call("listDevices", promise = promise)
                "hasPermission" -> module.call("hasPermission", words[1], promise = promise)
                "requestPermission" -> {
                    module.call("requestPermission", words[1], promise = promise)
                    val device = usbManager.deviceList[words[1]]
                    // The dialog is answered only while the promise is pending and the device is
                    // attached. "allow" grants, "none" leaves it unanswered, and any other word
                    // denies.
                    if (!promise.settled && device != null && words[2] != "none") answerUsbDialog(device, words[2] == "allow")
                }
                "write" -> {
                    // Clearing first makes the printed lengths and bytes belong to this write
                    // alone.
                    ShadowUsbPrinter.clear()
                    module.call("write", words[1], words[2], promise = promise)
                    val bytes = ShadowUsbPrinter.received.toByteArray()
                    println("  printer: transfers ${ShadowUsbPrinter.transferLengths}, ${bytes.size} bytes " +
                        bytes.take(64).joinToString(" ") { "%02x".format(it) })
                }
                "destroy" -> { module.destroy(); destroyed = true }
                else -> println("  unknown line")
            }
        }
        // A call file without a destroy line still gets OnDestroy.
        if (!destroyed) module.destroy()
    }
}
