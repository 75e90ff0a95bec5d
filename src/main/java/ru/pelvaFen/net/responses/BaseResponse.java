/*
 * The field that every server answer shares, filled in from the JSON by name.
 */
package ru.pelvaFen.net.responses;

public class BaseResponse {

    private String mass;

    public String getMass() {
        return mass;
    }
}
