/*
 * Picks the argument and the hash that decide which server HashInvokeHandler uses.
 */
package com.weibo.oxeye.client;

public interface HashStrategy {
    int hash(Object object);
    
    int getKeyArgIndex();
    
    /**
     * Hashes the argument at a fixed index by its hashCode, so equal keys reach the same server
     * while the server list stays unchanged.
     */
    public static class SimpleHashStrategy implements HashStrategy {

        private int keyIndex;
        
        public SimpleHashStrategy(int keyIndex) {
            this.keyIndex = keyIndex;
        }
        
        @Override
        public int hash(Object object) {
            return object.hashCode();
        }

        @Override
        public int getKeyArgIndex() {
            return keyIndex;
        }
        
    }
}
