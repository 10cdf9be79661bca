package tv.welbevio.netweatherradar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads news images off the main thread and shows each in its view on the main thread. A view
 * that has since been given another url keeps the newer image.
 */
public class ImageLoader {

    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());
    public ImageLoader(Context context) {
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        // Tagging the view lets a recycled row drop an image fetched for its earlier url.
        imageView.setTag(url);
        executorService.execute(() -> {
            Bitmap bitmap = null;
            try {
                InputStream is = new URL(url).openStream();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                Utils.CopyStream(is, os);
                is.close();
                byte[] bytes = os.toByteArray();
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Exception e) {
                Log.e("ImageLoader", e.toString());
            }
            final Bitmap result = bitmap;
            handler.post(() -> {
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(result);
                }
            });
        });
    }
}
