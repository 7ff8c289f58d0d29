/*
 * Exposes the five long-lived services the app uses, each built once by AppServicesBuilder.
 */
package app.bootstrap;

import a1.LockConnector;
import a1.LockScanner;

import d1.KeyService;
import d1.LockCommandApi;
import d1.SessionService;

public interface AppServices
{
    SessionService getSessionService();

    LockScanner getLockScanner();

    KeyService getKeyService();

    LockCommandApi getLockCommandApi();

    LockConnector getLockConnector();
}
