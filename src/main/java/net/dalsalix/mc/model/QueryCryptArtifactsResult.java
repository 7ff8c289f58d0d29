package net.dalsalix.mc.model;

/**
 * fromCache is true when the artifacts were still valid locally and no request was sent.
 */
public class QueryCryptArtifactsResult {
    private final CryptArtifacts cryptArtifacts;
    private final boolean fromCache;

    public QueryCryptArtifactsResult(CryptArtifacts cryptArtifacts, boolean fromCache) {
        this.cryptArtifacts = cryptArtifacts;
        this.fromCache = fromCache;
    }

    public CryptArtifacts getCryptArtifacts() {
        return cryptArtifacts;
    }

    public boolean isFromCache() {
        return fromCache;
    }
}
