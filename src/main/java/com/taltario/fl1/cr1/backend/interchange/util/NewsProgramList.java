/*
 * Mirrors NewsChannelList for programs: the reply's results member is parsed as an array, and each
 * element becomes a NewsProgram kept in array order. getList hands back the held list itself, and
 * the no-argument constructor starts it empty.
 */
package com.taltario.fl1.cr1.backend.interchange.util;

import com.taltario.fl1.cr1.backend.interchange.enums.JSONTagNewsChannel;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IProgram;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IProgramList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsProgramList implements Serializable, IProgramList {
    private static final String TAG = "NewsChannelList";
    private static final long serialVersionUID = 5049713432538295724L;
    public String mPagingNext = null;
    public List<IProgram> mPrograms = null;

    public NewsProgramList() {
        mPrograms = new ArrayList<IProgram>();
    }

    /**
     * Null input leaves an empty list; a results value that is missing or not an array makes the
     * constructor throw, which NewsChannelParser turns into a null return.
     */
    public NewsProgramList(String jsonResult) throws JSONException {
        List<IProgram> al = new ArrayList<IProgram>();
        IProgram app = null;
        String data = null;
        JSONArray json_array = null;
        if (jsonResult != null) {
            data = JSONUtil.getStringfromJSONObject(jsonResult, JSONTagNewsChannel.RESULTS);
            json_array = new JSONArray(data);
            for (int i = 0; i < json_array.length(); i++) {
                // Elements come back as text, and NewsProgram parses each one again.
                app = new NewsProgram(json_array.getString(i));
                al.add(app);
            }
        }
        mPrograms = al;
    }

    @Override
    public List<IProgram> getList() {
        return mPrograms;
    }

}
