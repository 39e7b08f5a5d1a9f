/*
 * Hosts a single-page shop app in a WebView and gives it native services through the "Native"
 * bridge: snapshot storage in SQLite, barcode scanning, file export and import, automatic backup
 * and ticket printing. Pages come only from bundled assets under the hanouti.local host. Native
 * results go back to the page as events through emit, which holds them until index.html has
 * loaded. Storage keeps two slots, guarded by a revision check and a SHA-256 digest, and every
 * successful save is handed to BackupManager. File and Bluetooth work runs on one background
 * executor, while dialogs and activity launches run on the UI thread, with request codes tying
 * each launch to its onActivityResult branch.
 */
package ma.itmor.hanouti;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * SCAN, FILE_OUT, FILE_IN and BACKUP_LINK select the branch in onActivityResult. CAMERA_PERM and
   * BT_PERM tell onRequestPermissionsResult which action to retry after a grant.
   */
  private static final int CAMERA_PERM = 21, BT_PERM = 22, SCAN = 10, FILE_OUT = 11, FILE_IN = 12, BACKUP_LINK = 13;
  private WebView web;private SQLiteDatabase db;private BackupManager backup;private PhotoCache photos;
  /**
   * A single thread runs file exports, imports and Bluetooth sends one at a time, in submission
   * order, so two of these jobs never overlap.
   */
  private final ExecutorService io=Executors.newSingleThreadExecutor();
  /**
   * exportText carries the text from exportFile until the FILE_OUT result arrives. A non-zero
   * exportCode means a save picker is open. printing and choosingPrinter block a second print
   * request. ready turns true once index.html has finished loading.
   */
  private String exportText="",exportName="";private int exportCode=0;private boolean printing=false, choosingPrinter=false, ready=false;
  /**
   * Read and written only on the UI thread, because both emit and onPageFinished run there, so it
   * needs no lock.
   */
  private final ArrayList<String[]> pendingEvents=new ArrayList<>();
  /**
   * Holds the last ticket received by printBluetooth. choosePrinter copies it before showing its
   * dialog, so a later ticket cannot replace the one being chosen for.
   */
  private JSONArray pendingTicket;

  /**
   * Write-ahead logging with synchronous=FULL makes each committed save durable. The table holds
   * at most one row per slot, and the database must be open before BackupManager is created and
   * load(1) runs below.
   */
  @Override public void onCreate(Bundle b){super.onCreate(b);db=openOrCreateDatabase("hanouti.db",MODE_PRIVATE,null);db.enableWriteAheadLogging();db.execSQL("PRAGMA synchronous=FULL");db.execSQL("CREATE TABLE IF NOT EXISTS snapshots (slot INTEGER PRIMARY KEY, revision INTEGER NOT NULL, body TEXT NOT NULL, digest TEXT NOT NULL)");
    LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(Color.rgb(16,60,50));
    // Pads the root by the system window insets so the WebView never sits under the status or
    // navigation bars. The insets are then consumed so no child applies them again.
    root.setOnApplyWindowInsetsListener((v,i)->{v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom());return i.consumeSystemWindowInsets();});
    photos=new PhotoCache(this); web=new WebView(this);root.addView(web,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));setContentView(root);
    // JavaScript and DOM storage are on for the page, while file and content URL access are off,
    // so the page reaches local data only through the bridge and the intercepted host.
    WebSettings s=web.getSettings();s.setJavaScriptEnabled(true);s.setDomStorageEnabled(true);s.setAllowFileAccess(false);s.setAllowContentAccess(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);s.setJavaScriptCanOpenWindowsAutomatically(false);s.setSupportMultipleWindows(false);s.setTextZoom(100);web.setBackgroundColor(Color.rgb(246,247,242));
    web.addJavascriptInterface(new Bridge(),"Native");
    // Serves only the bundled assets under the local host; everything else gets an empty response.
    web.setWebViewClient(new WebViewClient(){@Override public void onPageFinished(WebView v,String url){if(url.equals("https://hanouti.local/index.html")){ready=true;ArrayList<String[]> out=new ArrayList<>(pendingEvents);pendingEvents.clear();for(String[] e:out)emit(e[0],e[1]);}}
      // Photo URLs that PhotoCache.allowed accepts are answered from the cache before the host
      // check, so they need not be under hanouti.local.
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r){Uri u=r.getUrl();
        if("GET".equals(r.getMethod())&&PhotoCache.allowed(u.toString()))return photos.open(u.toString());
        if(!"hanouti.local".equals(u.getHost()))return new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0]));
        // An empty path or "/" maps to index.html. Besides the fixed list, only names such as
        // "/photos/item_1.webp" pass, because the pattern rejects slashes and dots inside the
        // name.
        String p=u.getPath();if(p==null||p.equals("/"))p="/index.html";
        if(!Arrays.asList("/index.html","/app.js","/core.js","/catalog.js","/catalog.json","/marjane.js","/style.css").contains(p)&&!p.matches("/photos/[a-zA-Z0-9_-]+\\.webp"))return new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0]));
        // The MIME type follows the extension, with text/html as the fallback. The leading slash
        // is removed to form the asset path, and a missing asset gives an empty text response
        // instead of an error page.
        try{return new WebResourceResponse(p.endsWith(".webp")?"image/webp":p.endsWith(".js")?"application/javascript":p.endsWith(".css")?"text/css":p.endsWith(".json")?"application/json":"text/html","UTF-8",getAssets().open(p.substring(1)));}catch(Exception e){return new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0]));}}
      // Returning true cancels any navigation whose host is not hanouti.local, so the WebView
      // never leaves the bundled app.
      @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){return !"hanouti.local".equals(r.getUrl().getHost());}});
    // Every backup state change is emitted as "backup-status", and emit queues it if the page is
    // still loading. The current slot-1 snapshot is queued with flag false at startup, while
    // backupNow passes true.
    backup=new BackupManager(this,()->emit("backup-status",""));backup.queue(load(1),false);web.loadUrl("https://hanouti.local/index.html");
  }

  /**
   * Produces a 64-character lowercase hex SHA-256 digest of the UTF-8 bytes. save stores it, and
   * load compares against it.
   */
  private String hash(String v)throws Exception{byte[] h=MessageDigest.getInstance("SHA-256").digest(v.getBytes(StandardCharsets.UTF_8));StringBuilder o=new StringBuilder();for(byte x:h)o.append(String.format("%02x",x&255));return o.toString();}
  /**
   * An empty slot returns an empty string. A body whose digest no longer matches, or any database
   * error, returns the JSON {"loadError":true}, so the page always receives parseable text. The
   * method shares the activity lock with save and Bridge.revision.
   */
  private synchronized String load(int slot){try(Cursor c=db.rawQuery("SELECT body,digest FROM snapshots WHERE slot=?",new String[]{""+slot})){if(!c.moveToFirst())return"";String body=c.getString(0);if(!hash(body).equals(c.getString(1)))return"{\"loadError\":true}";return body;}catch(Exception e){return"{\"loadError\":true}";}}
  // Slot 1 holds the current snapshot, slot 2 the previous one; a save must carry the next revision number.
  private synchronized String save(String body,int expected){try{if(body.length()>12000000)throw new Exception("Taille maximale de la base atteinte. Exportez une sauvegarde.");JSONObject j=new JSONObject(body);if(j.optInt("schema")!=1||j.getInt("revision")!=expected+1)throw new Exception("Version de données invalide.");db.beginTransaction();try{int rev;try(Cursor c=db.rawQuery("SELECT revision FROM snapshots WHERE slot=1",null)){rev=c.moveToFirst()?c.getInt(0):0;}if(rev!=expected)throw new Exception("Données modifiées. Fermez puis rouvrez Hanouti.");db.execSQL("INSERT OR REPLACE INTO snapshots SELECT 2,revision,body,digest FROM snapshots WHERE slot=1");db.execSQL("INSERT OR REPLACE INTO snapshots(slot,revision,body,digest) VALUES(1,?,?,?)",new Object[]{expected+1,body,hash(body)});db.setTransactionSuccessful();}finally{db.endTransaction();}
  // Before this point, save rejects bodies over 12,000,000 chars, a schema other than 1, and a
  // revision other than expected+1. Inside the transaction, the stored slot-1 revision must still
  // equal expected. Example: a page holding revision 4 sends revision 5; if another save already
  // moved slot 1 to 5, the check throws and both slots stay untouched. Slot 1 is copied to slot 2
  // in the same transaction. The backup is queued only after commit. Success yields an empty
  // message.
  if(backup!=null)backup.queue(body,false);return"";}catch(Exception e){return e.getMessage()==null?"Enregistrement impossible.":e.getMessage();}}

  // Events sent before the page has loaded are queued and delivered in onPageFinished.
  private void emit(String type,String value){runOnUiThread(()->{if(isFinishing()||isDestroyed())return;if(!ready){pendingEvents.add(new String[]{type,value});return;}web.evaluateJavascript("window.onNative&&window.onNative("+JSONObject.quote(type)+","+JSONObject.quote(value)+")",null);});}
  /**
   * Failure paths report their message as an "error" event through emit, so errors raised before
   * the page is ready are queued too. JSONObject.quote turns both strings into safe JavaScript
   * literals.
   */
  private void error(String m){emit("error",m);}

  /**
   * Without camera permission, startScanner requests it and returns. After a grant,
   * onRequestPermissionsResult calls it again, and ScanActivity's answer arrives under SCAN.
   */
  private void startScanner(){if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.CAMERA},CAMERA_PERM);return;}try{startActivityForResult(new Intent(this,ScanActivity.class),SCAN);}catch(Exception e){error("Caméra indisponible. Saisissez le code manuellement.");}}
  /**
   * Only the first result is checked, and a denial gives the same error for both codes. A
   * Bluetooth grant leads to choosePrinter, so that path always shows the picker even if a printer
   * is saved.
   */
  @Override public void onRequestPermissionsResult(int c,String[] p,int[] r){super.onRequestPermissionsResult(c,p,r);if(r.length==0||r[0]!=PackageManager.PERMISSION_GRANTED){error("Autorisation refusée. Vous pouvez l’activer dans les réglages Android.");return;}if(c==CAMERA_PERM)startScanner();if(c==BT_PERM)choosePrinter();}

  /**
   * The picked document URI, its grant flags and the current slot-1 snapshot go to backup.connect.
   * The early return keeps the other branches from running for this code.
   */
  @Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);if(code==BACKUP_LINK){if(result==RESULT_OK&&data!=null){try{backup.connect(data.getData(),data.getFlags(),load(1));}catch(Exception e){error("Accès permanent au fichier indisponible. Utilisez un export manuel ou choisissez un autre emplacement.");}}return;}
    // A successful scan emits the barcode string. A cancel that carries an "error" extra reports
    // it, and a plain cancel is silent.
    if(code==SCAN){if(result==RESULT_OK&&data!=null)emit("barcode",data.getStringExtra("barcode"));else if(data!=null&&data.hasExtra("error"))error(data.getStringExtra("error"));return;}
    // exportCode is reset first, so a cancelled picker still allows a new export. The text is
    // captured and cleared before the background write. Mode "wt" truncates the target, and a null
    // stream throws so the user sees the export error.
    if(code==FILE_OUT){exportCode=0;if(result!=RESULT_OK||data==null){exportText="";return;}final String value=exportText;exportText="";final Uri uri=data.getData();io.execute(()->{try(OutputStream out=getContentResolver().openOutputStream(uri,"wt")){if(out==null)throw new IOException();out.write(value.getBytes(StandardCharsets.UTF_8));out.flush();emit("success","Fichier enregistré.");}catch(Exception e){error("L’export n’a pas abouti. Choisissez un autre emplacement.");}});}
    // The file is read in 8 KB chunks and aborted as soon as the buffer passes 12,000,000 bytes.
    // For example, a 12,000,001-byte file fails on the chunk that crosses the limit. The bytes are
    // decoded as UTF-8 and only emitted as an "import" event; nothing is saved here.
    if(code==FILE_IN&&result==RESULT_OK&&data!=null){final Uri uri=data.getData();io.execute(()->{try(InputStream in=getContentResolver().openInputStream(uri);ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] buffer=new byte[8192];int n;while((n=in.read(buffer))!=-1){out.write(buffer,0,n);if(out.size()>12000000)throw new IOException();}emit("import",new String(out.toByteArray(),StandardCharsets.UTF_8));}catch(Exception e){error("Sauvegarde illisible ou trop volumineuse.");}});}}

  // Reuses the last printer if it is still paired, otherwise asks the user to pick one.
  @android.annotation.SuppressLint("MissingPermission")
  private void printSavedOrChoose(){if(printing||choosingPrinter){error("Une impression est déjà en cours.");return;}if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S&&checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},BT_PERM);return;}try{String address=getPreferences(MODE_PRIVATE).getString("printerAddress","");BluetoothManager m=(BluetoothManager)getSystemService(BLUETOOTH_SERVICE);BluetoothAdapter a=m==null?null:m.getAdapter();if(a!=null&&a.isEnabled()&&!address.isEmpty())for(BluetoothDevice d:a.getBondedDevices())if(address.equals(d.getAddress())){sendTicket(d,pendingTicket);return;}}catch(Exception ignored){}choosePrinter();}

  /**
   * choosePrinter uses the same guards as printSavedOrChoose and also needs BLUETOOTH_CONNECT from
   * API 31. It lists bonded devices as name plus address. choosingPrinter is cleared on a pick, on
   * "Annuler" and on dismissal, so a closed dialog never blocks the next print.
   */
  @android.annotation.SuppressLint("MissingPermission")
  private void choosePrinter(){if(printing||choosingPrinter){error("Une impression est déjà en cours.");return;}if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S&&checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},BT_PERM);return;}try{BluetoothManager m=(BluetoothManager)getSystemService(BLUETOOTH_SERVICE);BluetoothAdapter a=m==null?null:m.getAdapter();if(a==null||!a.isEnabled()){error("Activez le Bluetooth et associez l’imprimante dans les réglages Android.");return;}ArrayList<BluetoothDevice> devices=new ArrayList<>(a.getBondedDevices());if(devices.isEmpty()){error("Aucune imprimante associée. Ouvrez les réglages Bluetooth Android.");return;}String[] labels=new String[devices.size()];for(int i=0;i<devices.size();i++)labels[i]=devices.get(i).getName()+"\n"+devices.get(i).getAddress();JSONArray ticket=pendingTicket;choosingPrinter=true;new AlertDialog.Builder(this).setTitle("Imprimante thermique ESC/POS").setItems(labels,(d,i)->{choosingPrinter=false;sendTicket(devices.get(i),ticket);}).setNegativeButton("Annuler",(d,i)->choosingPrinter=false).setOnCancelListener(d->choosingPrinter=false).show();}catch(Exception e){error("Accès Bluetooth impossible.");}}
  /**
   * Reads settings.paper from slot 1. Any value other than 80, a missing field or a load error
   * gives 58; for example 76 becomes 58.
   */
  private int paper(){try{return new JSONObject(load(1)).getJSONObject("settings").optInt("paper",58)==80?80:58;}catch(Exception e){return 58;}}
  /**
   * Text wraps at width-24 with a 12 px side margin. Height starts at 32 (16 px above and below)
   * and adds each layout's height plus a 6 px gap. For example, 10 one-line entries 30 px tall
   * give 32+10*36=392 px, and anything over 24000 px is refused. Callers pass 384 or 576, both
   * multiples of 8, so sendTicket packs each row into 48 or 72 bytes. Bytes 4–7 of each band
   * header hold that width and the band's row count, low byte first.
   */
  private Bitmap ticketBitmap(JSONArray lines,int width)throws Exception{if(lines.length()>700)throw new Exception("Ticket trop long.");TextPaint paint=new TextPaint(TextPaint.ANTI_ALIAS_FLAG);paint.setColor(Color.BLACK);paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));paint.setTextSize(width==384?22:26);ArrayList<StaticLayout> layouts=new ArrayList<>();int height=32;for(int i=0;i<lines.length();i++){String line=lines.getString(i);if(line.length()>500)line=line.substring(0,500);StaticLayout layout=new StaticLayout(line,paint,width-24,Layout.Alignment.ALIGN_NORMAL,1.05f,2f,false);layouts.add(layout);height+=layout.getHeight()+6;}if(height>24000)throw new Exception("Ticket trop long.");Bitmap bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);Canvas canvas=new Canvas(bitmap);canvas.drawColor(Color.WHITE);int y=16;for(StaticLayout layout:layouts){canvas.save();canvas.translate(12,y);layout.draw(canvas);canvas.restore();y+=layout.getHeight()+6;}return bitmap;}
  // Sends the ticket over Bluetooth SPP as ESC/POS "GS v 0" raster bands of up to 128 rows; a watchdog closes the socket after 45 s.
  @android.annotation.SuppressLint("MissingPermission")
  private void sendTicket(BluetoothDevice device,JSONArray lines){if(printing)return;printing=true;emit("info","Envoi du ticket en cours…");io.execute(()->{BluetoothSocket socket=null;Bitmap bitmap=null;Handler watchdog=new Handler(Looper.getMainLooper());Runnable timeout=null;try{socket=device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));BluetoothSocket active=socket;timeout=()->{try{active.close();}catch(Exception ignored){}};watchdog.postDelayed(timeout,45000);socket.connect();bitmap=ticketBitmap(lines,paper()==80?576:384);OutputStream out=socket.getOutputStream();out.write(new byte[]{27,64});int width=bitmap.getWidth(),bytesPerRow=width/8,maxRows=128;for(int y=0;y<bitmap.getHeight();y+=maxRows){int rows=Math.min(maxRows,bitmap.getHeight()-y);byte[] command=new byte[8+bytesPerRow*rows];command[0]=29;command[1]=118;command[2]=48;command[3]=0;command[4]=(byte)(bytesPerRow&255);command[5]=(byte)(bytesPerRow>>8);command[6]=(byte)(rows&255);command[7]=(byte)(rows>>8);for(int row=0;row<rows;row++)for(int x=0;x<width;x++){int c=bitmap.getPixel(x,y+row);int luma=(Color.red(c)*299+Color.green(c)*587+Color.blue(c)*114)/1000;if(luma<160)command[8+row*bytesPerRow+x/8]|=(byte)(128>>(x%8));}out.write(command);out.flush();Thread.sleep(60);}out.write(new byte[]{10,10,10,29,86,65,0});out.flush();getPreferences(MODE_PRIVATE).edit().putString("printerName",device.getName()).putString("printerAddress",device.getAddress()).apply();emit("success","Ticket envoyé à l’imprimante.");}catch(Exception e){error("Impression interrompue. Vérifiez le papier et la connexion avant de réimprimer.");}finally{if(timeout!=null)watchdog.removeCallbacks(timeout);if(socket!=null)try{socket.close();}catch(Exception ignored){}if(bitmap!=null)bitmap.recycle();runOnUiThread(()->printing=false);}});}
  // Prints through the Android print framework, slicing the ticket bitmap into PDF pages of 810 points.
  private void systemPrint(JSONArray lines){try{Bitmap bitmap=ticketBitmap(lines,576);int paperWidth=(paper()==80?227:164);float scale=(paperWidth-16f)/bitmap.getWidth();((PrintManager)getSystemService(PRINT_SERVICE)).print("Hanouti ticket",new PrintDocumentAdapter(){int pages=Math.max(1,(int)Math.ceil(bitmap.getHeight()*scale/810f));@Override public void onLayout(PrintAttributes o,PrintAttributes n,CancellationSignal signal,LayoutResultCallback callback,Bundle metadata){if(signal.isCanceled()){callback.onLayoutCancelled();return;}callback.onLayoutFinished(new PrintDocumentInfo.Builder("Hanouti-ticket.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pages).build(),true);}@Override public void onWrite(PageRange[] ranges,ParcelFileDescriptor destination,CancellationSignal signal,WriteResultCallback callback){PdfDocument document=new PdfDocument();try{for(int page=0;page<pages;page++){if(signal.isCanceled()){callback.onWriteCancelled();return;}boolean wanted=false;for(PageRange range:ranges)if(page>=range.getStart()&&page<=range.getEnd())wanted=true;if(!wanted)continue;PdfDocument.Page out=document.startPage(new PdfDocument.PageInfo.Builder(paperWidth,842,page+1).create());Canvas canvas=out.getCanvas();canvas.clipRect(8,16,paperWidth-8,826);canvas.translate(8,16-page*810);canvas.scale(scale,scale);canvas.drawBitmap(bitmap,0,0,null);document.finishPage(out);}try(FileOutputStream output=new FileOutputStream(destination.getFileDescriptor())){document.writeTo(output);}callback.onWriteFinished(ranges);}catch(Exception e){callback.onWriteFailed("Impossible de créer le ticket PDF.");}finally{document.close();}}@Override public void onFinish(){bitmap.recycle();}},new PrintAttributes.Builder().setMediaSize(new PrintAttributes.MediaSize("HANOUTI","Ticket "+paper()+" mm",paper()==80?3150:2283,11694)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build());}catch(Exception e){error("Impression Android indisponible.");}}

  /**
   * Bridge methods are called on a WebView background thread, so UI work goes through
   * runOnUiThread. revision takes the same activity lock as load and save, so it never reads
   * between save's check and commit. load reads slot 1, and previous reads slot 2.
   */
  public class Bridge{@JavascriptInterface public String load(){return MainActivity.this.load(1);}@JavascriptInterface public String previous(){return MainActivity.this.load(2);}@JavascriptInterface public int revision(){synchronized(MainActivity.this){try(Cursor c=db.rawQuery("SELECT revision FROM snapshots WHERE slot=1",null)){return c.moveToFirst()?c.getInt(0):0;}}}@JavascriptInterface public String save(String body,int revision){return MainActivity.this.save(body,revision);}@JavascriptInterface public void scan(){runOnUiThread(MainActivity.this::startScanner);}
    /**
     * Only one export can be pending. Names keep only letters, digits, "_", "." and "-"; for
     * example "ventes été.csv" becomes "ventes__t_.csv". The MIME type is narrowed to text/csv or
     * application/json.
     */
    @JavascriptInterface public void exportFile(String text,String name,String mime){runOnUiThread(()->{if(exportCode!=0){error("Un export est déjà ouvert.");return;}if(text.length()>12000000){error("Fichier trop volumineux.");return;}exportText=text;exportName=name.replaceAll("[^a-zA-Z0-9_.-]","_");exportCode=FILE_OUT;Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType(mime.equals("text/csv")?"text/csv":"application/json");i.putExtra(Intent.EXTRA_TITLE,exportName);try{startActivityForResult(i,FILE_OUT);}catch(Exception e){exportCode=0;error("Aucun gestionnaire de fichiers disponible.");}});}
    /**
     * Any file type may be picked, and the FILE_IN branch enforces the size limit and UTF-8
     * decoding.
     */
    @JavascriptInterface public void importFile(){runOnUiThread(()->{Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("*/*");try{startActivityForResult(i,FILE_IN);}catch(Exception e){error("Aucun gestionnaire de fichiers disponible.");}});}
    /**
     * JSON is parsed on the bridge thread, so a malformed ticket fails at once. pendingTicket is
     * set on the UI thread, where the print flags are read.
     */
    @JavascriptInterface public void printBluetooth(String json){try{JSONArray a=new JSONArray(json);runOnUiThread(()->{pendingTicket=a;printSavedOrChoose();});}catch(Exception e){error("Ticket invalide.");}}
    /**
     * systemPrint always renders at 576 px and then scales the bitmap to the paper width chosen in
     * settings.
     */
    @JavascriptInterface public void printSystem(String json){try{JSONArray a=new JSONArray(json);runOnUiThread(()->systemPrint(a));}catch(Exception e){error("Ticket invalide.");}}
    /**
     * Only https URIs are opened; any other scheme is dropped without a message.
     */
    @JavascriptInterface public void openUrl(String value){runOnUiThread(()->{try{Uri uri=Uri.parse(value);if(!"https".equals(uri.getScheme()))return;startActivity(new Intent(Intent.ACTION_VIEW,uri));}catch(Exception e){error("Lien inaccessible.");}});}
    @JavascriptInterface public void bluetoothSettings(){runOnUiThread(()->{try{startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));}catch(Exception e){error("Ouvrez les réglages Bluetooth Android.");}});}
    @JavascriptInterface public String backupStatus(){return backup.status();}
    /**
     * Queues the current slot-1 snapshot with flag true, unlike the false passed by onCreate and
     * save.
     */
    @JavascriptInterface public void backupNow(){backup.queue(MainActivity.this.load(1),true);}
    @JavascriptInterface public void backupDisconnect(){backup.disconnect();}
    /**
     * Requests read, write and persistable grants on the created document, so backup.connect can
     * keep access after the BACKUP_LINK result.
     */
    @JavascriptInterface public void backupConnect(){runOnUiThread(()->{Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("application/json");i.putExtra(Intent.EXTRA_TITLE,"Hanouti-sauvegarde-auto.json");i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);try{startActivityForResult(i,BACKUP_LINK);}catch(Exception e){error("Installez et ouvrez Drive, puis réessayez. Le sélecteur de fichiers Android est nécessaire.");}});}
    /**
     * Removing both keys leaves printSavedOrChoose with an empty address, so it falls back to
     * choosePrinter.
     */
    @JavascriptInterface public void forgetPrinter(){getPreferences(MODE_PRIVATE).edit().remove("printerAddress").remove("printerName").apply();emit("info","La prochaine impression demandera de choisir une imprimante.");}
    /**
     * sendTicket stores the name only after a completed send; an empty string means none has been
     * saved.
     */
    @JavascriptInterface public String printer(){return getPreferences(MODE_PRIVATE).getString("printerName","");}}

  /**
   * The page's handleBack result arrives JSON-serialized, so only "true" keeps the app open. A
   * missing handler or any other result shows the close dialog.
   */
  @Override public void onBackPressed(){web.evaluateJavascript("window.handleBack&&window.handleBack()",v->{if(!"true".equals(v))new AlertDialog.Builder(this).setMessage("Fermer Hanouti ?").setPositiveButton("Fermer",(d,w)->finish()).setNegativeButton("Rester",null).show();});}
  /**
   * Flushes pending backup work whenever the activity leaves the foreground.
   */
  @Override protected void onPause(){super.onPause();if(backup!=null)backup.flush();}
  /**
   * shutdown lets queued jobs finish but accepts no new ones. Their later emit calls return early
   * because isDestroyed is true. The database is closed last, after the backup and the WebView.
   */
  @Override protected void onDestroy(){super.onDestroy();if(backup!=null)backup.close();io.shutdown();if(web!=null)web.destroy();if(db!=null)db.close();}
}
