/*
 * Checks both print paths of the bridge: raw ESC/POS bytes sent to a bonded Bluetooth printer, and
 * a PDF ticket handed to Android printing. Bluetooth output reaches the test through a pipe and is
 * parsed into raster bands whose row width follows the paper setting. The PDF path runs under
 * shadows that record the print job and turn its pages into one PNG.
 */
package ma.itmor.hanouti;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.Settings;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import stubs.PdfPages;
import stubs.PrintSpooler;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTest extends AppCase {
  static final String TICKET = "[\"Hanouti\",\"Pain x2  4,00 DH\",\"Total 4,00 DH\"]";

  private void bluetooth(boolean on, BluetoothDevice... bonded) {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(on);
    shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
  }

  /** A fresh socket for the next print (Robolectric shares one socket, closed after each print), read through a pipe. */
  private static PipedInputStream printer(BluetoothDevice device) throws Exception {
    ShadowBluetoothDevice.reset();
    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    // A 1 MiB pipe buffer holds a whole ticket, so the print thread's writes don't block waiting
    // for a reader, and darkBits reads everything at once afterwards.
    PipedInputStream printer = new PipedInputStream(1 << 20);
    shadowOf(socket).setOutputStream(new PipedOutputStream(printer));
    return printer;
  }

  /** Reads what the printer received: ESC @, raster bands of the given row width, feed and cut; returns the dark bits. */
  private static int darkBits(PipedInputStream printer, int bytesPerRow) throws Exception {
    byte[] b = new byte[printer.available()];
    printer.read(b);
    assertArrayEquals(new byte[] {27, 64}, Arrays.copyOf(b, 2));
    int i = 2, dark = 0;
    // Each band header is GS v 0 (29 118 48), mode 0, bytes per row as a little-endian pair, then
    // a little-endian row count. For example, 48 bytes per row give 384 dots.
    while (b[i] == 29 && b[i + 1] == 118) {
      assertArrayEquals(new byte[] {29, 118, 48, 0, (byte) bytesPerRow, 0}, Arrays.copyOfRange(b, i, i + 6));
      int rows = (b[i + 6] & 255) | (b[i + 7] & 255) << 8;
      // Counts set bits, one per printed dot, over the band's rows × bytesPerRow data bytes.
      for (int k = i + 8; k < i + 8 + rows * bytesPerRow; k++) dark += Integer.bitCount(b[k] & 255);
      i += 8 + rows * bytesPerRow;
    }
    // After the last band, only three line feeds and the cut command may remain.
    assertArrayEquals(new byte[] {10, 10, 10, 29, 86, 65, 0}, Arrays.copyOfRange(b, i, b.length));
    return dark;
  }

  // Job 8: the chosen printer gets the ESC/POS ticket and is remembered for the next one.
  @Test public void printsOverBluetoothAndRemembersPrinter() throws Exception {
    page();
    BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    shadowOf(device).setName("PT-210");
    bluetooth(true, device);
    PipedInputStream printer = printer(device);
    bridge.printBluetooth(TICKET);
    // With no remembered printer, the first print asks for one in a dialog; a second request while
    // that dialog is open is refused.
    AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Imprimante thermique ESC/POS", shadowOf(choice).getTitle());
    bridge.printBluetooth(TICKET);
    assertEquals("error:Une impression est déjà en cours.", last());
    shadowOf(choice).clickOnItem(0);
    await(() -> last().equals("success:Ticket envoyé à l’imprimante."));
    // The default paper of 58 gives rows of 48 bytes.
    assertTrue(darkBits(printer, 48) > 100);
    assertEquals("PT-210", bridge.printer());

    // Paper 80 widens rows to 72 bytes (576 dots). The remembered printer is used without a new
    // dialog, as the latest dialog is still the first one.
    assertEquals("", bridge.save(STATE1.replace("\"paper\":58", "\"paper\":80"), 0));
    printer = printer(device);
    bridge.printBluetooth(TICKET);
    await(() -> Collections.frequency(events(), "success:Ticket envoyé à l’imprimante.") == 2);
    assertSame(choice, ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(darkBits(printer, 72) > 100);
    // After forgetPrinter the next print opens a new chooser.
    bridge.forgetPrinter();
    bridge.printBluetooth(TICKET);
    assertNotSame(choice, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test public void bluetoothErrorsAreReported() {
    page();
    bluetooth(false);
    bridge.printBluetooth(TICKET);
    assertEquals("error:Activez le Bluetooth et associez l’imprimante dans les réglages Android.", last());
    bluetooth(true);
    bridge.printBluetooth(TICKET);
    assertEquals("error:Aucune imprimante associée. Ouvrez les réglages Bluetooth Android.", last());
    // With no bonded printer, this ticket is still reported as invalid, so the ticket is checked
    // before the bonded devices.
    bridge.printBluetooth("{\"ligne\":1}");
    assertEquals("error:Ticket invalide.", last());
    bridge.bluetoothSettings();
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
  }

  // Job 9: the stand-in spooler runs the app's own adapter; pages follow the paper and the ticket's length.
  @Config(shadows = {PrintSpooler.class, PdfPages.class})
  @Test public void printsPdfTicketThroughAndroidPrinting() throws Exception {
    page();
    assertEquals("", bridge.save(STATE1.replace("\"paper\":58", "\"paper\":80"), 0));
    bridge.printSystem(TICKET);
    // Paper 80 selects an 80 mm media size; the PNG written by PdfPages is 227 wide, as 80 / 25.4
    // × 72 ≈ 226.8 points.
    assertEquals("Ticket 80 mm", PrintSpooler.attributes.getMediaSize().getLabel(activity.getPackageManager()));
    assertEquals(1, PrintSpooler.layout.getPageCount());
    Bitmap pages = BitmapFactory.decodeFile(PrintSpooler.written.getPath());
    assertEquals(227, pages.getWidth());
    assertEquals(842, pages.getHeight());
    int dark = 0;
    for (int y = 0; y < pages.getHeight(); y++) for (int x = 0; x < pages.getWidth(); x++) if (Color.red(pages.getPixel(x, y)) < 128) dark++;
    assertTrue(dark > 100);

    String[] lines = new String[100];
    Arrays.fill(lines, "\"Pain x2  4,00 DH\"");
    // This save returns to STATE1's paper of 58 at revision 2. A hundred lines need two pages,
    // stacked in the PNG, each 164 wide (58 mm ≈ 164.4 points).
    assertEquals("", bridge.save(STATE1.replace("\"revision\":1", "\"revision\":2"), 1));
    bridge.printSystem("[" + String.join(",", lines) + "]");
    assertEquals("Ticket 58 mm", PrintSpooler.attributes.getMediaSize().getLabel(activity.getPackageManager()));
    assertEquals(2, PrintSpooler.layout.getPageCount());
    pages = BitmapFactory.decodeFile(PrintSpooler.written.getPath());
    assertEquals(164, pages.getWidth());
    assertEquals(2 * 842, pages.getHeight());
    bridge.printSystem("pas un tableau");
    assertEquals("error:Ticket invalide.", last());
  }
}
