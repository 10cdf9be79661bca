/*
 * Holds one report: its id, text, place, time, image link, the poster's user and username, and a
 * latitude and longitude as floats. The constructor sets all nine public fields, and each getter
 * returns one of them unchanged. Nothing is validated, so any string field may be null.
 */
package tv.welbevio.netweatherradar;

public class tweetbox {
    public String id; //The id that link to the tweet
    public String report; //The actual report
    public String location;
    public String time; //The time the tweet was posted
    public String image;
    public String user;
    public float lat;
    public float lon;
    public String username;

    /**
     * Arguments are stored in the order given, with lat before lon.
     */
    public tweetbox(String id, String report, String location, String time, String image, String user, float lat, float lon, String username)
    {
        this.id= id;
        this.report = report;
        this.location = location;
        this.time = time;
        this.image = image;
        this.user = user;
        this.lat = lat;
        this.lon = lon;
        this.username = username;
    }

    public String getid()
    {
        return this.id;
    }

    public String getreport()
    {
        return this.report;
    }

    public String getlocation()
    {
        return this.location;
    }

    public String gettime()
    {
        return this.time;
    }

    public String getimage()
    {
        return this.image;
    }

    public String getuser()
    {
        return this.user;
    }

    public float getlat()
    {
        return this.lat;
    }

    public float getlon()
    {
        return this.lon;
    }

    public String getusername(){
        return this.username;
    }
}
