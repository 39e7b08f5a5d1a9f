/*
 * Stand-in for Android's print service, which Robolectric lacks: there PrintManager.print never
 * calls the adapter. This shadow of PrintManager runs the app's PrintDocumentAdapter as the print
 * spooler does: onStart, a layout for the job's attributes, a write of all pages to a file, then
 * onFinish. The last job's attributes, layout and written file are kept for the tests.
 */
package stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintSpooler {
    public static PrintAttributes attributes;
    public static PrintDocumentInfo layout;
    public static File written;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes requested) {
        attributes = requested;
        layout = null;
        written = null;
        CancellationSignal signal = new CancellationSignal();
        adapter.onStart();
        adapter.onLayout(null, requested, signal, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { layout = info; }
        }, new Bundle());
        if (layout != null) {
            try {
                File file = File.createTempFile("print-", null);
                try (ParcelFileDescriptor output = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE)) {
                    adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, output, signal, new PrintDocumentAdapter.WriteResultCallback() {
                        @Override public void onWriteFinished(PageRange[] pages) { written = file; }
                    });
                }
            } catch (IOException e) { throw new UncheckedIOException(e); }
        }
        adapter.onFinish();
        return null;
    }
}
