package ru.lorlalor.core.network.requst.pojo;

/**
 * A network of organisations. Stored in preferences under this class name.
 */
public class Network {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
}
