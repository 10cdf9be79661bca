/*
 * Shows one report in a dialog. newInstance packs the report, user, id, time, image link,
 * coordinates and display name into arguments; onCreate reads them back into fields, and
 * onCreateView fills the tweetlayout views. twitterformat rewrites the report text into HTML links
 * before display. The buttons and the user's name, handle and picture open twitter.com intent
 * pages in a Custom Tab through launchBrowser. DownloadImageTask fetches an http image link into
 * the picture view, using a bundled drawable when the download fails.
 */
package tv.welbevio.netweatherradar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

public class twitterFragment extends DialogFragment  {

    /**
     * putFloat unboxes lat and lng, so a null Float throws here. mContext is held in a field, not
     * in the arguments.
     */
    public static twitterFragment newInstance(Context mContext,String report, String user, String idx, String time, String imageurl, Float lat, Float lng, String username) {
        twitterFragment f = new twitterFragment();
        f.mContext = mContext;

        Bundle args = new Bundle();
        args.putString("report", report);
        args.putString("user", user);
        args.putString("id", idx);
        args.putString("time", time);
        args.putString("image", imageurl);
        args.putFloat("lat", lat);
        args.putFloat("lon", lng);
        args.putString("username", username);
        f.setArguments(args);
        return f;
    }

    String imageurl;
    String report;
    String user;
    String idx;
    String timex;
    String username;
    Context mContext;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageurl=getArguments().getString( "image");
        report=getArguments().getString( "report");
        user=getArguments().getString( "user");
        idx=getArguments().getString( "id");
        timex=getArguments().getString( "time");
        username=getArguments().getString( "username");
        // A dialog recreated by the system, after a rotation, was not handed a context.
        if (mContext == null) mContext = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.tweetlayout, container, false);


        TextView reportx = v.findViewById(R.id.report);

        // Links, @mentions and #tags become anchors; Html.fromHtml renders them and
        // LinkMovementMethod makes them tappable.
        // From here on report holds the HTML form, not the raw text.
        report=twitterformat(report);

        reportx.setText(Html.fromHtml(report));
        reportx.setMovementMethod(LinkMovementMethod.getInstance());

        TextView usernamex = v.findViewById(R.id.username);
        usernamex.setText(username);

        TextView useridx = v.findViewById(R.id.userid);
        useridx.setText("@" + user);

        TextView timex2 = v.findViewById(R.id.time);
        timex2.setText(timex);


        // Watch for button clicks.
        ImageButton button = v.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                dismiss();
            }
        });

        ImageButton retweet = v.findViewById(R.id.retweet);

        retweet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The raw id goes into the query of the web intent; the three profile taps below
                // pass the handle the same way.
                String urlx = "https://twitter.com/intent/retweet?tweet_id=" + idx;
                launchBrowser(urlx);
            }
        });


        ImageButton reply = v.findViewById(R.id.reply);


        reply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String urlx = "https://twitter.com/intent/tweet?in_reply_to=" + idx;
                launchBrowser(urlx);
            }
        });

        ImageView imagex = v.findViewById(R.id.imagex);

        imagex.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String urlx = "https://twitter.com/intent/user?screen_name=" + user;
                launchBrowser(urlx);
            }
        });

        usernamex.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String urlx = "https://twitter.com/intent/user?screen_name=" + user;
                launchBrowser(urlx);
            }
        });

        useridx.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String urlx = "https://twitter.com/intent/user?screen_name=" + user;
                launchBrowser(urlx);
            }
        });


        ImageButton favourite = v.findViewById(R.id.favourite);


        favourite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String urlx = "https://twitter.com/intent/favorite?tweet_id=" + idx;
                launchBrowser(urlx);
            }
        });


        // Only values starting with http, which also covers https, are downloaded; otherwise the
        // layout's own image stays.
        if ((imageurl != null) && (imageurl.startsWith("http"))) {
            ImageView thumbnail = v.findViewById(R.id.imagex);
            new DownloadImageTask(thumbnail).execute(imageurl);

        }

        return v;
    }


    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread. Any failure,
     * including a bad URL, falls back to the bundled bird_blue drawable, while data that cannot be
     * decoded gives null and clears the image.
     */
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
                in.close();
            } catch (Exception e) {
                bitmap = BitmapFactory.decodeResource(bmImage.getResources(), R.drawable.bird_blue);
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }


    /**
     * Opens url in a Custom Tab with the nwblue toolbar; any exception, such as no app able to
     * handle the link, ends in a short toast instead.
     */
    private void launchBrowser(String url) {


        try {



            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

            builder.setToolbarColor(ContextCompat.getColor(mContext, R.color.nwblue));

            CustomTabsIntent customTabsIntent = builder.build();

        customTabsIntent.launchUrl(mContext, Uri.parse(url));
        } catch (Exception e) {
            Toast.makeText(mContext, "Could not open the link.", Toast.LENGTH_SHORT).show();
        }

    }

    public String twitterformat(String reportx) {
        String[] reportarray = reportx.split(" ");

        String newreportx = "";

        for (int i = 0; i < reportarray.length; i++) {
            String word = reportarray[i];

            if ((word.length() > 7) && (word.substring(0, 7).equals("http://")))
                newreportx += "<a href=\"" + word + "\">" + word + "</a> ";

            else if ((word.length() > 8) && (word.substring(0, 8).equals("https://")))
                newreportx += "<a href=\"" + word + "\">" + word + "</a> ";

            else if ((word.length() > 2) && (word.substring(0, 1).equals("@")))
                newreportx += "<a href=\"https://twitter.com/" + word.substring(1) + "\">" + word + "</a> ";

            else if ((word.length() > 2) && (word.substring(0, 1).equals("#")))
                try {
                    // URLEncoder turns the leading # into %23, so it is sent as part of the query
                    // rather than as a fragment.
                    newreportx += "<a href=\"https://twitter.com/search?q=" + URLEncoder.encode(word, "UTF-8") + "\">" + word + "</a> ";
                } catch (Exception e) {
                    newreportx += word + " ";
                }

            else
                newreportx += word + " ";

        }
        return newreportx;
    }

    /**
     * Removes one pair of matching outer quotes, double or single: "abc" gives abc, while 'abc"
     * and a lone quote come back unchanged. Null returns null.
     */
    public static String unquote(String s) {
        if (s == null)
            return null;
        if (s.length() > 1 && ((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'"))))
            s = s.substring(1, s.length() - 1);
        return s;
    }
}
