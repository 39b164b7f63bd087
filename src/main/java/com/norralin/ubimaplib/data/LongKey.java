/*
 * Wraps a long so it can serve as a hash key, equal by value and hashed by folding its high 32
 * bits into its low 32.
 */
package com.norralin.ubimaplib.data;

class LongKey {

    public final long key;

    public LongKey(long key) {
        this.key = key;
    }

    @Override
    public int hashCode() {
        return (int)(key ^(key >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof LongKey) {
            return ((LongKey)obj).key == key;
        }
        return false;
    }

}
