/*
 * Read-only holder that Gson fills from a history JSON entry. It has only getters, so any field
 * the JSON omits stays null, including the descriptionParams list that supplies the placeholder
 * values.
 */
package ru.lorlalor.core.network.requst.pojo;

import java.util.List;

/**
 * One history line. descriptionFormat holds {key} placeholders filled from descriptionParams.
 */
public class HistoryItem {
    private String place;
    private String descriptionFormat;
    private List<HistoryParam> descriptionParams;
    private String time;

    public String getPlace() {
        return place;
    }

    public String getDescriptionFormat() {
        return descriptionFormat;
    }

    public List<HistoryParam> getDescriptionParams() {
        return descriptionParams;
    }

    public String getTime() {
        return time;
    }
}
