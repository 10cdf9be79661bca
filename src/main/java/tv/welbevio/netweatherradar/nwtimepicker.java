/*
 * A preference whose dialog edits a time of day with a 24-hour TimePicker and stores it as an
 * HH:mm string. onSetInitialValue loads curtime from storage, onCreateDialogView creates the
 * picker, and onBindDialogView copies curtime into it, so curtime must already hold hours:minutes.
 * When OK is pressed, the chosen time is zero-padded, offered to change listeners and persisted.
 */
package tv.welbevio.netweatherradar;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

public class nwtimepicker extends DialogPreference {
    private String curtime;

    private TimePicker picker=null;

    public nwtimepicker(Context ctxt, AttributeSet attrs,
                     int defStyle)
    {
        super(ctxt, attrs, defStyle);

        setPositiveButtonText(R.string.ok);
        setNegativeButtonText(R.string.cancel);
    }


    public nwtimepicker(Context ctxt, AttributeSet attrs) {
        this(ctxt, attrs, 0);
    }

    public nwtimepicker(Context ctxt) {
        this(ctxt, null);
    }

    @Override
    protected View onCreateDialogView() {
        picker=new TimePicker(getContext());

        picker.setIs24HourView(true);

        return(picker);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        // A value without a colon, or with non-numeric parts, throws here; values written by
        // onDialogClosed always have both parts.
        String[] pieces=curtime.split(":");

        picker.setCurrentHour(Integer.parseInt(pieces[0]));
        picker.setCurrentMinute(Integer.parseInt(pieces[1]));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            String h= Integer.toString(picker.getCurrentHour());


            String m= Integer.toString(picker.getCurrentMinute());


            // Padding turns hour 7 and minute 5 into 07:05.
            if (h.length() < 2) h = "0" + h;
            if (m.length() < 2) m = "0" + m;


            curtime=h + ":" + m;


            // If a change listener rejects the value, it is not saved, though curtime already
            // holds it.
            if (callChangeListener(curtime)) {
                persistString(curtime);
                notifyChanged();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return(a.getString(index));
    }


    @Override
    protected void onSetInitialValue(boolean restoreValue,
                                     Object defaultValue)
    {
        // Both branches act alike: getPersistedString returns the stored string, or else the given
        // default, or 07:00 when no default is set.
        if (restoreValue) {
            if (defaultValue==null) {
                curtime=getPersistedString("07:00");
            }
            else {
                curtime=getPersistedString((String) defaultValue);
            }
        }
        else {
            if (defaultValue==null) {
                curtime=getPersistedString("07:00");
            }
            else {
                curtime=getPersistedString((String) defaultValue);
            }

        }

        setSummary(getSummary());
    }

    /**
     * Pads each side of curtime to two digits, so a stored 7:5 shows as 07:05; returns null before
     * a value is loaded.
     */
    @Override
    public CharSequence getSummary() {
        if (curtime==null) {
            return(null);
        }
        else {

            String[] pieces=curtime.split(":");

            String h=pieces[0];

            if (h.length() <2 ) h = "0" + h;

            String m=pieces[1];

            if (m.length() <2 ) m = "0" + m;

            return(h+":" +m);
        }

    }
}
