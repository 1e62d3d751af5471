/*
 * Groups a UUID with major, minor and proximity values in package-private fields with no
 * accessors.
 */
package ru.lorlalor.core.network.requst.pojo;

public class Beacon {
    String uuid;
    int major;
    int minor;
    int proximity;
}
