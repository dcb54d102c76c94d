/*
 * Wraps one Eclipse Paho MQTT client for a single broker endpoint. singleton creates the shared
 * wrapper, an optional enableTls call installs a TLS socket factory in the connect options, and
 * connect opens a session under a client id. The publish, subscribe and callback methods then act
 * on that session. Options are read at connect time and QoS at publish time, so TLS must be
 * enabled before connect and QoS set before publishing. Publishing, subscribing, setting callbacks
 * and closing all need connect to have run first, because client is null until then.
 */
package com.dravidex.client.mqtt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.annotation.Nonnull;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MQTTClient {
	
	private Logger log = Logger.getLogger(MQTTClient.class);
	/**
	 * Shared by singleton; its endpoint is fixed by the first call.
	 */
	private static MQTTClient instance;
	/**
	 * Applies to publishes only; QoS 2 is MQTT's exactly-once delivery level.
	 */
	private int qos = 2;
	/**
	 * In-memory store for in-flight message state, shared by every client that connect creates;
	 * nothing in it survives a restart.
	 */
	private MemoryPersistence persistence;
	private String endpoint;
	private MqttClient client;
	private MqttConnectOptions connOpts;
	
	
	private MQTTClient(String endpoint)
	{
		persistence = new MemoryPersistence();
		this.endpoint = endpoint;
		connOpts = new MqttConnectOptions();
		// A clean session means the broker keeps no subscriptions or queued messages for this
		// client id across connections. The connection timeout is in seconds.
		connOpts.setCleanSession(true);
		connOpts.setAutomaticReconnect(true);
		connOpts.setConnectionTimeout(20);
	}
	
	
	public static MQTTClient singleton(String endpoint)
	{
		if(instance == null)
			instance = new MQTTClient(endpoint);
		
		return instance;
	}
	
	
    public void setQoS(int qos)
    {
    	this.qos = qos;
    }
	
	
	/**
	 * Enables TLS using a PKCS12 client keystore and a CA certificate file.
	 */
    public void enableTls(String clientCertKeystore,String keystorepass,String caCertPath) throws Exception {
		log.debug("tlsEnabled ");
    	log.debug("caCertKeystoreFilePath = "+clientCertKeystore);
        System.out.println("tlsEnabled : getting connection factory");
        Certificate ca = getCA(caCertPath);
        connOpts.setSocketFactory(getSocketFactory( clientCertKeystore, keystorepass, ca));
        // Makes the client check that the broker's certificate names the endpoint host.
        connOpts.setHttpsHostnameVerificationEnabled(true);
    }
    
    /**
     * Enables TLS trusting only the given CA certificate file.
     */
    public void enableTls(String caCertPath) throws Exception {
		log.debug("tlsEnabled ");
    	log.debug("caCertKeystoreFilePath = "+caCertPath);
        System.out.println("tlsEnabled : getting connection factory");
        Certificate ca = getCA(caCertPath);
        connOpts.setSocketFactory(getSocketFactory( ca));
        connOpts.setHttpsHostnameVerificationEnabled(true);
    }
    
	public void connect(String clientId) throws Exception {
        // The existing client is kept only while it is connected under the same id. Otherwise a
        // new one replaces it, for example after close or when clientId differs.
        if(client == null || !client.isConnected() || !client.getClientId().equals(clientId))
        {
	        client = new MqttClient(endpoint, clientId, persistence);
	        log.debug("Connecting to broker: "+endpoint);
	        client.connect(connOpts);
        }
       	log.debug("Connected");
	}
    
    private SocketFactory getSocketFactory (@Nonnull String clientCertKeystore,@Nonnull String keystorepass,
    		Certificate ca) throws Exception
	{
	        try
	        {
				InputStream keystorestream = new FileInputStream(new File(clientCertKeystore));
	            
	            // Create a KeyStore containing our client certificate
	            String keyStoreType = "PKCS12";
	            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
	            // The same password unlocks both the PKCS12 file and its private key.
	            keyStore.load(keystorestream, keystorepass.toCharArray());
	            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	            kmf.init(keyStore, keystorepass.toCharArray());


	            // Load CA certificate to create a TrustManagerFactory
	            keyStore.setCertificateEntry("ca", ca);
	            String tmfAlgorithm = "PKIX";
	            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
	            // The CA is added to the client keystore under alias "ca", so this one store
	            // supplies both the client key and the trusted certificate for PKIX validation.
	            tmf.init(keyStore);

	            // Create an SSLContext that uses our KeyManagerFactory and TrustManagerFactory
	            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
	            SecureRandom random = new SecureRandom();
	            // Combines the client key managers with trust in the CA, restricted to TLS 1.2.
	            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), random);
				return sslContext.getSocketFactory();

			} catch (NoSuchAlgorithmException | CertificateException | IOException | KeyManagementException | KeyStoreException e) {
				e.printStackTrace();
				// Checked failures are rethrown as a plain Exception that keeps the original as
				// its cause.
				throw new Exception(e.getMessage(),e);
			}
	      
	}
    
    
    private SocketFactory getSocketFactory ( Certificate ca) throws Exception
	{
	        try
	        {
	            // Create an empty KeyStore of the default type
	            String keyStoreType = KeyStore.getDefaultType();
	            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
	            // Loading with nulls creates an empty store, so the CA becomes the only trust
	            // anchor and no client certificate is presented.
	            keyStore.load(null, null);

	            // Load CA certificate to create a TrustManagerFactory
	            keyStore.setCertificateEntry("ca", ca);
	            String tmfAlgorithm = "PKIX";
	            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
	            tmf.init(keyStore);

	            // Create an SSLContext that uses our TrustManagerFactory
	            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
	            SecureRandom random = new SecureRandom();
	            sslContext.init(null, tmf.getTrustManagers(), random);
				return sslContext.getSocketFactory();

			} catch (NoSuchAlgorithmException | CertificateException | IOException | KeyManagementException | KeyStoreException e) {
				e.printStackTrace();
				throw new Exception(e.getMessage(),e);
			}
	      
	}
	
	private Certificate getCA(String certPath ) throws CertificateException, IOException
	{
		InputStream cert = new FileInputStream(new File(certPath));

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		
		// Prints the certificate path encodings the factory supports; this output does not affect
		// the returned certificate.
		cf.getCertPathEncodings().forEachRemaining( e -> System.out.println("Encoding: " + e) );
		
		// Reads only the first certificate in the file.
		Certificate ca = cf.generateCertificate(cert);
		
		cert.close();

		return ca;
	}

	public void publish(@Nonnull String topic,@Nonnull byte[] content,@Nonnull MqttCallback callback) throws MqttException
	{
		// The callback replaces any earlier one for the whole client, not just for this message.
		client.setCallback(callback);
		publish( topic, content);
	}
	
	public void publish(@Nonnull String topic,@Nonnull byte[] content) throws MqttException
	{
		log.debug("Publishing to: " + topic);
		log.debug("Publishing msg: " + content);

		// Sent at the current qos and not retained.
		MqttMessage message = new MqttMessage(content);
		message.setQos(qos);
		client.publish(topic, message);
		log.debug("Message published");

	}
	
	public void publish(@Nonnull String topic,@Nonnull byte[] content,boolean retained,
			@Nonnull MqttCallback callback) throws MqttException
	{
		client.setCallback(callback);
		publish( topic, content,retained);
	}
	
	public void publish(@Nonnull String topic,@Nonnull byte[] content,boolean retained) throws MqttException
	{
		log.debug("Publishing to: " + topic);
		log.debug("Publishing msg: " + content);
		log.debug("Publishing retained: " + retained);
		// With retained set, the broker keeps this message as the topic's last value and delivers
		// it to later subscribers.
		client.publish(topic, content,qos,retained);
		log.debug("Message published");

	}
	
	public void subscribe(@Nonnull String topic,@Nonnull MqttCallback callback ) throws MqttException
	{
		client.setCallback(callback);
		// No QoS argument is passed, so the library's default subscribe QoS applies rather than
		// the qos field.
		client.subscribe(topic);
		log.debug("subscribing to "+topic);
	}
	
	public void setcallback(MqttCallback callback) 
	{
		client.setCallback(callback);
	}
	
	public void close() throws MqttException
	{
		client.disconnect();
		log.debug("MQTT Disconnected");

		// Disconnect has to come first, since Paho refuses to close a client that is still
		// connected.
		client.close();
	}

	public void unsubscribe(@Nonnull String topic) throws MqttException
	{
		
		client.unsubscribe(topic);
		log.debug("unsubscribed from "+topic);
	}

	
	

}
