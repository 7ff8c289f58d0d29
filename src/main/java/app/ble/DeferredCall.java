package app.ble;

import app.async.CancellationToken;

import functional.ThrowingFunction;

import java.util.List;

import tag.TagSession;
import lock.LockContext;

import net.dalsalix.mc.model.InternalUser;

/**
 * Captures the arguments of a batch step so it can run later as a function. invoke forwards them
 * together with the incoming value.
 */
public final class DeferredCall implements ThrowingFunction {

    public final LockCommandController owner;

    public final List items;

    public final LockContext lockCrypto;

    public final TagSession cryptoParams;

    public final InternalUser user;

    public final CancellationToken requestContext;

    public final List extras;

    public DeferredCall(LockCommandController owner, List items, LockContext lockCrypto, TagSession cryptoParams, InternalUser user, CancellationToken requestContext, List extras)
    {
        this.owner = owner;
        this.items = items;
        this.lockCrypto = lockCrypto;
        this.cryptoParams = cryptoParams;
        this.user = user;
        this.requestContext = requestContext;
        this.extras = extras;
    }

    @Override
    public final Object invoke(Object value)
    {
        // Only null passes the Void cast. Any other value throws ClassCastException.
        return LockCommandController.continueBatchStatic(this.owner, this.items, this.lockCrypto, this.cryptoParams, this.user, this.requestContext, this.extras, (Void) value);
    }
}
