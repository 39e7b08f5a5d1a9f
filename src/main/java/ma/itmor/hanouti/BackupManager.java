/*
 * Keeps a copy of the latest app-state JSON in a user-chosen content URI, wrapped in an envelope
 * with an export time and a SHA-256 of the state text. queue stores the newest JSON and schedules
 * writeLatest on a single-thread executor, after 1500 ms or at once when immediate. connect takes
 * a persistable grant, resets the recorded revision and forces an immediate write. The "backup"
 * preferences hold the uri, last written revision, writtenAt and error, and status reports these
 * as JSON. latest and pending are guarded by this object's monitor; busy is volatile because
 * status reads it from other threads.
 */
package ma.itmor.hanouti;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class BackupManager {
    interface Listener { void changed(); }
    private final Context context;
    private final SharedPreferences prefs;
    private final Listener listener;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> pending;
    private String latest = "";
    private volatile boolean busy = false;

    BackupManager(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("backup", Context.MODE_PRIVATE);
        this.listener = listener;
    }

    synchronized void queue(String json, boolean immediate) {
        // Any JSON whose text contains the quoted key loadError is dropped before it becomes
        // latest, so it is never written.
        if (json == null || json.isEmpty() || json.contains("\"loadError\"")) return;
        latest = json;
        // latest is kept even while no location is set, so connect and flush can write it later.
        if (prefs.getString("uri", "").isEmpty()) return;
        if (!immediate) {
            // Debounced calls skip a state whose revision equals the last written one; for
            // example, with 7 stored, a state at revision 7 schedules nothing. Missing or
            // unparsable revisions also drop the call.
            try { if (new JSONObject(json).getInt("revision") == prefs.getInt("revision", -1)) return; }
            catch (Exception error) { return; }
        }
        // cancel(false) lets a write already running finish and only replaces one not yet started,
        // so a burst within 1500 ms becomes one write of latest.
        if (pending != null) pending.cancel(false);
        pending = executor.schedule(this::writeLatest, immediate ? 0 : 1500, TimeUnit.MILLISECONDS);
    }

    void connect(Uri uri, int flags, String currentState) throws Exception {
        if (uri == null || !"content".equals(uri.getScheme())) throw new IOException("Emplacement incompatible.");
        // Only the read and write grant bits are passed on, since those are the ones a persistable
        // grant accepts.
        int mode = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if ((mode & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) throw new IOException("Cet emplacement ne permet pas l’écriture.");
        context.getContentResolver().takePersistableUriPermission(uri, mode);
        String previous = prefs.getString("uri", "");
        // Revision -1 matches no real revision, so the next debounced queue always writes.
        prefs.edit().putString("uri", uri.toString()).putInt("revision", -1).putString("error", "").remove("writtenAt").apply();
        // The old grant is released only after the new one is taken and stored.
        if (!previous.isEmpty() && !previous.equals(uri.toString())) release(previous);
        queue(currentState, true);
        listener.changed();
    }

    synchronized void disconnect() {
        if (pending != null) pending.cancel(false);
        String previous = prefs.getString("uri", "");
        // commit clears synchronously, so a write still in flight finds a different uri afterwards
        // and records nothing.
        prefs.edit().clear().commit();
        release(previous);
        listener.changed();
    }

    private void release(String value) {
        try { if (!value.isEmpty()) context.getContentResolver().releasePersistableUriPermission(Uri.parse(value), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); }
        catch (Exception ignored) {}
    }

    private void writeLatest() {
        final String json;
        final String uriText;
        // Values are snapshotted under the lock and the I/O runs outside it, so queue never waits
        // on a slow write.
        synchronized (this) { json = latest; uriText = prefs.getString("uri", ""); }
        if (uriText.isEmpty() || json.isEmpty()) return;
        // The listener is called here on the executor thread, not the caller's.
        busy = true; listener.changed();
        try {
            JSONObject data = new JSONObject(json);
            int revision = data.getInt("revision");
            // The hash is taken over the exact stored text, not over the data object as
            // re-serialised in the envelope.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte value : digest) hex.append(String.format("%02x", value & 0xff));
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            date.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject envelope = new JSONObject();
            envelope.put("app", "Hanouti");
            envelope.put("version", "0.2.0");
            envelope.put("exportedAt", date.format(new Date()));
            envelope.put("data", data);
            envelope.put("stateSha256", hex.toString());
            // Mode "wt" truncates, so a shorter backup leaves no trailing bytes from a longer one.
            try (OutputStream output = context.getContentResolver().openOutputStream(Uri.parse(uriText), "wt")) {
                if (output == null) throw new IOException();
                output.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
                output.flush();
            }
            synchronized (this) {
                // Results are recorded only if the location is unchanged, so a disconnect or
                // reconnect during the write never receives stale status.
                if (uriText.equals(prefs.getString("uri", ""))) prefs.edit().putInt("revision", revision).putLong("writtenAt", System.currentTimeMillis()).putString("error", "").apply();
            }
        } catch (Exception error) {
            synchronized (this) {
                if (uriText.equals(prefs.getString("uri", ""))) prefs.edit().putString("error", "Écriture impossible. Vérifiez Drive, la connexion et l’accès au fichier, puis réessayez.").apply();
            }
        } finally {
            busy = false; listener.changed();
        }
    }

    /**
     * revision -1 and writtenAt 0 mean nothing has been written yet; any JSON failure yields "{}".
     */
    String status() {
        try {
            JSONObject result = new JSONObject();
            String uri = prefs.getString("uri", "");
            result.put("connected", !uri.isEmpty());
            result.put("provider", uri.isEmpty() ? "" : Uri.parse(uri).getAuthority());
            result.put("revision", prefs.getInt("revision", -1));
            result.put("writtenAt", prefs.getLong("writtenAt", 0));
            result.put("error", prefs.getString("error", ""));
            result.put("busy", busy);
            return result.toString();
        } catch (Exception error) { return "{}"; }
    }

    /**
     * Re-queues as immediate, bypassing the same-revision skip.
     */
    synchronized void flush() { if (!latest.isEmpty()) queue(latest, true); }

    synchronized void close() {
        if (pending != null) pending.cancel(false);
        // The final write is submitted before shutdown, which still runs tasks already submitted.
        if (!latest.isEmpty() && !prefs.getString("uri", "").isEmpty()) executor.execute(this::writeLatest);
        executor.shutdown();
    }
}
