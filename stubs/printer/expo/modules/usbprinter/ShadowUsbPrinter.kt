/*
 * Stand-in for the USB thermal printer (a device, not to be had here): a Robolectric shadow of the
 * connection that UsbManager.openDevice returns. It keeps the length of each bulk transfer that
 * reaches it and the bytes it accepted; it accepts every byte unless told what the next transfers
 * return (a short count, 0 or -1). Robolectric's own shadow pipes the bytes into a small pipe that
 * blocks with no reader.
 */
package expo.modules.usbprinter

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.ByteArrayOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class ShadowUsbPrinter : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        transferLengths += length
        val accepted = nextResults.removeFirstOrNull() ?: length
        if (accepted > 0) received.write(buffer, 0, accepted)
        return accepted
    }

    companion object {
        val transferLengths = mutableListOf<Int>()
        val received = ByteArrayOutputStream()
        val nextResults = ArrayDeque<Int>()

        fun clear() {
            transferLengths.clear()
            received.reset()
            nextResults.clear()
        }
    }
}
