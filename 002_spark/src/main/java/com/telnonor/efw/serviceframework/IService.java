/*
 * Two-method contract: doService answers text for a request, and isThreadSafeToCache answers a
 * flag.
 */
package com.telnonor.efw.serviceframework;

/**
 * A service that the web layer calls with the servlet, method and id of a request and its JSON body.
 */
public interface IService {

    String doService(String servlet, String method, String id, String json);

    boolean isThreadSafeToCache();
}
