package ble;

import app.async.CancellationToken;

import app.support.ValueHolder;

import reactive.ThrowingFunction;

/**
 * Holds captured values for FramedConnection.runTransaction.
 */
public final class TransactionLambda implements ThrowingFunction {
    public final ValueHolder requestUuid;
    public final CancellationToken cancellation;
    public final ValueHolder retry;
    public final ValueHolder extra;
    public final ValueHolder timeout;
    public final ValueHolder options;
    public final byte[] buffer;
    public final ValueHolder channel;
    public final ValueHolder payload;
    public final int maxSize;
    public final ValueHolder trailer;
    public final ValueHolder header;
    public final boolean lenient;
    public final FramedConnection owner;

    @Override
    public final Object invoke(Object argument) {
        return FramedConnection.runTransaction(
                this.owner,
                this.requestUuid,
                this.cancellation,
                this.header,
                this.payload,
                this.timeout,
                this.retry,
                this.channel,
                this.options,
                this.lenient,
                this.maxSize,
                this.extra,
                this.buffer,
                this.trailer,
                (ValueHolder) argument);
    }

    public TransactionLambda(FramedConnection owner,
                             ValueHolder requestUuid,
                             CancellationToken cancellation,
                             ValueHolder header,
                             ValueHolder payload,
                             ValueHolder timeout,
                             ValueHolder retry,
                             ValueHolder channel,
                             ValueHolder options,
                             boolean lenient,
                             int maxSize,
                             ValueHolder extra,
                             byte[] buffer,
                             ValueHolder trailer) {
        this.owner = owner;
        this.requestUuid = requestUuid;
        this.cancellation = cancellation;
        this.header = header;
        this.payload = payload;
        this.timeout = timeout;
        this.retry = retry;
        this.channel = channel;
        this.options = options;
        this.lenient = lenient;
        this.maxSize = maxSize;
        this.extra = extra;
        this.buffer = buffer;
        this.trailer = trailer;
    }
}
