/*
 * Exposes four asynchronous calls to JavaScript that list attached USB devices, check or request
 * the Android USB permission for one, and push base64-encoded bytes to it over a bulk OUT
 * endpoint. Devices are looked up afresh in UsbManager.deviceList by deviceName on every call, so
 * callers pass back the deviceName that listDevices returned. A permission request parks its
 * promise in pendingPermissions under that name, and the broadcast receiver registered at creation
 * settles it when the system reports the user's choice. write needs a granted permission first,
 * otherwise it rejects with NO_PERMISSION.
 */
package expo.modules.usbprinter

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Base64

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.ConcurrentHashMap

/**
 * Expo module bridging ESC/POS over a direct USB-OTG link to thermal receipt printers.
 *
 * Flow:
 *   listDevices()              -> list attached USB devices
 *   requestPermission(name)    -> Promise<Boolean>, shows the Android USB-permission dialog
 *   hasPermission(name)        -> Promise<Boolean>
 *   write(name, b64)           -> Promise<Boolean>, ships raw ESC/POS bytes to the device
 *                                 (every failure rejects with a coded error)
 */
class UsbPrinterModule : Module() {
    // Receiver for the USB-permission broadcast, registered on module creation
    private var permissionReceiver: BroadcastReceiver? = null

    // device.deviceName key -> pending Promise waiting for the user's decision on that device
    private val pendingPermissions = ConcurrentHashMap<String, Promise>()

    override fun definition() = ModuleDefinition {
        Name("UsbPrinter")

        // start listening for the USB-permission broadcast as soon as the module instance comes
        // up, so the grant/deny broadcast of a later requestPermission() call is not dropped
        OnCreate { registerReceiver() }
        // Teardown also rejects and clears every still-parked permission promise, see
        // unregisterReceiver.
        OnDestroy { unregisterReceiver() }

        AsyncFunction("listDevices") { promise: Promise ->
            try {
                val mgr = usbManager()
                // An empty deviceList resolves to an empty list rather than rejecting.
                val list = mgr.deviceList.values.map { deviceToMap(it) }
                promise.resolve(list)
            } catch (e: Exception) {
                promise.reject(CodedException("LIST_FAILED", e.message ?: "failed to list usb devices", e))
            }
        }

        AsyncFunction("hasPermission") { deviceName: String, promise: Promise ->
            try {
                val mgr = usbManager()
                // A name missing from deviceList, for example an unplugged device, resolves false
                // here, whereas requestPermission and write reject with DEVICE_NOT_FOUND.
                val dev = mgr.deviceList[deviceName]
                if (dev == null) {
                    promise.resolve(false)
                } else {
                    promise.resolve(mgr.hasPermission(dev))
                }
            } catch (e: Exception) {
                promise.reject(CodedException("PERM_CHECK_FAILED", e.message ?: "permission check failed", e))
            }
        }

        AsyncFunction("requestPermission") { deviceName: String, promise: Promise ->
            try {
                val mgr = usbManager()
                val dev = mgr.deviceList[deviceName]
                if (dev == null) {
                    promise.reject(CodedException("DEVICE_NOT_FOUND", "الجهاز غير موصول", null))
                    return@AsyncFunction
                }
                // When access is already granted, this resolves true at once, with no dialog and
                // no entry in pendingPermissions.
                if (mgr.hasPermission(dev)) {
                    promise.resolve(true)
                    return@AsyncFunction
                }
                // permissionReceiver is normally already registered via OnCreate; we must not
                // park a promise with no receiver listening for its grant/deny broadcast
                if (permissionReceiver == null) registerReceiver()
                // registerReceiver returns without registering when reactContext is null, which
                // leaves the field null at this point.
                if (permissionReceiver == null) {
                    promise.reject(CodedException("NO_RECEIVER", "تعذر تهيئة مستقبل إذن USB — أعد تشغيل التطبيق", null))
                    return@AsyncFunction
                }
                // The promise is parked before the request is issued so the entry exists when the
                // broadcast arrives; a second request for the same name replaces the earlier
                // entry, which is rejected with CANCELLED so its caller does not hang.
                pendingPermissions.put(deviceName, promise)?.reject(CodedException("CANCELLED", "ألغيت العملية", null))
                val context = appContext.reactContext ?: throw IllegalStateException("no context")
                // FLAG_MUTABLE is added only from API 31, where an explicit mutability flag is
                // required; older versions get FLAG_UPDATE_CURRENT alone.
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
                // setPackage() restricts the broadcast to this app; newer Android versions reject
                // a FLAG_MUTABLE PendingIntent built from an implicit intent
                val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
                // mutable so the system can fill in EXTRA_DEVICE/EXTRA_PERMISSION_GRANTED when firing
                val pendingIntent = PendingIntent.getBroadcast(context, deviceName.hashCode(), intent, flags)
                // The promise stays open here; the receiver in registerReceiver resolves or
                // rejects it when the system broadcasts the user's decision.
                mgr.requestPermission(dev, pendingIntent)
            } catch (e: Exception) {
                // Dropping the parked entry stops the receiver from later settling a promise that
                // this branch has already rejected.
                pendingPermissions.remove(deviceName)
                promise.reject(CodedException("REQ_PERM_FAILED", e.message ?: "permission request failed", e))
            }
        }

        AsyncFunction("write") { deviceName: String, base64: String, promise: Promise ->
            try {
                // Malformed base64 throws IllegalArgumentException, which reaches the generic
                // branch and becomes WRITE_FAILED.
                val bytes = Base64.decode(base64, Base64.NO_WRAP)
                writeBytes(deviceName, bytes)
                promise.resolve(true)
            } catch (e: CodedException) {
                // Coded errors thrown by writeBytes, such as NO_PERMISSION or WRITE_TIMEOUT, keep
                // their own code instead of being wrapped.
                promise.reject(e)
            } catch (e: Exception) {
                promise.reject(CodedException("WRITE_FAILED", e.message ?: "USB print failed", e))
            }
        }
    }

