/*
 * An enum that declares no constants, so null is its only value.
 */
package ru.lorlalor.core.network.requst.pojo;

public enum OrganizationType {
    ;
}
