/*
 * Tests UsbPrinterModule through the host and phone helpers. Each test attaches devices to the
 * shadowed UsbManager, calls a module function by name with a RecordingPromise, and checks the
 * value or error code it settled to. Writes are checked against ShadowUsbPrinter's record of
 * transfer lengths and accepted bytes. That record lives in a companion object shared by all
 * tests, so it is cleared before each one. Permission requests stay pending until answerUsbDialog
 * delivers the module's broadcast.
 */
package expo.modules.usbprinter

import android.hardware.usb.UsbDevice
import android.util.Base64
import expo.modules.kotlin.modules.ModuleDefinition
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsbPrinterModuleTest {
    /**
     * One interface of class 7 with a 64-byte bulk OUT endpoint, which listDevices reports as a
     * printer.
     */
    private val printer = usbDevice("/dev/bus/usb/001/002", 1208, 514, "EPSON", "TM-T20", 7 to 64)
    /**
     * JUnit builds a new test instance for every test, so each test gets a freshly created module.
     */
    private val module = startModule(UsbPrinterModule())

    @Before
    fun clearPrinter() = ShadowUsbPrinter.clear()

    /**
     * ModuleDefinition.call runs the function on this thread, so the returned promise is already
     * settled unless the function parks it.
     */
    private fun call(function: String, vararg args: Any?, on: ModuleDefinition = module) =
        RecordingPromise().also { on.call(function, *args, promise = it) }

    private fun write(device: UsbDevice, data: ByteArray) =
        call("write", device.deviceName, Base64.encodeToString(data, Base64.NO_WRAP))

    @Test
    fun listDevicesMapsEachAttachedDevice() {
        attach(printer)
        val expected = mapOf("deviceName" to printer.deviceName, "vendorId" to 1208, "productId" to 514,
            "manufacturerName" to "EPSON", "productName" to "TM-T20", "isPrinter" to true)
        assertEquals(listOf(expected), call("listDevices").value)
    }

    /**
     * Attaching with permitted = true grants access up front, so no dialog is needed.
     */
    @Test
    fun hasPermissionReportsTheGrant() {
        attach(printer, permitted = true)
        assertEquals(true, call("hasPermission", printer.deviceName).value)
    }

    @Test
    fun requestPermissionResolvesTrueWhenTheUserAllows() {
        attach(printer)
        val promise = call("requestPermission", printer.deviceName)
        // The request parks until the dialog is answered.
        assertFalse(promise.settled)
        answerUsbDialog(printer, allow = true)
        assertEquals("resolved true", promise.toString())
    }

    @Test
    fun writeSendsTheDecodedBytesToThePrinter() {
        attach(printer, permitted = true)
        val promise = call("write", printer.deviceName, "G0AbYQFTaG9wCgoKHVYA")
        // The printer must receive exactly the decoded payload, and the promise must resolve true.
        assertEquals("resolved true", promise.toString())
        assertEquals("1b401b610153686f700a0a0a1d5600", ShadowUsbPrinter.received.toByteArray().joinToString("") { "%02x".format(it) })
    }

    @Test
    fun onDestroyCancelsAParkedRequest() {
        attach(printer)
        val promise = call("requestPermission", printer.deviceName)
        module.destroy()
        // Destroying the module rejects a still-parked request with CANCELLED instead of leaving
        // it pending.
        assertEquals("CANCELLED", promise.error?.code)
    }

    @Test
    fun writePicksTheBulkOutInterface() {
        // a 3000-byte packet cuts 20000 bytes into 15000 + 5000, a 64-byte one into 16384 + 3616
        val data = ByteArray(20000)
        // The vendor-class interface comes first yet the class 7 interface is used; on vendorOnly,
        // class 7 has no endpoint, so the first class-255 interface with an endpoint is used.
        val printerAfterVendor = usbDevice("/dev/bus/usb/001/003", 1, 1, null, null, 255 to 3000, 7 to 64)
        val vendorOnly = usbDevice("/dev/bus/usb/001/004", 1, 2, null, null, 7 to null, 255 to 3000, 255 to 64)
        val noBulkOut = usbDevice("/dev/bus/usb/001/005", 1, 3, null, null, 7 to null, 3 to null)
        for (device in listOf(printerAfterVendor, vendorOnly, noBulkOut)) attach(device, permitted = true)

        write(printerAfterVendor, data)
        assertEquals(listOf(16384, 3616), ShadowUsbPrinter.transferLengths)
        ShadowUsbPrinter.clear()
        write(vendorOnly, data)
        assertEquals(listOf(15000, 5000), ShadowUsbPrinter.transferLengths)
        assertEquals("NO_BULK_OUT", write(noBulkOut, data).error?.code)
    }

    @Test
    fun writeSendsInChunksUntilEveryByteIsAccepted() {
        attach(printer, permitted = true)
        write(printer, ByteArray(40000))
        // 16384 + 16384 + 7232 = 40000.
        assertEquals(listOf(16384, 16384, 7232), ShadowUsbPrinter.transferLengths)

        ShadowUsbPrinter.clear()
        val data = ByteArray(1000) { it.toByte() }
        // The first transfer accepts only 100 of 1000 bytes, so the remaining 900 are sent again.
        // The received bytes equal the data, so the resend starts at offset 100.
        ShadowUsbPrinter.nextResults += 100
        assertEquals("resolved true", write(printer, data).toString())
        assertEquals(listOf(1000, 900), ShadowUsbPrinter.transferLengths)
        assertArrayEquals(data, ShadowUsbPrinter.received.toByteArray())

        // A queued result is consumed by the next transfer: -1 rejects with WRITE_TIMEOUT and 0
        // rejects with WRITE_ZERO.
        ShadowUsbPrinter.nextResults += -1
        assertEquals("WRITE_TIMEOUT", write(printer, data).error?.code)
        ShadowUsbPrinter.nextResults += 0
        assertEquals("WRITE_ZERO", write(printer, data).error?.code)
    }

    @Test
    fun writeRejectsWhatCannotBePrinted() {
        attach(printer)
        // Attached without permission. An unknown name and a missing grant are both rejected
        // before any transfer.
        assertEquals("DEVICE_NOT_FOUND", call("write", "/dev/bus/usb/009/009", "G0A=").error?.code)
        assertEquals("NO_PERMISSION", call("write", printer.deviceName, "G0A=").error?.code)
        assertEquals(emptyList<Int>(), ShadowUsbPrinter.transferLengths)
        attach(printer, permitted = true)
        // With permission granted, a one-character payload is rejected with WRITE_FAILED.
        assertEquals("WRITE_FAILED", call("write", printer.deviceName, "A").error?.code)
    }

    @Test
    fun requestPermissionOutcomes() {
        val scanner = usbDevice("/dev/bus/usb/001/003", 1155, 22336, null, null, 3 to null)
        attach(printer, permitted = true)
        attach(scanner)
        // Permission is already held, so the request resolves true at once.
        val granted = call("requestPermission", printer.deviceName)
        assertEquals("resolved true", granted.toString())

        // A second request for the same device cancels the one still parked, and a denial then
        // rejects the newer request with PERM_DENIED.
        val replaced = call("requestPermission", scanner.deviceName)
        val denied = call("requestPermission", scanner.deviceName)
        assertEquals("CANCELLED", replaced.error?.code)
        answerUsbDialog(scanner, allow = false)
        assertEquals("PERM_DENIED", denied.error?.code)

        assertEquals("DEVICE_NOT_FOUND", call("requestPermission", "/dev/bus/usb/009/009").error?.code)
    }

    @Test
    fun missingDevicesAndNames() {
        // With nothing attached, hasPermission resolves false rather than rejecting, and
        // listDevices resolves to an empty list.
        assertEquals(false, call("hasPermission", printer.deviceName).value)
        assertEquals(emptyList<Any>(), call("listDevices").value)
        attach(usbDevice("/dev/bus/usb/001/003", 1155, 22336, null, null, 3 to null))
        val device = (call("listDevices").value as List<*>).single() as Map<*, *>
        // Null manufacturer and product names are reported as empty strings, and a device whose
        // only interface is class 3 is not a printer.
        assertEquals(listOf("", "", false), listOf(device["manufacturerName"], device["productName"], device["isPrinter"]))
    }

    @Test
    fun eachCallRejectsWithItsOwnCodeWithoutAContext() {
        // A module started with a null reactContext rejects every function with its own code
        // instead of throwing.
        val noContext = startModule(UsbPrinterModule(), reactContext = null)
        val codes = listOf("listDevices" to emptyList(), "hasPermission" to listOf("x"), "requestPermission" to listOf("x"), "write" to listOf("x", "G0A="))
            .map { (function, args) -> call(function, *args.toTypedArray(), on = noContext).error?.code }
        assertEquals(listOf("LIST_FAILED", "PERM_CHECK_FAILED", "REQ_PERM_FAILED", "WRITE_FAILED"), codes)
    }
}
