/*
 * The host's and the phone's side, under Robolectric, for the example and the tests: starts a module
 * as the Expo host does, records how its promises settle, plugs in USB devices and answers the
 * system's USB-permission dialog as the user would.
 */
package expo.modules.usbprinter

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

val context: Context get() = RuntimeEnvironment.getApplication()

val usbManager get() = context.getSystemService(Context.USB_SERVICE) as UsbManager

/** Gives the module its AppContext, then runs OnCreate, as the Expo host does. */
fun startModule(module: Module, reactContext: Context? = context): ModuleDefinition {
    module.appContext = AppContext(reactContext)
    return module.definition().also { it.create() }
}

class RecordingPromise(private val onSettle: (RecordingPromise) -> Unit = {}) : Promise {
    var settled = false
    var value: Any? = null
    var error: CodedException? = null

    override fun resolve(value: Any?) {
        settled = true
        this.value = value
        onSettle(this)
    }

    override fun reject(exception: CodedException) {
        settled = true
        error = exception
        onSettle(this)
    }

    override fun toString() = error?.let { "rejected ${it.code}: ${it.message}" } ?: "resolved $value"
}

/** A device with one interface per class; a packet size gives that interface a bulk OUT endpoint. */
fun usbDevice(name: String, vendorId: Int, productId: Int, manufacturer: String?, product: String?, vararg interfaces: Pair<Int, Int?>): UsbDevice {
    val ifaces = interfaces.mapIndexed { id, (ifaceClass, packetSize) ->
        UsbInterface(id, 0, null, ifaceClass, 0, 0).apply {
            setEndpoints(listOfNotNull(packetSize?.let { UsbEndpoint(0x01, 2, it, 0) }).toTypedArray())
        }
    }
    val config = UsbConfiguration(1, null, 0x80, 50).apply { setInterfaces(ifaces.toTypedArray()) }
    return UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, manufacturer, product, "1.0", arrayOf(config), "SN1", false, false, false, false, false)
        .build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String) = "SN1"
        })
}

fun attach(device: UsbDevice, permitted: Boolean = false) = shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted)

/** Answers the dialog through the module's own PendingIntent, as the system does. */
fun answerUsbDialog(device: UsbDevice, allow: Boolean) {
    if (allow) attach(device, true)
    val intent = Intent("sa.draralio.cashier.USB_PERMISSION").setPackage(context.packageName)
    val flags = PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
    PendingIntent.getBroadcast(context, device.deviceName.hashCode(), intent, flags)?.send(
        context, 0,
        Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow)
    )
    ShadowLooper.idleMainLooper()
}
