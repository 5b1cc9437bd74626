/*
 * Supplies an Apache Commons Pool with MongoDB clients that are all built from one connection
 * string. Each pooled entry wraps its own MongoClient, and destroying an entry closes that client.
 * Validation always reports true, and activation and passivation leave the client unchanged.
 */
package com.pg.factory;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class MongoClientFactory implements PooledObjectFactory<MongoClient> {

    private final String uri;

    public MongoClientFactory(String uri) {
        this.uri = uri;
    }

    @Override
    public PooledObject<MongoClient> makeObject() throws Exception {
        // Every call opens a separate client with its own connections, so the pool's size bounds
        // how many clients exist.
        MongoClient mongoClient = MongoClients.create(uri);
        return new DefaultPooledObject<>(mongoClient);
    }

    @Override
    public void destroyObject(PooledObject<MongoClient> pooledObject) throws Exception {
       // Closing releases the client's connections when the pool discards this entry.
       pooledObject.getObject().close();
    }

    @Override
    public boolean validateObject(PooledObject<MongoClient> pooledObject) {
        return true;
    }

    @Override
    public void activateObject(PooledObject<MongoClient> pooledObject) throws Exception {

    }

    @Override
    public void passivateObject(PooledObject<MongoClient> pooledObject) throws Exception {

    }

    public static MongoClientFactory create(String uri) {
        return new MongoClientFactory(uri);
    }
}
