package net.dalsalix.mc.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A record the server wants delivered to a lock.
 */
public class PushPackage {
    private String id;
    private byte[] record;

    public byte[] getRecord() {
        return record;
    }

    /**
     * A concrete list type, so storage can name it as a class.
     */
    public static class List extends ArrayList<PushPackage> {
        public List() {
        }

        public List(Collection<? extends PushPackage> packages) {
            super(packages);
        }
    }
}
