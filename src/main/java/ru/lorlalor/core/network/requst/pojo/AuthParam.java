package ru.lorlalor.core.network.requst.pojo;

/**
 * One parameter of AuthData. The app reads none of its values, so it declares no fields and
 * Gson skips whatever the server sends.
 */
public class AuthParam {
}
