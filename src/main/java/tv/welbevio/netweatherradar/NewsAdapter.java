/*
 * List adapter that shows one news row per map in the list it is given, reading its "headline" and
 * "image" entries. Positions index that list directly and also serve as item IDs. Rows are
 * recycled, and image loading goes to one ImageLoader created per adapter from the given context.
 */
package tv.welbevio.netweatherradar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class NewsAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private static LayoutInflater inflater = null;
    private Context context;
    static final String KEY_ID = "id";
    public ImageLoader imageLoader;

    /**
     * The context is used both to inflate rows and to build the ImageLoader.
     */
    public NewsAdapter(Context context, ArrayList<HashMap<String, String>> data) {

        this.context = context;
        this.imageLoader = new ImageLoader(context);
        this.data = data;
    }

    @Override
    public int getCount() {

        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * The ID is the position itself, so IDs shift whenever the list order changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates news_list_item only when no recycled row is offered, then always rebinds both the
     * image and the headline, so a reused row never keeps the previous item's content.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater mInflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout parameters on the row's root element in the XML
            // are not applied.
            convertView = mInflater.inflate(R.layout.news_list_item, null);
        }
        HashMap<String, String> map = data.get(position);

        // A map without "headline" gives null, which the TextView shows as empty text.
        String thisheadline = map.get("headline");
        String thisimage = map.get("image");

        ImageView image = convertView.findViewById(R.id.newsimage);
        // Only values starting with "http" are loaded. Otherwise a recycled row's image and the
        // url it was loading are cleared.
        if(thisimage != null && thisimage.startsWith("http")) {
            imageLoader.DisplayImage(thisimage, image);
        } else {
            image.setTag(null);
            image.setImageDrawable(null);
        }

        TextView newstv = convertView.findViewById(R.id.newsheadline);
        newstv.setText(thisheadline);
        return convertView;
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            if (bmImage != null)
                bmImage.setImageBitmap(result);
        }
    }
}
