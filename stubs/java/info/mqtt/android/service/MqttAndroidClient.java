/*
 * Stand-in for the Android MQTT service library's client (not served on Maven Central): the calls
 * the app makes, handed on to Paho's MqttAsyncClient (served), in memory persistence. The Android
 * service it would bind to is not rebuilt, so there are no resources to unregister.
 */
package info.mqtt.android.service;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAndroidClient {
    private final MqttAsyncClient client;

    public MqttAndroidClient(Context context, String serverURI, String clientId, Ack ackType,
                             MqttClientPersistence persistence, boolean traceEnabled, int timeout) {
        try {
            client = new MqttAsyncClient(serverURI, clientId,
                    persistence != null ? persistence : new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setCallback(MqttCallback callback) {
        client.setCallback(callback);
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback) {
        try {
            return client.connect(options, userContext, callback);
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }

    public IMqttToken disconnect() {
        try {
            return client.disconnect();
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * As the service's connection does, a close that fails (the client still connecting, as while
     * it reconnects) is reported, not thrown to the caller.
     */
    public void close() {
        try {
            client.close();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public void unregisterResources() {
    }

    public IMqttToken subscribe(String topic, int qos, Object userContext, IMqttActionListener callback) {
        try {
            return client.subscribe(topic, qos, userContext, callback);
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message) {
        return publish(topic, message, null, null);
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message, Object userContext, IMqttActionListener callback) {
        try {
            return client.publish(topic, message, userContext, callback);
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setBufferOpts(DisconnectedBufferOptions options) {
        client.setBufferOpts(options);
    }
}
