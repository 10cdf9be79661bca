/*
 * Dialog fragment that lists news items parsed from the XML string in MainActivity.newsxml. The
 * image, headline and id of each item element go into one map for NewsAdapter, and the ids are
 * also kept in newsids. Tapping a row opens that story's page in a Custom Tab. Parsing runs in
 * onCreateView each time the view is built; if it throws, the exception is logged and the dialog
 * shows without items.
 */
package tv.welbevio.netweatherradar;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class newsFragment extends DialogFragment {

    /**
     * Kept parallel to the adapter's list: both get one entry per item in the same loop, so a
     * tapped position indexes the id of that row.
     */
    ArrayList newsids;
    NewsAdapter adapter;

    static newsFragment newInstance() {
        return new newsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.news_layout, container, false);

        ArrayList<HashMap<String, String>> menuItems
                = new ArrayList<HashMap<String, String>>();

        newsids = new ArrayList();

        try {
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(MainActivity.newsxml);

            // Items keep document order, which becomes the row order on screen.
            NodeList nl = doc.getElementsByTagName("item");
            for (int i = 0; i < nl.getLength(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                Element e = (Element) nl.item(i);
                map.put("image", parser.getValue(e, "image"));
                map.put("headline", parser.getValue(e, "headline"));
                map.put("id", parser.getValue(e, "id"));

                menuItems.add(map);
                newsids.add(parser.getValue(e, "id"));
            }

            ListView thelistviewin = root.findViewById(R.id.listView);
            adapter = new NewsAdapter(root.getContext(), menuItems);
            thelistviewin.setAdapter(adapter);
            thelistviewin.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    String url = "https://www.stormwatch.example?action=news;storyid=" + newsids.get(position)
                            + ";sess=";

                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    CustomTabsIntent customTabsIntent = builder.build();
                    // Opens in a Custom Tab with default builder settings, using the root view's
                    // context.
                    customTabsIntent.launchUrl(root.getContext(), Uri.parse(url));

                }
            });

        } catch (Exception e) {
            Log.d("xml", e.toString());
        }

        return root;
    }
}