    /**
     * When there is no React context this throws IllegalStateException, and each caller's catch
     * turns it into that caller's own coded rejection.
     */
    private fun usbManager(): UsbManager {
        val context = appContext.reactContext ?: throw IllegalStateException("no context")
        return context.getSystemService(Context.USB_SERVICE) as UsbManager
    }

    /**
     * Null manufacturer or product names become empty strings. isPrinter only checks the interface
     * class, so a device flagged true can still fail in write with NO_BULK_OUT.
     */
    private fun deviceToMap(dev: UsbDevice) =
        mapOf(
            "deviceName" to dev.deviceName,
            "vendorId" to dev.vendorId,
            "productId" to dev.productId,
            "manufacturerName" to (dev.manufacturerName ?: ""),
            "productName" to (dev.productName ?: ""),
            "isPrinter" to (0 until dev.interfaceCount).any { dev.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER }
        )

    /**
     * Each call opens, claims, writes and closes its own connection, and every failure stage
     * throws a CodedException with a distinct code.
     */
    private fun writeBytes(deviceName: String, data: ByteArray) {
        val mgr = usbManager()
        val dev = mgr.deviceList[deviceName]
            ?: throw CodedException("DEVICE_NOT_FOUND", "الطابعة غير موصولة عبر USB", null)
        if (!mgr.hasPermission(dev)) {
            throw CodedException("NO_PERMISSION", "ما تم منح صلاحية الوصول للطابعة. الرجاء المحاولة مرة أخرى والموافقة عند ظهور الإشعار.", null)
        }
        // find the USB printer-class interface (class 7) with a bulk OUT endpoint; fall back to
        // the first interface exposing a bulk OUT endpoint if the class isn't declared
        var iface: UsbInterface? = null
        var outEp: UsbEndpoint? = null
        // Example: interfaces [class 255 with bulk OUT, class 7 with bulk OUT]. The first is kept
        // provisionally, then replaced by the class 7 one and the loop breaks; without a class 7
        // interface, the first candidate stays.
        for (i in 0 until dev.interfaceCount) {
            val cand = dev.getInterface(i)
            val isPrinterClass = cand.interfaceClass == UsbConstants.USB_CLASS_PRINTER
            val bulkOut = findBulkOut(cand)
            if (bulkOut != null) {
                if (isPrinterClass) { iface = cand; outEp = bulkOut; break }
                if (iface == null) { iface = cand; outEp = bulkOut }
            }
        }
        if (iface == null || outEp == null) {
            throw CodedException("NO_BULK_OUT", "الطابعة لا تدعم الطباعة عبر USB المباشر (لا يوجد bulk OUT endpoint).", null)
        }
        // The device is opened only after an endpoint has been found, so a NO_BULK_OUT failure
        // never leaves a connection open.
        val conn = mgr.openDevice(dev)
            ?: throw CodedException("OPEN_FAILED", "تعذر فتح اتصال USB مع الطابعة.", null)
        try {
            // With force set to true, Android detaches any kernel driver that is bound to the
            // interface.
            if (!conn.claimInterface(iface, true)) {
                throw CodedException("CLAIM_FAILED", "تعذر حجز واجهة USB للطابعة.", null)
            }
            // chunk writes in multiples of the endpoint max packet size to avoid transfer stalls
            // on large payloads
            val packetSize = outEp.maxPacketSize.takeIf { it > 0 } ?: 64
            // The chunk size is rounded down to a multiple of the packet size. With 64 it is
            // 16384/64=256, then 256*64=16384; with 512 it is 32*512=16384. A packet size above
            // 16384 gives 0, which falls back to one packet.
            val chunk = ((16 * 1024 / packetSize) * packetSize).takeIf { it > 0 } ?: packetSize
            var offset = 0
            // For a 40000-byte payload with a 16384-byte chunk, the writes are 16384, 16384 and
            // 7232 bytes. An empty payload skips the loop but still claims and releases the
            // interface, and then resolves true.
            while (offset < data.size) {
                val len = minOf(chunk, data.size - offset)
                // A payload that fits in one chunk is sent without copying; otherwise the slice is
                // copied because this bulkTransfer overload starts at index 0.
                val part = if (offset == 0 && len == data.size) data else data.copyOfRange(offset, offset + len)
                // Timeout is 5000 ms; a negative result means the transfer failed or timed out.
                val n = conn.bulkTransfer(outEp, part, len, 5000)
                if (n < 0) throw CodedException("WRITE_TIMEOUT", "انتهت مهلة الإرسال للطابعة. تحقق من الاتصال والورق.", null)
                if (n == 0) throw CodedException("WRITE_ZERO", "الطابعة لم تستقبل البيانات.", null)
                // The offset advances by the bytes actually accepted, so after a short transfer
                // the remainder is sent on the next pass.
                offset += n
            }
        } finally {
            // Each cleanup call has its own guard so a failed release cannot skip close, and
            // neither can hide the exception already propagating.
            try { conn.releaseInterface(iface) } catch (_: Exception) {}
            try { conn.close() } catch (_: Exception) {}
        }
    }

