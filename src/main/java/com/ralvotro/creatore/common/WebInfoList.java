/*
 * Insertion-ordered list of WebInfo entries; get throws IndexOutOfBoundsException for any index
 * outside 0 to size() minus 1.
 */
package com.ralvotro.creatore.common;

import java.util.ArrayList;

public class WebInfoList {
    private ArrayList<WebInfo> mList = new ArrayList<>();

    public void add(WebInfo webInfo) {
        mList.add(webInfo);
    }

    public int size() {
        return mList.size();
    }

    public WebInfo get(int i) {
        return mList.get(i);
    }

}
