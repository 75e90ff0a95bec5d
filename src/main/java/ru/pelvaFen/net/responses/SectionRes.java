/*
 * The parsed answer of the sections request, holding the resolution list.
 */
package ru.pelvaFen.net.responses;

import java.util.List;

public class SectionRes {

    /** The wallpaper resolutions, "WIDTHxHEIGHT". */
    private List<String> res;

    public List<String> getRes() {
        return res;
    }
}