    /**
     * Returns the first bulk OUT endpoint in index order, or null when the interface has none.
     */
    private fun findBulkOut(iface: UsbInterface): UsbEndpoint? {
        for (i in 0 until iface.endpointCount) {
            val ep = iface.getEndpoint(i)
            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_OUT) {
                return ep
            }
        }
        return null
    }

    private fun registerReceiver() {
        // Without a context this returns silently and leaves permissionReceiver null, which
        // requestPermission checks for.
        val context = appContext.reactContext ?: return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent?.action != ACTION_USB_PERMISSION) return
                // From API 33 the typed getParcelableExtra overload is used; older versions use
                // the deprecated untyped one.
                val dev = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                }
                // If the extra is missing it defaults to false, so the result is treated as a
                // denial.
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                // A broadcast without a device extra is ignored. The key matches because
                // pendingPermissions is keyed by deviceName.
                val key = dev?.deviceName ?: return
                // Removing before settling ensures each parked promise is settled once; a
                // broadcast for a name with no entry does nothing.
                pendingPermissions.remove(key)?.let { p ->
                    if (granted) {
                        p.resolve(true)
                    } else {
                        p.reject(CodedException("PERM_DENIED", "تم رفض صلاحية USB من قبل المستخدم.", null))
                    }
                }
            }
        }
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED blocks broadcasts from other apps. The PendingIntent is sent
            // under this app's identity, so it still arrives.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        // The field is set only after registration, so a non-null value means a receiver is
        // listening.
        permissionReceiver = receiver
    }

    private fun unregisterReceiver() {
        val context = appContext.reactContext ?: return
        permissionReceiver?.let {
            // Failures such as unregistering a receiver that is no longer registered are
            // swallowed.
            try { context.unregisterReceiver(it) } catch (_: Exception) {}
        }
        permissionReceiver = null
        // module instance is gone — reject anything already parked so JS callers never hang
        // forever on a promise that can no longer be resolved
        for (p in pendingPermissions.values) {
            // Each rejection is guarded so one failure does not stop the rest; the map is cleared
            // afterwards.
            try { p.reject(CodedException("CANCELLED", "ألغيت العملية", null)) } catch (_: Exception) {}
        }
        pendingPermissions.clear()
    }

    companion object {
        /**
         * The intent, the filter and the onReceive check all use this one action, so they must
         * stay identical.
         */
        private const val ACTION_USB_PERMISSION = "sa.draralio.cashier.USB_PERMISSION"
    }
}
