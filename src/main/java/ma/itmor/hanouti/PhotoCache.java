/*
 * Serves product images to a WebView from a disk cache of small WebP thumbnails. open names each
 * entry by the SHA-256 of its URL and returns a cached file when present, refreshing its
 * modification time. Otherwise it downloads with size and time limits, downsamples, scales to at
 * most 256 px, writes WebP through a temporary file and trims the cache. Any failure, including
 * running out of memory, yields an inline SVG placeholder. trim evicts by modification time, which
 * cache hits refresh, so the least recently used entries go first.
 */
package ma.itmor.hanouti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class PhotoCache {
    private final File dir;
    PhotoCache(Context context) {
        dir = new File(context.getFilesDir(), "product-photos");
        dir.mkdirs();
    }

    // Only plain HTTPS image paths on the product CDN are fetched.
    static boolean allowed(String value) {
        try {
            java.net.URI uri = new java.net.URI(value);
            // For example, https on port 443 with a path under /images/ passes, while port 8443, a
            // user-info part or a path under /img/ fails; unparsable input also returns false.
            return "https".equals(uri.getScheme()) && "cdnblob.marjane.ma".equals(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null && uri.getPath().startsWith("/images/");
        } catch (Exception ignored) { return false; }
    }

    WebResourceResponse open(String value) {
        Bitmap original = null;
        HttpURLConnection connection = null;
        try {
            if (!allowed(value)) throw new IOException();
            StringBuilder hash = new StringBuilder();
            // Sixty-four hex characters of the full URL's hash form the file name, so URLs
            // differing only in query get separate entries.
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) hash.append(String.format("%02x", b & 255));
            File cached = new File(dir, hash + ".webp");
            // Touching the file here makes trim evict by last use rather than by download time.
            if (cached.isFile()) { cached.setLastModified(System.currentTimeMillis()); return new WebResourceResponse("image/webp", null, new FileInputStream(cached)); }

            connection = (HttpURLConnection) new URL(value).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(10000);
            // With redirects off, only the URL that passed allowed is fetched; any 3xx is not 200
            // and falls to the placeholder.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
            byte[] data;
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                // Reading stops as soon as the body exceeds 8,000,000 bytes.
                for (int read; (read = input.read(buffer)) != -1;) { output.write(buffer, 0, read); if (output.size() > 8_000_000) throw new IOException(); }
                data = output.toByteArray();
            }

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads dimensions without allocating pixels; data that cannot be
            // decoded leaves them below 1.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 700) options.inSampleSize *= 2;
            original = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (original == null) throw new IOException();
            // Continuing the example, 256/375 ≈ 0.683 gives 256x171; images already within 256 px
            // keep scale 1.
            float scale = Math.min(1f, 256f / Math.max(original.getWidth(), original.getHeight()));
            if (scale < 1f) {
                Bitmap resized = Bitmap.createScaledBitmap(original, Math.max(1, Math.round(original.getWidth() * scale)), Math.max(1, Math.round(original.getHeight() * scale)), true);
                // The larger bitmap is freed at once; the finally block frees the resized one.
                original.recycle();
                original = resized;
            }
            // The temporary file sits in the same directory, so the rename publishes a complete
            // file and readers never see a partial one.
            File temporary = File.createTempFile("photo-", ".tmp", dir);
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                if (!original.compress(Bitmap.CompressFormat.WEBP, 82, output)) throw new IOException();
            } catch (IOException failed) { temporary.delete(); throw failed; }
            // If the rename fails and no cached file exists, the FileInputStream below throws and
            // the placeholder is returned.
            if (!temporary.renameTo(cached)) temporary.delete();
            trim();
            return new WebResourceResponse("image/webp", null, new FileInputStream(cached));
        } catch (Exception | OutOfMemoryError ignored) {
            // The placeholder is 256 wide, matching the largest thumbnail side.
            return new WebResourceResponse("image/svg+xml", "UTF-8", new ByteArrayInputStream("<svg xmlns='http://www.w3.org/2000/svg' width='256' height='180'><rect width='256' height='180' fill='#f5f6f0'/><text x='128' y='90' font-family='sans-serif' font-size='15' fill='#74847b' text-anchor='middle'>Photo indisponible</text></svg>".getBytes(StandardCharsets.UTF_8)));
        } finally {
            if (connection != null) connection.disconnect();
            // Recycling here is fine even on success, since the response streams the file, not the
            // bitmap.
            if (original != null) original.recycle();
        }
    }

    // Once the cache reaches 100 MiB, oldest entries are removed until it is under 80 MiB.
    private synchronized void trim() {
        // Only .webp entries count; .tmp files are ignored.
        File[] files = dir.listFiles((folder, name) -> name.endsWith(".webp"));
        if (files == null) return;
        long size = 0;
        for (File file : files) size += file.length();
        if (size < 100L * 1024 * 1024) return;
        // Timestamps are read once, so a hit touching a file during the sort cannot break it.
        final java.util.Map<File, Long> times = new java.util.HashMap<>();
        for (File file : files) times.put(file, file.lastModified());
        java.util.Arrays.sort(files, new java.util.Comparator<File>() {
            public int compare(File first, File second) { return Long.compare(times.get(first), times.get(second)); }
        });
        for (File file : files) {
            long length = file.length();
            if (file.delete()) size -= length;
            // Eviction stops once under 80 MiB; a failed delete does not reduce the counted size.
            if (size < 80L * 1024 * 1024) return;
        }
    }
}
