package app.bootstrap;

import a1.PushService;
import a1.UserService;

import d1.KeyService;
import d1.LockCommandApi;
import d1.SessionService;

/**
 * Services assembled by AppServicesBuilder.build(); each getter returns the same instance on every
 * call.
 */
public interface AppServices
{
    SessionService getSessionService();

    UserService getUserService();

    KeyService getKeyService();

    LockCommandApi getGrantService();

    PushService getPushService();
}
