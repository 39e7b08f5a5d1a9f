package ma.itmor.hanouti;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Checks the bridge's storage and file work: snapshots kept in two slots with revision and schema
 * checks, export to and import from documents chosen through the system pickers, and automatic
 * backup to a document opened with persistable grants. Pickers are answered through the shadow
 * activity. The content resolver shadow supplies the streams the app reads and writes.
 */
public class DataTest extends AppCase {
  /**
   * The same state at revision 2, the successor that save accepts after STATE1.
   */
  static final String STATE2 = STATE1.replace("\"revision\":1", "\"revision\":2");
  final Uri uri = Uri.parse("content://docs.test/fichier");

  private ShadowContentResolver resolver() { return shadowOf(activity.getContentResolver()); }

  /** Answers the picker that the app opened last with a document. */
  private Intent pick(String action, Intent answer) {
    idle();
    // Fails if no picker was started, so idle() first lets posted work launch it.
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(action, picker.getAction());
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, answer);
    return picker;
  }

  private void tamperSlot1() {
    // Writes slot 1 through SQLite directly, bypassing save, with a body that differs from what
    // save stored; load() then answers loadError.
    activity.openOrCreateDatabase("hanouti.db", 0, null).execSQL("UPDATE snapshots SET body=? WHERE slot=1", new Object[] {STATE2.replace("[]", "[{}]")});
  }

  // Job 3: two slots, the revision check, the schema and the digest.
  @Test public void keepsTwoCheckedSlots() {
    // The second argument is the revision the page believes is stored: 0 for an empty store, then
    // 1. An empty string means success, after which load() gives STATE2 and previous() gives
    // STATE1.
    assertEquals("", bridge.save(STATE1, 0));
    assertEquals("", bridge.save(STATE2, 1));
    assertEquals(STATE2, bridge.load());
    assertEquals(STATE1, bridge.previous());
    assertEquals(2, bridge.revision());
    // Saving against revision 1 while 2 is stored is refused as a change made elsewhere. Revision
    // 4 on base 2 skips 3, and schema 2 is rejected. The next asserts show that none of these
    // refusals touched the stored states.
    assertEquals("Données modifiées. Fermez puis rouvrez Hanouti.", bridge.save(STATE2, 1));
    assertEquals("Version de données invalide.", bridge.save(STATE2.replace("\"revision\":2", "\"revision\":4"), 2));
    assertEquals("Version de données invalide.", bridge.save(STATE2.replace("\"schema\":1,\"revision\":2", "\"schema\":2,\"revision\":3"), 2));
    assertEquals(STATE2, bridge.load());
    assertEquals(STATE1, bridge.previous());
    tamperSlot1();
    assertEquals("{\"loadError\":true}", bridge.load());
  }

  // Job 5: the save picker, the text written to the picked document, one export at a time.
  @Test public void exportsToPickedDocument() throws Exception {
    page();
    // One character over 12,000,000 is refused before any picker opens, since the picker answered
    // below is the csv one.
    bridge.exportFile("x".repeat(12_000_001), "gros.json", "application/json");
    assertEquals("error:Fichier trop volumineux.", last());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    resolver().registerOutputStream(uri, out);
    bridge.exportFile("nom;prix\npain;2,00", "ventes été.csv", "text/csv");
    // A second export while the first picker is still open is refused, and the picked document
    // receives only the first text.
    bridge.exportFile("autre", "autre.csv", "text/csv");
    assertEquals("error:Un export est déjà ouvert.", last());
    Intent picker = pick(Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(uri));
    assertEquals("text/csv", picker.getType());
    // In "ventes été.csv" the space and both é become underscores, giving ventes__t_.csv.
    assertEquals("ventes__t_.csv", picker.getStringExtra(Intent.EXTRA_TITLE));
    await(() -> last().equals("success:Fichier enregistré."));
    assertEquals("nom;prix\npain;2,00", out.toString("UTF-8"));
  }

  // Job 6: the open picker, the file's text as an import event, a size limit.
  @Test public void importsPickedFile() throws Exception {
    page();
    // The UTF-8 text, accent included, comes back unchanged as the import event's value.
    resolver().registerInputStream(uri, new ByteArrayInputStream("{\"produit\":\"thé\"}".getBytes(StandardCharsets.UTF_8)));
    bridge.importFile();
    pick(Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(uri));
    await(() -> last().equals("import:{\"produit\":\"thé\"}"));
    // 12,000,001 zero bytes exceed the limit and give the error instead of an import event.
    resolver().registerInputStream(uri, new ByteArrayInputStream(new byte[12_000_001]));
    bridge.importFile();
    pick(Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(uri));
    await(() -> last().equals("error:Sauvegarde illisible ou trop volumineuse."));
  }

  // Job 7: the picked document gets the envelope at once, later saves after their delay, and on leaving.
  @Test public void backsUpToConnectedDocument() throws Exception {
    page();
    List<ByteArrayOutputStream> writes = new ArrayList<>();
    resolver().registerOutputStreamSupplier(uri, () -> { ByteArrayOutputStream out = new ByteArrayOutputStream(); writes.add(out); return out; });
    bridge.save(STATE1, 0);
    int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
    bridge.backupConnect();
    pick(Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    assertEquals("error:Accès permanent au fichier indisponible. Utilisez un export manuel ou choisissez un autre emplacement.", last());
    bridge.backupConnect();
    Intent picker = pick(Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(uri).addFlags(grants));
    assertEquals(grants, picker.getFlags() & grants);
    // Connecting writes the envelope at once. backupStatus is JSON text, so its revision and busy
    // fields are matched as substrings until that first write has ended.
    await(() -> bridge.backupStatus().contains("\"revision\":1,") && bridge.backupStatus().contains("\"busy\":false"));
    JSONObject envelope = new JSONObject(writes.get(0).toString("UTF-8")), status = new JSONObject(bridge.backupStatus());
    assertEquals("Hanouti", envelope.getString("app"));
    assertEquals("0.2.0", envelope.getString("version"));
    assertTrue(envelope.getString("exportedAt").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
    assertEquals(new JSONObject(STATE1).toString(), envelope.getJSONObject("data").toString());
    // stateSha256 is the SHA-256 of the state's UTF-8 bytes as 64 lowercase hex digits,
    // zero-padded by %064x.
    assertEquals(String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(STATE1.getBytes(StandardCharsets.UTF_8)))), envelope.getString("stateSha256"));
    assertTrue(status.getBoolean("connected"));
    assertEquals("docs.test", status.getString("provider"));
    assertTrue(events().contains("backup-status:"));

    // A later save is backed up only after a delay: the second write comes at least 1.5 s after
    // save returned.
    long saved = System.currentTimeMillis();
    bridge.save(STATE2, 1);
    await(() -> writes.size() == 2 && bridge.backupStatus().contains("\"revision\":2,"));
    assertTrue(System.currentTimeMillis() - saved >= 1500);
    bridge.backupNow();
    await(() -> writes.size() == 3);
    // Slot 1 is altered before the manual backup and the pause; the fourth envelope still carries
    // data at revision 2.
    tamperSlot1();
    bridge.backupNow();
    controller.pause();
    await(() -> writes.size() == 4 && bridge.backupStatus().contains("\"busy\":false"));
    assertEquals(2, new JSONObject(writes.get(3).toString("UTF-8")).getJSONObject("data").getInt("revision"));
    bridge.backupDisconnect();
    assertFalse(new JSONObject(bridge.backupStatus()).getBoolean("connected"));
  }
}
